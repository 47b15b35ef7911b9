/*
 * Robolectric tests of push handling. A GCM receive broadcast makes the app start
 * GcmIntentService, which posts a notification under id 2002. When the app's process is running,
 * that notification opens the module for the pushType, and with payload "2" the module then opens
 * the matching detail; otherwise it opens MainActivity, which routes to pings and cancels the
 * notification. The notification switches in settings control sound, vibration and whether
 * anything is posted.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SchoolAppRun {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a GCM message as the system does and returns the notification it posted. */
	private Notification push(String pushType, String payload) throws Exception {
		// Builds the broadcast as a GCM delivery for the app's package; the pushType and payload
		// extras decide which screen the notification opens.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("hk.dorlatra.teacher")
				.putExtra("pushMsg", "You have a new record").putExtra("pushType", pushType).putExtra("payload", payload);
		app.sendOrderedBroadcast(message, null);
		// The service is started from the broadcast, so the test waits until a started service has
		// been recorded.
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		// Robolectric does not run started services, so the service is built from the recorded
		// intent and handleIntent is called directly.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// Returns null when nothing was posted under this id.
		return shadowOf(notifications).getNotification(2002);
	}

	private static Intent opens(Notification n) {
		// The PendingIntent's saved intent is the one a tap would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private void setRunning(boolean running) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		// Only the process name differs between the two states: the app's package name means
		// running, and a system process alone means not running.
		process.processName = running ? "hk.dorlatra.teacher" : "com.android.systemui";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void whileTheAppRunsAPushOpensItsModuleAndItsRecord() throws Exception {
		login(TEL, PASSWORD);
		setRunning(true);
		// Push types 1 to 5 open messages, notices, homework, leave and pings, in that order.
		String[] types = { "1", "2", "3", "4", "5" };
		Class<?>[] screens = { MsgAty.class, NtcAty.class, HwkAty.class, LveAty.class, PingAty.class };
		for (int i = 0; i < types.length; i++) {
			Notification n = push(types[i], "1");
			assertEquals(screens[i].getName(), opens(n).getComponent().getClassName());
			assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		}
		Class<?>[] withPayload = { MsgAty.class, NtcAty.class, PingAty.class };
		Class<?>[] details = { MsgDetailAty.class, NtcDetailAty.class, PingDetailAty.class };
		// With payload "2", types 1, 2 and 0 make the opened module start the detail of record 2.
		String[] payloadTypes = { "1", "2", "0" };
		for (int i = 0; i < withPayload.length; i++) {
			Activity screen = start(opens(push(payloadTypes[i], "2")));
			Intent detail = shadowOf(screen).getNextStartedActivity();
			assertEquals(details[i].getName(), detail.getComponent().getClassName());
			assertEquals("2", detail.getStringExtra("id"));
		}
	}

	@Test
	public void otherwiseMainActivityOpensThePingsAndCancelsTheNotification() throws Exception {
		login(TEL, PASSWORD);
		setRunning(false);
		Notification n = push("1", "1");
		assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());
		// restartApp clears static state as a cold start would, including getPush, so getPush is
		// set to 1 after it.
		restartApp();
		MainActivity.getPush = 1;
		MainActivity main = start(opens(n));
		// Starting MainActivity from the notification cancels it and starts PingAty.
		assertNull(shadowOf(notifications).getNotification(2002));
		assertEquals(PingAty.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNotificationSwitchesTurnPushSoundAndVibrationOff() throws Exception {
		login(TEL, PASSWORD);
		setRunning(true);
		// Settings header 3 holds the notification switches, and each clickPreference turns one of
		// them off.
		clickPreference(openSetting(3), "notification_sound");
		Notification n = push("1", "1");
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		clickPreference(openSetting(3), "notification_vibrate");
		assertEquals(0, push("1", "1").defaults & Notification.DEFAULT_VIBRATE);
		// Clearing earlier notifications means the null below proves that nothing new was posted.
		notifications.cancelAll();
		clickPreference(openSetting(3), "notification_receive");
		assertNull(push("1", "1"));
	}
}
