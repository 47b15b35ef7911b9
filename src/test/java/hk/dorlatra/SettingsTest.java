/*
 * Robolectric tests of the settings list: each test logs in with the shared test account, opens
 * one header by its position, drives the screen it leads to and checks toasts, view texts and the
 * data held by the Config managers. The position constants tie the tests to the order of the
 * headers, so reordering the headers means changing them here and in StartTest, which reuses
 * LOGOUT.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SchoolAppRun {
	/**
	 * Positions in the settings list adapter, as openSetting and getItem take them; position 3 has
	 * no constant and no test here opens it.
	 */
	static final int PROFILE = 0, PASSWORD_HEADER = 1, CLEAR = 2, LANGUAGE = 4, LOGOUT = 5, VERSION = 6;

	@Test
	public void theProfileAndTheVersionShow() throws Exception {
		login(TEL, PASSWORD);
		Activity profile = openSetting(PROFILE);
		assertEquals("Harbour View Primary School", text(profile, R.id.schoolName));
		assertEquals("Chan Siu Ming", text(profile, R.id.name));
		assertEquals("Class teacher", text(profile, R.id.title));
		assertEquals("852 - 91234567", text(profile, R.id.phone));
		assertEquals("chan@harbour.example", text(profile, R.id.email));
		assertEquals("1A, 1B", text(profile, R.id.groupsInCharge));
		// A fresh profile screen is built and recreated, so its fields must be filled again after
		// a configuration change, not only on first creation.
		Activity recreated = Robolectric.buildActivity(ProfileAty.class).setup().recreate().get();
		assertEquals("Chan Siu Ming", text(recreated, R.id.name));

		SettingAty settings = Robolectric.buildActivity(SettingAty.class).setup().get();
		// The version header is read straight from the adapter without opening it; its summary
		// carries the version string, expected to be 1.0.
		PreferenceActivity.Header version = (PreferenceActivity.Header) settings.getListAdapter().getItem(VERSION);
		assertEquals(settings.getString(R.string.version), version.title);
		assertEquals("1.0", version.summary);
	}

	@Test
	public void thePasswordIsCheckedThenChangedAndTheNewOneLogsIn() throws Exception {
		login(TEL, PASSWORD);
		Activity reset = openSetting(PASSWORD_HEADER);
		// Submitting with both fields empty must stop at the first check and give the
		// required-password toast.
		click(reset, R.id.submit);
		assertEquals(reset.getString(R.string.password) + " " + reset.getString(R.string.isRequired), ShadowToast.getTextOfLatestToast());
		type(reset, R.id.currentPw, PASSWORD);
		// A five-character new password gives the too-short toast, so the later steps use six
		// characters ("new123") to get past that check.
		type(reset, R.id.newPw, "new12");
		click(reset, R.id.submit);
		assertEquals(reset.getString(R.string.passwordTooShort), ShadowToast.getTextOfLatestToast());
		type(reset, R.id.currentPw, "not-my-password");
		type(reset, R.id.newPw, "new123");
		click(reset, R.id.submit);
		// Even a wrong current password ends with the screen finishing; the test waits for that
		// before reading the toast, whose text is the server's reply.
		waitUntil(reset::isFinishing);
		assertEquals("The current password is wrong", ShadowToast.getTextOfLatestToast());

		// A fresh screen is needed because the first one has finished.
		Activity again = openSetting(PASSWORD_HEADER);
		type(again, R.id.currentPw, PASSWORD);
		type(again, R.id.newPw, "new123");
		click(again, R.id.submit);
		waitUntil(again::isFinishing);
		assertEquals("The password is changed", ShadowToast.getTextOfLatestToast());

		// Logging out and restarting before the next login shows that the server now holds the new
		// password, not that a session was left in the app.
		openSetting(LOGOUT);
		restartApp();
		login(TEL, "new123");
		assertEquals("Chan Siu Ming", Config.getConfig().getUserMgr().getProfile().get("name"));
	}

	@Test
	public void clearingKeepsOnlyTheRecordsOfTheChosenMonths() throws Exception {
		login(TEL, PASSWORD);
		Config cfg = Config.getConfig();
		// Row i holds the counts left after choices[i]; the choices run from six months down to
		// one on the same data, so each step starts from what the last one kept and only messages
		// drop (7, then 6, then 5).
		int[][] expected = { // messages, notices, homework, pings left after each choice
				{ 7, 2, 3, 4 }, { 6, 2, 3, 4 }, { 5, 2, 3, 4 } };
		int[] choices = { R.id.keep6m, R.id.keep3m, R.id.keep1m };
		for (int i = 0; i < choices.length; i++) {
			Activity clear = openSetting(CLEAR);
			((RadioButton) clear.findViewById(choices[i])).setChecked(true);
			click(clear, R.id.submit);
			// isFinishing and the toast are checked with no wait, so clearing must finish within
			// the tap.
			assertTrue(clear.isFinishing());
			assertEquals(clear.getString(R.string.recordUpdated), ShadowToast.getTextOfLatestToast());
			assertEquals(expected[i][0], cfg.getMsgMgr().getMessages().size());
			assertEquals(expected[i][1], cfg.getNtcMgr().getNotices().size());
			assertEquals(expected[i][2], cfg.getHwkMgr().getHomeworks().size());
			assertEquals(expected[i][3], cfg.getPingMgr().getMessages().size());
		}
	}

	@Test
	public void theLanguageChangesTheScreensText() throws Exception {
		login(TEL, PASSWORD);
		// Index i is both the row tapped in the language dialog and the title the messages screen
		// must then show.
		String[] langs = { "en", "zh" };
		String[] titles = { "Message", "訊息" };
		for (int i = 0; i < langs.length; i++) {
			Activity screen = openSetting(LANGUAGE);
			clickPreference(screen, "lang");
			AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
			clickRow(choices.getListView(), i);
			// the tap closes the dialog from a runnable posted to its view, which no frame runs here
			choices.dismiss();
			String lang = langs[i];
			// The choice is saved in the default shared preferences under lang; polling for it
			// makes sure it is stored before a new screen reads it.
			waitUntil(() -> lang.equals(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("lang", "")));
			// A newly built messages screen shows whether the language reaches screens created
			// after the change.
			MsgAty messages = Robolectric.buildActivity(MsgAty.class).setup().get();
			assertEquals(titles[i], messages.getTitle().toString());
		}
	}

	@Test
	public void logOutClearsTheDataAndTheLoginScreenComesBack() throws Exception {
		login(TEL, PASSWORD);
		// The logout header must lead back to the main activity rather than to another settings
		// screen.
		Activity main = openSetting(LOGOUT);
		assertTrue(main instanceof MainActivity);
		assertTrue(Config.getConfig().getUserMgr().isGuest());
		assertEquals(0, Config.getConfig().getMsgMgr().getMessages().size());
		// After logout the user manager must report a guest, the messages must be gone, and the
		// screen that follows main must carry the phone field of the login form.
		assertNotNull(next(main).findViewById(R.id.tel));
		assertFalse(main.isFinishing());
	}
}
