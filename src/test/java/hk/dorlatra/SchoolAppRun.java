package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SchoolAppDBHelper;
import hk.dorlatra.teacher.R;

import java.lang.reflect.Constructor;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolServer;

/**
 * Starts the stand-in school service for each test and points the app at it. Robolectric gives
 * each test a fresh application and database, so the app's static state is reset here first.
 */
public abstract class SchoolAppRun {
	protected static final String TEL = "91234567";
	protected static final String PASSWORD = "chan1234";

	protected SchoolServer server;

	@Before
	public void startService() throws Exception {
		server = new SchoolServer(0);
		restartApp();
	}

	/** Clears what the app keeps in static fields, as a new process would; data and settings stay. */
	protected void restartApp() throws Exception {
		Constructor<Config> newConfig = Config.class.getDeclaredConstructor();
		newConfig.setAccessible(true);
		setStatic(Config.class, "cfg", newConfig.newInstance());
		setStatic(SchoolAppDBHelper.class, "db", null);
		setStatic(AppHttpClient.class, "httpClient", null);
		setStatic(MainActivity.class, "isPopulated", 0);
		Config.initialized = false;
		Config.currentVersion = "0";
		MainActivity.getPush = 0;
		Config.getConfig().init(RuntimeEnvironment.getApplication());
		Config.properties.setProperty("wsUrl", server.wsUrl());
		Config.properties.setProperty("adminUrl", server.adminUrl());
	}

	@After
	public void stopService() {
		server.stop();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Runs what the app's threads posted to the main thread, letting the main thread's clock go on
	 * with real time, until the condition holds.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** The alert dialog shown with this title, or null. */
	protected static AlertDialog dialog(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** Pulls the screen's list down with no network, and waits until the spinner stops. */
	protected static void pullWithoutNetwork(Activity screen, SwipeRefreshLayout.OnRefreshListener list) throws Exception {
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
		swipe.setRefreshing(true);
		list.onRefresh();
		waitUntil(() -> !swipe.isRefreshing());
		assertEquals(screen.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
	}

	/** Starts the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) throws Exception {
		assertNotNull("no activity was started", intent);
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the activity that the given one started last. */
	protected static <T extends Activity> T next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps the row at the position. */
	protected static void clickRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Taps the home grid's item of that title and starts its screen. */
	protected static <T extends Activity> T openModule(MainActivity main, int titleId) throws Exception {
		GridView grid = main.findViewById(R.id.grid_home);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (main.getString(titleId).equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("homeIconTitle"))) {
				clickRow(grid, i);
				return next(main);
			}
		}
		throw new AssertionError("no module " + main.getString(titleId));
	}

	/** Selects the action bar tab and returns the pager's page for it. */
	protected static View page(Activity a, int position) throws Exception {
		a.getActionBar().setSelectedNavigationItem(position);
		ViewPager pager = a.findViewById(R.id.vPager);
		Field items = ViewPager.class.getDeclaredField("mItems");
		items.setAccessible(true);
		View[] page = new View[1];
		waitUntil(() -> {
			for (Object info : (List<?>) items.get(pager)) {
				Field at = info.getClass().getDeclaredField("position");
				Field object = info.getClass().getDeclaredField("object");
				at.setAccessible(true);
				object.setAccessible(true);
				if (at.getInt(info) == position) {
					page[0] = (View) object.get(info);
				}
			}
			return page[0] != null;
		});
		return page[0];
	}

	/** Selects the action bar tab and returns the list on its page. */
	protected static ListView tab(Activity a, int position) throws Exception {
		return page(a, position).findViewById(R.id.list);
	}

	/** The ItemTitle of each row. */
	protected static List<String> titles(AdapterView<?> list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("ItemTitle")));
		}
		return titles;
	}

	/** Taps the row of that title. */
	protected static void clickRow(AdapterView<?> list, String title) {
		int position = titles(list).indexOf(title);
		assertTrue("no row " + title, position >= 0);
		clickRow(list, position);
	}

	/** Posts to the stand-in service as the teacher would, e.g. to add a record from another device. */
	protected String post(String teacherId, String action, String form) throws Exception {
		return fetch(server.wsUrl() + action, "teacherId=" + teacherId + "&" + form);
	}

	/** Fetches the page, with the form posted when it is not null. */
	protected static String fetch(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Opens the settings and taps the header at the position; returns the screen that shows its
	 * fragment, or the activity it started.
	 */
	protected static Activity openSetting(int position) throws Exception {
		SettingAty settings = Robolectric.buildActivity(SettingAty.class).setup().get();
		shadowOf(settings).clearNextStartedActivities();
		clickRow(settings.getListView(), position);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		return intent == null ? settings : start(intent);
	}

	/** Taps the preference with this key on the settings screen's preference fragment. */
	protected static void clickPreference(Activity screen, String key) {
		ListView list = screen.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		fail("no preference " + key);
	}

	/** Logs in through MainActivity and LoginActivity and waits for the home grid. */
	protected MainActivity login(String tel, String password) throws Exception {
		MainActivity main = logIn(tel, password);
		waitUntil(() -> main.findViewById(R.id.grid_home) != null);
		return main;
	}

	/** Logs in through MainActivity and LoginActivity, which hands the result back to MainActivity. */
	protected MainActivity logIn(String tel, String password) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).clearNextStartedActivities();
		LoginActivity login = start(request.intent);
		type(login, R.id.tel, tel);
		type(login, R.id.passwd, password);
		click(login, R.id.ok);
		waitUntil(login::isFinishing);
		shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return main;
	}
}
