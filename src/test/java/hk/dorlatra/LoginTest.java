/*
 * Robolectric tests of the login flow, run against the local school server that SchoolAppRun
 * starts before each test. MainActivity starts LoginActivity for a result. The tests type into the
 * form, click, and use waitUntil to idle the main looper until a toast appears or the login screen
 * finishes. They then hand that result back to MainActivity with receiveResult, which drives
 * either the home grid or the exit path. The server's request log shows whether the input checks
 * stopped a post, and stopping the server makes the service unreachable.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SchoolAppRun {

	@Test
	public void aGuestIsSentToTheLoginScreen() throws Exception {
		// setup() runs the lifecycle through resume, so MainActivity, with no user stored after
		// restartApp, has already started LoginActivity; next(main) builds that recorded activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = next(main);
		assertTrue(login.findViewById(R.id.areaCode) instanceof EditText);
		assertTrue(login.findViewById(R.id.tel) instanceof EditText);
		assertTrue(login.findViewById(R.id.passwd) instanceof EditText);
		assertTrue(login.findViewById(R.id.ok).isClickable());
	}

	@Test
	public void theFieldsAreCheckedOnTheScreenAndNothingIsPosted() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The checks run in order (phone, then password presence, then password length), and each
		// click toasts only the first rule that fails.
		click(login, R.id.ok);
		assertEquals(login.getString(R.string.phone) + " " + login.getString(R.string.isRequired), ShadowToast.getTextOfLatestToast());
		type(login, R.id.tel, TEL);
		click(login, R.id.ok);
		assertEquals(login.getString(R.string.password) + " " + login.getString(R.string.isRequired), ShadowToast.getTextOfLatestToast());
		// "chan1" has five characters, while the accepted PASSWORD "chan1234" has eight, so this
		// submit fails only the length rule.
		type(login, R.id.passwd, "chan1");
		click(login, R.id.ok);
		assertEquals(login.getString(R.string.passwordTooShort), ShadowToast.getTextOfLatestToast());
		// The request log stays empty, so none of the three rejected submits reached the service.
		assertTrue(server.requests.isEmpty());

		// Toggling the show-password box swaps the field's transformation method: checked shows
		// plain text, unchecked restores PasswordTransformationMethod.
		EditText password = login.findViewById(R.id.passwd);
		((CheckBox) login.findViewById(R.id.showPassword)).setChecked(true);
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		((CheckBox) login.findViewById(R.id.showPassword)).setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void aTeacherLogsInAfterAWrongPasswordAndReachesTheSchoolsModules() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The request intent is kept so the login result can later be delivered against this same
		// request.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity login = start(request.intent);
		type(login, R.id.tel, TEL);
		type(login, R.id.passwd, "wrong-password");
		click(login, R.id.ok);
		// The login call runs off the main thread, so the test idles the looper until the server's
		// rejection shows as a toast; the screen must stay open for a retry.
		waitUntil(() -> "Wrong phone number or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		type(login, R.id.passwd, PASSWORD);
		click(login, R.id.ok);
		// On success LoginActivity finishes with RESULT_OK, after the profile and school name have
		// been stored in Config.
		waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("Chan Siu Ming", Config.getConfig().getUserMgr().getProfile().get("name"));
		assertEquals("Harbour View Primary School", Config.getConfig().getSchoolMgr().getSchoolName());

		// Robolectric does not deliver the result itself; receiveResult passes it to MainActivity,
		// which builds the home grid afterwards, hence the wait.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		waitUntil(() -> main.findViewById(R.id.grid_home) != null);
		GridView grid = main.findViewById(R.id.grid_home);
		List<String> titles = new ArrayList<String>();
		// getView with a null convertView inflates each cell, so its homeIconTitle text can be
		// read in adapter order.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.homeIconTitle)).getText().toString());
		}
		String[] expected = { main.getString(R.string.message), main.getString(R.string.notice), main.getString(R.string.homework),
				main.getString(R.string.leave), main.getString(R.string.attendance), main.getString(R.string.schedule),
				main.getString(R.string.calendar) };
		// The grid must list exactly these seven modules in this order.
		assertEquals(java.util.Arrays.asList(expected), titles);
	}

	@Test
	public void anUnreachableServiceIsReportedAsANetworkProblem() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With the server stopped before the submit, the connection fails, the app toasts "Network
		// problem" and the form stays open.
		server.stop();
		type(login, R.id.tel, TEL);
		type(login, R.id.passwd, PASSWORD);
		click(login, R.id.ok);
		waitUntil(() -> "Network problem".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void backAsksToQuitAndOkClosesTheApp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		LoginActivity login = start(request.intent);
		// Back on the login screen shows a quit confirmation instead of returning to MainActivity.
		login.onBackPressed();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.quit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(login::isFinishing);
		// Passing the finished login's result code back with no data intent makes MainActivity
		// finish too, closing the app.
		shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
		assertTrue(main.isFinishing());
	}
}
