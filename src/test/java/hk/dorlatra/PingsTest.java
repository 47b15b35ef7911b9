/*
 * Robolectric tests of pings, requests between teachers that can carry a reply form signed with
 * the user's password. PingAty, opened from MainActivity's menu, lists pings in five tabs.
 * PingDetailAty marks a ping read when it opens and builds its reply form into LayoutNoticeReply.
 * It posts the answers, which the server accepts only with the right password. The ping manager's
 * stored status and pingFieldAnswer JSON show the outcome, and a signed ping reopens with its
 * answers in place of the form.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PingsTest extends SchoolAppRun {

	/**
	 * Returning the controller rather than the activity lets a test pause and resume PingAty
	 * later, so that it reloads its tabs.
	 */
	private ActivityController<PingAty> openPings() throws Exception {
		MainActivity main = login(TEL, PASSWORD);
		shadowOf(main).clickMenuItem(R.id.action_ping);
		return Robolectric.buildActivity(PingAty.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** The reply form's input of that type for the field; its label shares the field's id. */
	private static <T extends View> T field(PingDetailAty detail, Class<T> type, int id) {
		// Inputs and their labels are siblings in this layout and share the field's id, so the
		// type check picks the input; the first child matching both wins.
		LinearLayout form = detail.findViewById(R.id.LayoutNoticeReply);
		for (int i = 0; i < form.getChildCount(); i++) {
			if (type.isInstance(form.getChildAt(i)) && form.getChildAt(i).getId() == id) {
				return type.cast(form.getChildAt(i));
			}
		}
		throw new AssertionError("no field " + id);
	}

	/**
	 * Builds the detail screen directly, without the list, for a ping already stored after login.
	 */
	private static PingDetailAty openPing(String id) {
		return Robolectric.buildActivity(PingDetailAty.class, new Intent().putExtra("id", id)).setup().get();
	}

	@Test
	public void theFiveTabsListAllNotSignedSignedSentAndSystemPings() throws Exception {
		PingAty pings = openPings().get();
		// Expected titles per tab, in the order all, not signed, signed, sent and system.
		List<List<String>> expected = Arrays.asList(Arrays.asList("English week helpers", "Lunch duty swap"),
				Arrays.asList("English week helpers"), Arrays.asList("Lunch duty swap"), Arrays.asList("Field trip helpers needed"),
				Arrays.asList("Staff meeting on Friday", "Term report template", "Welcome"));
		int[] names = { R.string.all, R.string.notSigned, R.string.signed, R.string.sent, R.string.systemMsg };
		for (int i = 0; i < names.length; i++) {
			assertEquals(pings.getString(names[i]), pings.getActionBar().getTabAt(i).getText());
			assertEquals(expected.get(i), titles(tab(pings, i)));
		}
		// A row in the sent tab opens SentPingDetailAty, whose web page lists each recipient with
		// their read state.
		clickRow(tab(pings, 3), "Field trip helpers needed");
		SentPingDetailAty sent = next(pings);
		assertEquals("Field trip helpers needed", text(sent, R.id.title));
		String page = fetch(shadowOf((WebView) sent.findViewById(R.id.webView)).getLastLoadedUrl(), null);
		assertTrue(page.contains("Lee Ka Yan</td><td>Read"));
	}

	@Test
	public void openingMarksThePingReadAndTheSignedReplyMovesItToTheSignedTab() throws Exception {
		ActivityController<PingAty> controller = openPings();
		clickRow(tab(controller.get(), 1), "English week helpers");
		PingDetailAty detail = next(controller.get());
		// Opening an unread ping posts updateStatus in the background; once that request is
		// logged, the local status is "4".
		waitUntil(() -> server.requests.contains("/ws/ping/updateStatus"));
		assertEquals("4", Config.getConfig().getPingMgr().getMessage("2").get("status"));

		// Ids 501 and 502 are two options of ping 2's checkbox field.
		field(detail, CheckBox.class, 501).setChecked(true);
		field(detail, CheckBox.class, 502).setChecked(true);
		click(detail, R.id.submit);
		// With no password the passwordConfirm toast shows without posting; a wrong password
		// reaches the server and is refused, leaving the form open.
		assertEquals(detail.getString(R.string.passwordConfirm), ShadowToast.getTextOfLatestToast());
		type(detail, R.id.passwd, "not-my-password");
		click(detail, R.id.submit);
		waitUntil(() -> "Wrong password, the ping is not signed".equals(ShadowToast.getTextOfLatestToast()));
		type(detail, R.id.passwd, PASSWORD);
		click(detail, R.id.submit);
		waitUntil(detail::isFinishing);
		waitUntil(() -> "The ping is signed".equals(ShadowToast.getTextOfLatestToast()));
		// A signed reply sets the stored status to "6".
		assertEquals("6", Config.getConfig().getPingMgr().getMessage("2").get("status"));

		// Pausing and resuming makes PingAty rebuild its lists, so ping 2 now appears in the
		// signed tab.
		controller.pause().resume();
		assertEquals(Arrays.asList("English week helpers", "Lunch duty swap"), titles(tab(controller.get(), 2)));
		PingDetailAty signed = openPing("2");
		// For a signed ping the button bar is invisible, and the form's last child shows the saved
		// answer with the checked options joined by "+".
		assertEquals(View.INVISIBLE, signed.findViewById(R.id.layoutBtn).getVisibility());
		LinearLayout answers = signed.findViewById(R.id.LayoutNoticeReply);
		assertEquals("Tue+Wed", ((TextView) answers.getChildAt(answers.getChildCount() - 1)).getText().toString());
	}

	@Test
	public void theReplyFormPostsEachFieldTypeByItsId() throws Exception {
		login(TEL, PASSWORD);
		PingDetailAty detail = openPing("1");
		// Field 1 is a radio group of two buttons, 200 and 202 are options of one checkbox field,
		// and 3 and 4 are text inputs.
		RadioGroup radio = field(detail, RadioGroup.class, 1);
		assertEquals(2, radio.getChildCount());
		((RadioButton) radio.getChildAt(1)).setChecked(true);
		field(detail, CheckBox.class, 200).setChecked(true);
		field(detail, CheckBox.class, 202).setChecked(true);
		field(detail, EditText.class, 3).setText("See you there");
		field(detail, EditText.class, 4).setText("2");
		type(detail, R.id.passwd, PASSWORD);
		click(detail, R.id.submit);
		waitUntil(detail::isFinishing);
		// pingFieldAnswer holds one object per field in form order: the chosen radio button's
		// text, the checked labels joined by "+", then the typed texts.
		JSONArray fields = new JSONArray(Config.getConfig().getPingMgr().getMessage("1").get("pingFieldAnswer"));
		String[] answers = { "No", "Vegetarian+No beef", "See you there", "2" };
		for (int i = 0; i < answers.length; i++) {
			assertEquals(answers[i], fields.getJSONObject(i).getString("answer"));
		}
	}

	@Test
	public void aReplyThatGetsNoAnswerIsReportedAndTheFormStays() throws Exception {
		login(TEL, PASSWORD);
		PingDetailAty detail = openPing("1");
		// Stopping the server after the form is built makes the submit fail; the progress dialog
		// must be closed and the screen must stay open.
		server.stop();
		type(detail, R.id.passwd, PASSWORD);
		click(detail, R.id.submit);
		waitUntil(() -> detail.getString(R.string.noNetwork).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void theAddFormSendsAPingThatTheSentTabLists() throws Exception {
		PingAty pings = openPings().get();
		// Selects the sent tab, which is the tab checked after the refresh below.
		tab(pings, 3);
		shadowOf(pings).clickMenuItem(R.id.add);
		AddPingAty add = next(pings);
		type(add, R.id.content, "Who has the hall key?");
		click(add, R.id.submit);
		// With content but no title, the form toasts that the title is required and stays open.
		assertEquals(add.getString(R.string.title) + " " + add.getString(R.string.isRequired), ShadowToast.getTextOfLatestToast());
		type(add, R.id.title, "Hall key");
		click(add, R.id.submit);
		waitUntil(add::isFinishing);
		// The toast reports the recipient count returned by the server, one teacher here.
		assertEquals("The ping is sent to 1 teachers", ShadowToast.getTextOfLatestToast());
		pings.onRefresh();
		waitUntil(() -> titles(tab(pings, 3)).contains("Hall key"));
	}
}
