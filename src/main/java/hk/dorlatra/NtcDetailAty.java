/*
 * Shows one notice in full, found by id in the notice manager. The id comes from the launching
 * intent on first creation and from saved state after recreation. If the manager has no such
 * notice, the progress dialog is shown and a worker thread fetches new notices. A main-thread
 * handler then renders the notice, or shows a toast and closes the screen. Rendering fills the
 * text fields and downloads each attachment, adding a tappable row that opens it in a viewer. It
 * loads the HTML body into one WebView and, when online, a per-notice status page into a second.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.teacher.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NtcDetailAty extends ModuleAty {
	private String ntcId;
	private static final int checkboxId = 8000;
	private static final int btnId = 9000;

	private HashMap<String, String> ntc;
	private HashMap<Integer, String> hm = new HashMap<Integer, String>();

	private NtcMgr ntcMgr;
	private TextView tv_attachment;
	private LinearLayout layout;

	ProgressBar progressBar;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ntc_detail);
		setTitle(getString(R.string.noticeDetail));

		ntcMgr = cfg.getNtcMgr();

		// Without saved state the id must be in the intent extras; extras is also kept for the
		// handler below.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			ntcId = extras.getString("id");
		} else {
			ntcId = savedInstanceState.getString("ntcId");
			Log.i("schoolapp", "NtcDetailAty savedInstanceState != null"
					+ " ntcId=" + ntcId);
		}

		ntc = ntcMgr.getNotice(ntcId);

		// A notice without "id" counts as missing locally, and it is fetched before anything is
		// drawn.
		if (ntc.get("id") == null) {
			Log.i("schoolapp", "NtcDetailAty fetch start");
			showProgressDialog();
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		} else {
			setView();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the id so that recreation can find the notice without the intent.
		savedInstanceState.putString("ntcId", ntcId);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void checkAttachment() {
		// Downloads only when the "attachment" name is non-empty; the remote URL and local path
		// come from the same notice map.
		if (!ntc.get("attachment").equals("")) {
			Log.i("schoolapp",
					"NtcDetailAty downloading attachment: "
							+ ntc.get("attachmentUrl"));
			Config.download(ntc.get("attachmentUrl"),
					ntc.get("attachmentPath"));
		}
	}

	/**
	 * Reports whether findme occurs in the answer text of the entry whose "id" equals fieldId in
	 * the notice's answer JSON. Parse errors give false.
	 */
	private boolean existInAnswer(int fieldId, String findme) {

		boolean exist = false;
		try {
			String noticeFieldAnswer = ntc.get("noticeFieldAnswer");
			JSONArray jsonAry = new JSONArray(noticeFieldAnswer);

			for (int i = 0; i < jsonAry.length(); i++) {
				JSONObject jsonAnswer = jsonAry.getJSONObject(i);
				int noticeFieldId = Integer.valueOf(jsonAnswer.getString("id"));
				if (noticeFieldId == fieldId) {
					String answer = jsonAnswer.getString("answer");
					// Each matching entry overwrites the flag, so with duplicate ids the last
					// matching entry decides.
					exist = answer.indexOf(findme) != -1;
					if (exist)
						Log.i("schoolapp", "findme: " + findme + " in "
								+ answer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}

	/**
	 * Packs a field id and a choice index into one number, e.g. field 12 and choice 3 give 1203;
	 * the two stay distinct only while j is under 100.
	 */
	private int genCbId(int noticeFieldId, int j) {
		return noticeFieldId * 100 + j;
	}

	/**
	 * Returns the index-th '+'-separated part of the matching entry's "fieldValue". With no match,
	 * a parse error or an index out of range it returns "".
	 */
	private String getChoice(int fieldId, int index) {
		String choice = "";
		try {
			String noticeFieldAnswer = ntc.get("noticeFieldAnswer");
			JSONArray jsonAry = new JSONArray(noticeFieldAnswer);

			for (int i = 0; i < jsonAry.length(); i++) {
				JSONObject jsonAnswer = jsonAry.getJSONObject(i);
				int noticeFieldId = Integer.valueOf(jsonAnswer.getString("id"));
				String fieldValue = jsonAnswer.getString("fieldValue");
				if (noticeFieldId == fieldId) {
					String[] pieces = fieldValue.split("\\+");
					// e.g. fieldValue "A+B+C" and index 1 give "B"; the loop stops at the first
					// matching entry.
					choice = pieces[index];
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return choice;

	}

    @SuppressWarnings("deprecation")
	private void setView() {

		if (ntc == null) {
			finish();
		} else {
			TextView tv_sender = (TextView) findViewById(R.id.sender);
			tv_sender.setText(ntc.get("sender"));

			TextView tv_toGroup = (TextView) findViewById(R.id.groupName);
			tv_toGroup.setText(ntc.get("groupName"));

			TextView tv_toStudent = (TextView) findViewById(R.id.studentName);
			tv_toStudent.setText(ntc.get("studentName"));

			TextView tv_title = (TextView) findViewById(R.id.title);
			tv_title.setText(ntc.get("title"));

			TextView tv_created = (TextView) findViewById(R.id.publishDate);
			// Shows the first ten characters only, so the stored value must be at least ten
			// characters long or substring throws.
			tv_created.setText(ntc.get("publishDate").substring(0, 10));

			TextView tv_noticeCode = (TextView) findViewById(R.id.noticeCode);
			tv_noticeCode.setText(ntc.get("code"));

			TextView tv_needReply = (TextView) findViewById(R.id.needReply);
			// Only the exact string "1" shows Yes; any other value shows No.
			if (ntc.get("needReply").equals("1"))
				tv_needReply.setText("Yes");
			else
				tv_needReply.setText("No");

			TextView expiryDate = (TextView) findViewById(R.id.expiryDate);
			expiryDate.setText(ntc.get("expiryDate"));

			tv_attachment = (TextView) findViewById(R.id.attachment);

			LinearLayout lin = (LinearLayout) findViewById(R.id.attachments);

			LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Left and bottom margins of 50 pixels indent each attachment row and space the rows
			// apart.
			llp3.setMargins(50, 0, 0, 50);

			// Both an empty string and an empty JSON array mean there are no attachments, and then
			// the count label is left as the layout sets it.
			if (!ntc.get("attachments").equals("")
					&& !ntc.get("attachments").equals("[]")) {
				// Declared outside the loop so the count of rows built survives it, even when a
				// parse error stops the loop early.
				int i = 0;
				try {
					JSONArray jsonAttachments = new JSONArray(
							ntc.get("attachments"));
					for (i = 0; i < jsonAttachments.length(); i++) {
						JSONObject jsonObj = jsonAttachments
								.getJSONObject(i);

						TextView tv = new TextView(this);
						// Each attachment is downloaded from its URL to its path before its row is
						// added.
						Config.download(jsonObj.getString("attachmentUrl"),
								jsonObj.getString("attachmentPath"));
						tv.setText(jsonObj.getString("fileName"));
						tv.setLayoutParams(llp3);

						tv.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.file_download, 0, 0, 0);

						MyLovelyOnClickListener lis = new MyLovelyOnClickListener(
								jsonObj);
						tv.setOnClickListener(lis);

						lin.addView(tv);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("schoolapp", e.getMessage()
							+ "  Exception on attachments");
				}
				// e.g. three attachments parsed without error give "3 " followed by the localized
				// label.
				tv_attachment.setText(i + " "
						+ cfg.getStr(R.string.numAttachments));
			}

			WebView wv_content = (WebView) findViewById(R.id.noticeContent);

			wv_content.setBackgroundColor(Color.TRANSPARENT);

			final WebSettings webSettings = wv_content.getSettings();
			
			webSettings.setBuiltInZoomControls(true);

			// The notice body is stored as HTML and loaded with no base URL.
			wv_content.loadDataWithBaseURL(null, ntc.get("content"),
					"text/html", "utf-8", null);

			progressBar = (ProgressBar) findViewById(R.id.progressBar);

			// The status page is remote, so it is requested only when the network is up.
			if (isNetworkAvailable()) {
				WebView wv_report = (WebView) findViewById(R.id.webView);

				setUpWebViewDefaults(wv_report);
				wv_report.setWebViewClient(new myWebClient());

				// Builds the status URL from the configured admin URL, the notice id and the
				// user's hash passed as teacherToken.
				String wsUrl = properties.getProperty("adminUrl")
						+ "notice/mobstat?id=" + ntc.get("id")
						+ "&teacherToken=" + cfg.getUserMgr().getHash();
				Log.i("schoolapp", "loadUrl notice/mobstat id="
						+ ntc.get("id"));
				wv_report.loadUrl(wsUrl);
			}

			// Keeps the soft keyboard hidden on this screen.
			getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Hides the progress bar once the status page finishes loading; progressBar is assigned in
	 * setView before the load starts.
	 */
	public class myWebClient extends WebViewClient {
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens one attachment, described by its JSON entry, in whatever app handles its MIME type.
	 */
	public class MyLovelyOnClickListener implements View.OnClickListener {

		JSONObject jsonObj;

		public MyLovelyOnClickListener(JSONObject jsonObj) {
			this.jsonObj = jsonObj;
		}

		@Override
		public void onClick(View v) {
			try {
				// The stored "filePath" is relative and is resolved under the app directory.
				String path = Config.appDir + jsonObj.getString("filePath");
				Log.i("schoolapp", "onClick path= " + path);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				File file = new File(path);
				// A missing file gives a toast with the full path instead of an intent.
				if (file.exists()) {
					// The MIME type is looked up from the file name's extension, e.g. ".pdf" gives
					// the PDF type.
					String extension = MimeTypeMap
							.getFileExtensionFromUrl(Uri.fromFile(file)
									.toString());
					String mimetype = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);
					intent.setDataAndType(Uri.fromFile(file), mimetype);
					startActivity(intent);
				} else {
					Toast.makeText(NtcDetailAty.this,
							"path does not exist: " + path, Toast.LENGTH_LONG)
							.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp", e.getMessage()
						+ " MyLovelyOnClickListener Exception on attachments");
			}
		}
	}

	/**
	 * Opens the notice's single named attachment, whose path is built from "attachmentPath" and
	 * "attachment" under the app directory.
	 */
	private View.OnClickListener attachmentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			String path = Config.appDir + ntc.get("attachmentPath")
					+ "/" + ntc.get("attachment");

			Intent intent = new Intent(Intent.ACTION_VIEW);

			File file = new File(path);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri
					.fromFile(file).toString());
			String mimetype = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension);

			intent.setDataAndType(Uri.fromFile(file), mimetype);

			startActivity(intent);
		}
	};

	/**
	 * Only refreshes the local notices; the count is dropped because the handler just looks the
	 * notice up again.
	 */
	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			cfg.getNtcMgr().getNew();
			setViewHandler.sendMessage(msg);
		}
	}

	Handler setViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();

			// Re-reads the notice by the intent's id, now that the fetch has finished.
			ntc = ntcMgr.getNotice(extras.getString("id"));
			if (ntc.get("id") == null) {
				Log.i("schoolapp", "NtcDetailAty fetch failed");
				Toast.makeText(NtcDetailAty.this, "failed to show notice",
						Toast.LENGTH_LONG).show();
				finish();
			} else
				setView();
		}
	};

}
