/*
 * Robolectric tests of the app's start: login, registering the device for push through GCM or the
 * QQ push service, the first sync filling the home grid, the offer of a newer version and the
 * start without a network. They read what the app sent from the server's devices and requests
 * lists and what the sync stored in Config. Which push path runs depends on whether a package
 * named com.google.android.gms is installed in the shadow package manager.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SchoolAppRun {

	/**
	 * Returns the first device report whose action is the given service path, or null while none
	 * has arrived, so waitUntil can poll it.
	 */
	private Map<String, String> device(String action) {
		for (Map<String, String> d : server.devices) {
			if (d.get("action").equals(action)) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void withoutPlayServicesTheQqTokenIsSentAndTheSyncFillsTheHomeGrid() throws Exception {
		MainActivity main = login(TEL, PASSWORD);
		// With no Play services package installed the app shows the Play services error dialog and
		// registers with QQ push instead.
		assertNotNull(dialog("Google Play services"));
		Map<String, String> registration = device("teacherDevice/updateRegistrationId");
		assertEquals("Android QQ", registration.get("deviceType"));
		// QQ tokens here start with xg-, GCM ids with gcm-, so the prefix tells which path ran.
		assertTrue(registration.get("registrationId").startsWith("xg-"));
		assertNotNull(device("teacherDevice/loginTrack"));
		// These counts from the fixed test data are read with no wait, so the sync must have
		// stored them by the time login returns.
		assertEquals(8, Config.getConfig().getMsgMgr().getMessages().size());
		assertEquals(3, Config.getConfig().getPingMgr().getPingByGroup("3").size());

		Class<?>[] screens = { MsgAty.class, NtcAty.class, HwkAty.class, LveAty.class, AttAty.class, SduAty.class, CalAty.class };
		GridView grid = main.findViewById(R.id.grid_home);
		for (int i = 0; i < screens.length; i++) {
			// getView builds the cell for position i so performItemClick has a view to pass;
			// getNextStartedActivity removes the start it returns, so each step sees only its own.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(main).clickMenuItem(R.id.action_ping);
		assertEquals(PingAty.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(SettingAty.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void afterALogOutTheNextStartSendsAndKeepsTheDevicesPushToken() throws Exception {
		login(TEL, PASSWORD);
		// The token sent on the first start is kept to compare with what the next start sends.
		String token = device("teacherDevice/updateRegistrationId").get("registrationId");
		openSetting(SettingsTest.LOGOUT);
		restartApp();
		// Emptying the reports means the wait below can only be met by what the second login
		// sends.
		server.devices.clear();
		login(TEL, PASSWORD);
		waitUntil(() -> device("teacherDevice/updateRegistrationId") != null);
		assertEquals(token, device("teacherDevice/updateRegistrationId").get("registrationId"));
		// The second start must send the same token and store it in the app settings, so the push
		// token outlives the logout.
		assertEquals(token, Config.getConfig().getSettings().getString("registrationId", ""));
	}

	@Test
	public void homeworkOfTheCustomHomeworkSchoolOpensItsWebPage() throws Exception {
		// A second account, whose school uses its own homework page, gets six home cells rather
		// than seven, and the third cell opens a web page instead of the homework list.
		MainActivity main = login("93456789", "wong1234");
		GridView grid = main.findViewById(R.id.grid_home);
		assertEquals(6, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		assertEquals(WebviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withPlayServicesGcmRegistersTheDevice() throws Exception {
		// Installing a package under the Play services name makes the availability check succeed,
		// so the app takes the GCM path.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		login(TEL, PASSWORD);
		// The GCM report can come after login returns, so the test polls for it.
		waitUntil(() -> device("teacherDevice/updateRegistrationId") != null);
		Map<String, String> registration = device("teacherDevice/updateRegistrationId");
		assertEquals("Android", registration.get("deviceType"));
		assertTrue(registration.get("registrationId").startsWith("gcm-"));
	}

	@Test
	public void aNewerVersionIsOfferedAndCancelGoesOnWithTheSync() throws Exception {
		// The served version gets code 2 and a description, which must come back as the update
		// dialog's message.
		server.data.getJSONObject("version").put("versionCode", 2).put("description", "Version 2.0");
		MainActivity main = logIn(TEL, PASSWORD);
		waitUntil(() -> dialog(main.getString(R.string.new_version_available)) != null);
		AlertDialog dialog = dialog(main.getString(R.string.new_version_available));
		assertEquals("Version 2.0", shadowOf(dialog).getMessage().toString());
		// Earlier starts are dropped so the next started activity is the one the update button
		// opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=hk.dorlatra.teacher", market.getDataString());
		// Emptying the request log means the init request seen below comes after the cancel, not
		// from an earlier sync.
		server.requests.clear();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> server.requests.contains("/ws/teacher/init") && main.findViewById(R.id.grid_home) != null);
	}

	@Test
	public void theHomeIsShownOnceAfterEachResume() throws Exception {
		MainActivity main = login(TEL, PASSWORD);
		// Pausing and resuming by hand, then running the main looper, replays a return to the app;
		// one attached fragment means the home is not added a second time.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, main.getFragmentManager().getFragments().size());
	}

	@Test
	public void withoutANetworkTheToastShows() throws Exception {
		login(TEL, PASSWORD);
		restartApp();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectivityManager report no connection when MainActivity
		// starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
	}
}
