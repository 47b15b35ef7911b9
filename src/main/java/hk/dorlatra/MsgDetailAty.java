/*
 * Shows one message. The id comes from the intent extra "id", or from the saved "msgId" after a
 * restart. If the local copy of the message has no "id" entry, a progress dialog is shown and
 * MsgRunnable fetches new messages on a background thread. setViewHandler then looks the message
 * up again on the UI thread and either fills the screen or shows a toast and closes. setView fills
 * the text fields and, when a network is available, loads a status page into a WebView whose
 * client hides the progress bar when loading finishes.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.teacher.R;

import java.util.HashMap;

public class MsgDetailAty extends ModuleAty {
	
	private HashMap<String, String> msg;
	private String msgId;
	private MsgMgr msgMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.msg_detail);
		setTitle(getString(R.string.messageDetail));
		msgMgr = cfg.getMsgMgr();
	    if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			msgId = extras.getString("id");
			Log.i("schoolapp", "MsgDetailAty  onCreate savedInstanceState == null msgId="+msgId);
		}
	    else {
			// After a restart the id comes from onSaveInstanceState instead of the original
			// intent.
			msgId = savedInstanceState.getString("msgId");
			Log.i("schoolapp", "MsgDetailAty savedInstanceState != null msgId="+msgId);	    	
	    }
	    msg = msgMgr.getMessage(msgId);
	    // A map with no "id" entry means the message is not stored locally yet.
	    if (msg.get("id") == null) {
	    	Log.i("schoolapp", "MsgDetailAty fetch start");
			showProgressDialog();
			Thread popThread = new Thread(new MsgRunnable());
	        popThread.start();
	    }
	    else {
	    	setView();
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		 // Save the current message id
	    savedInstanceState.putString("msgId", msgId);
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	Handler setViewHandler = new Handler() {
	    @Override
	    public void handleMessage(Message mesg) {
	    	// The dialog opened before the fetch is closed first, on both the success path and the
	    	// failure path.
	    	closeProgressDialog();
	    	msg = msgMgr.getMessage(msgId);
	    	if (msg.get("id") == null) {
		    	Log.i("schoolapp", "MsgDetailAty fetch failed");
	    		Toast.makeText(MsgDetailAty.this, "failed to show message", Toast.LENGTH_LONG).show();
	    		finish();
	    	}
	    	else {
	    		setView();
	    	}
	    }
	};
	
	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			// The count from getNew() is not used; the handler looks the message up again whatever
			// the count is.
			cfg.getMsgMgr().getNew();	// handle the progress dialog in handler
			setViewHandler.sendMessage(msg);
		}
	}

	ProgressBar progressBar;

	private void setView() {
		
		// If msg is still null here, it is looked up again, and the screen closes when that lookup
		// also returns null.
		if (msg == null) {
			msg = msgMgr.getMessage(msgId);
			if (msg == null) {
				finish();
				return;
			}
		}
		TextView tv_sender = (TextView) findViewById(R.id.sender);
		tv_sender.setText(msg.get("sender"));
		TextView tv_toGroup = (TextView) findViewById(R.id.groupName);
		tv_toGroup.setText(msg.get("groupName"));
		TextView tv_toStudent = (TextView) findViewById(R.id.studentName);
		tv_toStudent.setText(msg.get("studentName"));
		
		TextView tv_title = (TextView) findViewById(R.id.ItemTitle);
		tv_title.setText(msg.get("ItemTitle"));

		TextView tv_date = (TextView) findViewById(R.id.publishDate);
		tv_date.setText(msg.get("ItemDate"));

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Without a network the text fields are still filled, but no page loads, so the progress
		// bar stays visible.
		if (isNetworkAvailable()) {
			WebView wv_report = (WebView) findViewById(R.id.webView);
			
			wv_report.setWebViewClient(new myWebClient());
			
			// The address joins the "adminUrl" property, the message/mobstat path, the message id
			// and the hash from the user manager as teacherToken.
			String wsUrl = properties.getProperty("adminUrl")+"message/mobstat?id="+msg.get("id") + "&teacherToken="+cfg.getUserMgr().getHash();
			
			wv_report.loadUrl(wsUrl);
		}
	}

	public class myWebClient extends WebViewClient
	{
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	        super.onPageFinished(view, url);
	        // progressBar is assigned in setView before loadUrl, so it is set when this callback
	        // runs.
	        progressBar.setVisibility(View.GONE);
	    }
	}
}
