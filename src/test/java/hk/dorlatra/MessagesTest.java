/*
 * Robolectric tests of the message module, reached by logging in through SchoolAppRun.login and
 * tapping the home grid. MsgAty shows an "all" tab first and then one tab per group. Each row
 * carries a push type that decides which screen a tap opens. MsgDetailAty reads the message named
 * by the "id" extra from local storage, fetches it from the server when it is not stored, and
 * finishes with a toast when the server has none. post adds records as another teacher, so that a
 * pull refresh has something new to show.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends SchoolAppRun {

	@Test
	public void eachGroupHasATabAndARowOpensTheScreenOfItsPushType() throws Exception {
		MsgAty messages = openModule(login(TEL, PASSWORD), R.string.message);
		// Three tabs: "all" at index 0, then two group tabs labelled with the server's group
		// names.
		assertEquals(3, messages.getActionBar().getTabCount());
		assertEquals(messages.getString(R.string.all), messages.getActionBar().getTabAt(0).getText());
		assertEquals("1A", messages.getActionBar().getTabAt(1).getText());
		// The all tab holds eight rows, while a group tab holds only that group's rows (six for
		// 1A).
		assertEquals(8, tab(messages, 0).getAdapter().getCount());
		assertEquals(6, tab(messages, 1).getAdapter().getCount());
		ListView group1B = tab(messages, 2);
		assertEquals(Arrays.asList("The parent meeting is confirmed for Thursday.", "New notice: Sports day",
				"Leave application from Ng Tsz Hin"), titles(group1B));

		String[] rows = { "The parent meeting is confirmed for Thursday.", "New notice: Sports day", "Leave application from Ng Tsz Hin" };
		Class<?>[] screens = { MsgDetailAty.class, NtcDetailAty.class, LveAty.class };
		// Message and notice rows pass their record id in the "id" extra; the leave row opens
		// LveAty with no id, so getStringExtra returns null.
		String[] ids = { "2", "1", null };
		for (int i = 0; i < rows.length; i++) {
			clickRow(group1B, rows[i]);
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the activity its own click started.
			Intent intent = shadowOf(messages).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(ids[i], intent.getStringExtra("id"));
		}
		// A homework row opens the homework list HwkAty rather than a detail screen.
		clickRow(tab(messages, 1), "New homework: Worksheet 5");
		assertEquals(HwkAty.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theDetailShowsTheMessageAndItsReadersPage() throws Exception {
		login(TEL, PASSWORD);
		// Message 1 is already stored after login, so its fields are filled during setup without
		// waiting.
		MsgDetailAty detail = Robolectric.buildActivity(MsgDetailAty.class, new Intent().putExtra("id", "1")).setup().get();
		assertEquals("Principal Leung", text(detail, R.id.sender));
		assertEquals("1A", text(detail, R.id.groupName));
		assertEquals("Swimming gala next Friday: please bring a swimsuit.", text(detail, R.id.ItemTitle));
		String url = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
		// The web view loads the server's read statistics for the message, with the user's hash
		// from Config sent as teacherToken.
		assertEquals(server.adminUrl() + "message/mobstat?id=1&teacherToken=" + Config.getConfig().getUserMgr().getHash(), url);
		assertTrue(fetch(url, null).contains("Read: 1 / 3"));
	}

	@Test
	public void aMessageNotStoredYetIsFetchedAndAMissingOneIsReported() throws Exception {
		login(TEL, PASSWORD);
		// Teacher "12" adds a message to group 102 on the server only, so id 10 is unknown to the
		// app and must be fetched when the detail opens.
		post("12", "message/add", "groupId=102&content=Choir+practice+moved+to+Friday");
		MsgDetailAty detail = Robolectric.buildActivity(MsgDetailAty.class, new Intent().putExtra("id", "10")).setup().get();
		waitUntil(() -> text(detail, R.id.ItemTitle).equals("Choir practice moved to Friday"));
		assertEquals("Lee Ka Yan", text(detail, R.id.sender));

		// Id 99 exists neither locally nor on the server, so the screen toasts and finishes.
		MsgDetailAty missing = Robolectric.buildActivity(MsgDetailAty.class, new Intent().putExtra("id", "99")).setup().get();
		waitUntil(missing::isFinishing);
		assertEquals("failed to show message", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPullShowsTheNewMessagesAndTheAddFormSendsOne() throws Exception {
		MsgAty messages = openModule(login(TEL, PASSWORD), R.string.message);
		assertEquals(8, tab(messages, 0).getAdapter().getCount());
		post("12", "message/add", "groupId=102&content=Choir+practice+moved+to+Friday");
		// onRefresh is the swipe-refresh callback; calling it directly fetches new messages and
		// rebuilds the tabs off the main thread.
		messages.onRefresh();
		waitUntil(() -> titles(tab(messages, 0)).contains("Choir practice moved to Friday"));

		shadowOf(messages).clickMenuItem(R.id.add);
		AddMsgAty add = next(messages);
		// Submitting the empty form only toasts that content is required and sends nothing.
		click(add, R.id.submit);
		assertEquals(add.getString(R.string.content) + " " + add.getString(R.string.isRequired), ShadowToast.getTextOfLatestToast());
		type(add, R.id.content, "Bring a coat tomorrow");
		click(add, R.id.submit);
		waitUntil(add::isFinishing);
		assertEquals("The message is sent", ShadowToast.getTextOfLatestToast());
		messages.onRefresh();
		waitUntil(() -> titles(tab(messages, 0)).contains("Bring a coat tomorrow"));
		// Tab 1 has grown from six rows to seven since the first check.
		assertEquals(7, tab(messages, 1).getAdapter().getCount());
		// pullWithoutNetwork clears the active network and checks that the pull ends with the
		// no-network toast.
		pullWithoutNetwork(messages, messages);
	}
}
