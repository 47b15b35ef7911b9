/*
 * Runs the teacher screens against the running school server. The attendance module must load the
 * admin page for the logged-in teacher's token, and a school without attendance must leave that
 * entry out of the modules menu. login, openModule, fetch and server are inherited from
 * SchoolAppRun.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupMenu;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest extends SchoolAppRun {

	@Test
	public void theAttendancePageOfTheTeachersGroupsShows() throws Exception {
		AttAty attendance = openModule(login(TEL, PASSWORD), R.string.attendance);
		String url = shadowOf((WebView) attendance.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(server.adminUrl() + "attendance/mobstat?teacherToken=" + Config.getConfig().getUserMgr().getHash(), url);
		String page = fetch(url, null);
		// The page must hold one named student's Absent row and must not mention the other name.
		assertTrue(page.contains("Lam Wing Sze</td><td>Absent"));
		assertTrue(!page.contains("Yip Man Kit"));
	}

	@Test
	public void theModulesMenuDropsWhatTheSchoolLacks() throws Exception {
		CalAty calendar = openModule(login("93456789", "wong1234"), R.string.calendar);
		shadowOf(calendar).clickMenuItem(R.id.menu_overflow);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		assertNull(menu.findItem(R.id.menu_att));
		// Seven items remain once attendance is dropped, and choosing homework from the popup must
		// start WebviewActivity.
		assertEquals(7, menu.size());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.menu_hwk));
		assertEquals(WebviewActivity.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
	}
}
