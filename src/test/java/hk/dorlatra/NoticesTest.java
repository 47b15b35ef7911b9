/*
 * Robolectric tests of the notice module: tabs by group, the detail screen with its signing
 * statistics and attachments, fetching notices that are not stored yet, and the add form.
 * NtcDetailAty downloads each attachment in the background into the school's folder under
 * Config.appDir. The tests therefore wait until a file has content before reading or opening it.
 * One test restarts the server on its old port to show that a failed download is tried again the
 * next time the notice opens.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolservice.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest extends SchoolAppRun {

	@Test
	public void eachGroupHasATabAndARowOpensTheNotice() throws Exception {
		NtcAty notices = openModule(login(TEL, PASSWORD), R.string.notice);
		assertEquals(3, notices.getActionBar().getTabCount());
		// A notice sent to several groups appears in each of their tabs, as Sports day does in
		// tabs 1 and 2.
		assertEquals(Arrays.asList("School closed for the holiday", "Sports day", "Uniform policy"), titles(tab(notices, 0)));
		assertEquals(Arrays.asList("School closed for the holiday", "Sports day"), titles(tab(notices, 1)));
		assertEquals(Arrays.asList("Sports day", "Uniform policy"), titles(tab(notices, 2)));
		clickRow(tab(notices, 2), "Uniform policy");
		Intent intent = shadowOf(notices).getNextStartedActivity();
		assertEquals(NtcDetailAty.class.getName(), intent.getComponent().getClassName());
		assertEquals("3", intent.getStringExtra("id"));
	}

	@Test
	public void theDetailShowsTheNoticeDownloadsItsAttachmentsAndOpensThem() throws Exception {
		login(TEL, PASSWORD);
		NtcDetailAty detail = Robolectric.buildActivity(NtcDetailAty.class, new Intent().putExtra("id", "1")).setup().get();
		assertEquals("Sports day", text(detail, R.id.title));
		// groupName joins the notice's group names with ", ".
		assertEquals("1A, 1B", text(detail, R.id.groupName));
		assertEquals("N-001", text(detail, R.id.noticeCode));
		assertEquals("Yes", text(detail, R.id.needReply));
		// The attachment label is the count followed by the numAttachments string.
		assertEquals("2 " + detail.getString(R.string.numAttachments), text(detail, R.id.attachment));
		String url = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(server.adminUrl() + "notice/mobstat?id=1&teacherToken=" + Config.getConfig().getUserMgr().getHash(), url);
		assertTrue(fetch(url, null).contains("Signed: 1 / 5"));

		// There is one child view per attachment, and the consent form is the second.
		LinearLayout attachments = detail.findViewById(R.id.attachments);
		assertEquals(2, attachments.getChildCount());
		File consent = new File(Config.appDir + "school1/consent-form.txt");
		// Downloading runs off the main thread, and the file has content only once its body is
		// written, so the test polls its length.
		waitUntil(() -> consent.length() > 0);
		assertTrue(new String(Files.readAllBytes(consent.toPath()), "UTF-8").startsWith("Consent form"));
		TextView second = (TextView) attachments.getChildAt(1);
		assertEquals("consent-form.txt", second.getText().toString());
		// Tapping an attachment starts an ACTION_VIEW intent whose data path is the downloaded
		// local file.
		second.performClick();
		Intent open = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(consent.getPath(), open.getData().getPath());
	}

	@Test
	public void anAttachmentThatFailedToDownloadIsFetchedOnTheNextOpening() throws Exception {
		login(TEL, PASSWORD);
		// The port is kept so that the restarted server answers at the same wsUrl that
		// Config.properties still holds.
		int port = new URL(server.wsUrl()).getPort();
		server.stop();
		// With the server down the download fails; the sleep lets that attempt end before the
		// server comes back.
		Robolectric.buildActivity(NtcDetailAty.class, new Intent().putExtra("id", "1")).setup();
		Thread.sleep(1000);
		server = new SchoolServer(port);
		// Opening the same notice again must find the file missing and download it.
		Robolectric.buildActivity(NtcDetailAty.class, new Intent().putExtra("id", "1")).setup();
		File consent = new File(Config.appDir + "school1/consent-form.txt");
		waitUntil(() -> consent.length() > 0);
	}

	@Test
	public void aNoticeNotStoredYetIsFetchedAndAMissingOneIsReported() throws Exception {
		login(TEL, PASSWORD);
		// The notice added as teacher 12 is stored on the server as id 5, and needReply=0 is shown
		// as "No".
		post("12", "notice/add", "groupId=102&title=Choir&content=Practice&expiryDate=2030-01-01&needReply=0");
		NtcDetailAty detail = Robolectric.buildActivity(NtcDetailAty.class, new Intent().putExtra("id", "5")).setup().get();
		waitUntil(() -> text(detail, R.id.title).equals("Choir"));
		assertEquals("No", text(detail, R.id.needReply));

		// Id 99 is unknown everywhere, so the screen toasts and finishes.
		NtcDetailAty missing = Robolectric.buildActivity(NtcDetailAty.class, new Intent().putExtra("id", "99")).setup().get();
		waitUntil(missing::isFinishing);
		assertEquals("failed to show notice", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPullShowsTheNewNoticesAndTheAddFormSendsOne() throws Exception {
		NtcAty notices = openModule(login(TEL, PASSWORD), R.string.notice);
		post("12", "notice/add", "groupId=102&title=Choir&content=Practice&expiryDate=2030-01-01&needReply=0");
		notices.onRefresh();
		// The pulled notice belongs to group 102, which is the third tab's group here.
		waitUntil(() -> titles(tab(notices, 2)).contains("Choir"));

		shadowOf(notices).clickMenuItem(R.id.add);
		AddNtcAty add = next(notices);
		type(add, R.id.title, "Picnic");
		type(add, R.id.content, "Bring lunch");
		click(add, R.id.submit);
		// Title and content are filled but the expiry date is empty, so the form toasts that it is
		// required and does not submit.
		assertEquals(add.getString(R.string.expiryDate) + " " + add.getString(R.string.isRequired), ShadowToast.getTextOfLatestToast());
		type(add, R.id.expiryDate, "2030-06-01");
		// Clicking needReply turns it on, so the sent notice is stored with needReply "1".
		click(add, R.id.needReply);
		click(add, R.id.submit);
		waitUntil(add::isFinishing);
		assertEquals("The notice is sent", ShadowToast.getTextOfLatestToast());
		notices.onRefresh();
		waitUntil(() -> titles(tab(notices, 0)).contains("Picnic"));
		// The notice sent from the form is stored locally under id 6 after the refresh.
		assertEquals("1", Config.getConfig().getNtcMgr().getNotice("6").get("needReply"));
		pullWithoutNetwork(notices, notices);
	}
}
