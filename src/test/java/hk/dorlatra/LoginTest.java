package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import hk.dorlatra.teacher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SchoolAppRun {

	@Test
	public void aGuestIsSentToTheLoginScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = start(intent);
		assertNotNull(login.findViewById(R.id.tel));
		assertNotNull(login.findViewById(R.id.passwd));
		assertNotNull(login.findViewById(R.id.ok));
	}
}
