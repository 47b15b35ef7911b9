/*
 * Holds the app's permission name as a string constant.
 */
package hk.dorlatra.teacher;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "hk.dorlatra.teacher.permission.C2D_MESSAGE";

	}

}
