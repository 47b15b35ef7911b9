/*
 * Shows one sent ping: its id comes from the launch intent or, after recreation, from saved state,
 * and setView loads the record and fills title, sender, date, reply flag, attachment and HTML
 * body. An attachment is downloaded on display and opened in a viewer on tap; both steps first
 * require isInsideAppDir to place the resolved path under Config.appDir. When the network is up, a
 * second WebView loads the server's status page for the ping, and the progress bar hides when that
 * page finishes.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SentPingDetailAty extends ModuleAty {	
	private String msgId;
	private HashMap<String, String> msg;
	private TextView tv_attachment;
	private HashMap<Integer, String> hm = new HashMap<Integer, String>();
	ProgressBar progressBar;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.sent_ping_detail);
    	
    	// A fresh launch reads the "id" extra, while recreation reads "sentPingId", the key
    	// written by onSaveInstanceState.
    	if (savedInstanceState == null) {
	    	extras = getIntent().getExtras();
	    	msgId = extras.getString("id"); 			
    	} else {
    		msgId = savedInstanceState.getString("sentPingId"); 
    		Log.i("schoolapp", "SentPingDetailAty savedInstanceState != null msgId=" + msgId);
    	}
    	setView();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("sentPingId", this.msgId);
		super.onSaveInstanceState(outState);
	}
 
    private void checkAttachment() {
    	if (!msg.get("attachment").equals("")) {
    		// The local file is appDir + attachmentPath + "/" + attachment; attachmentListener
    		// rebuilds the same string, so both must stay identical.
    		String path = Config.appDir + msg.get("attachmentPath") + "/" + msg.get("attachment");
    		if (!isInsideAppDir(path)) {
    			Log.i("schoolapp", "SentPingDetailAty attachment path outside app directory");
    			return;
    		}
    		Log.i("schoolapp", "SentPingDetailAty downloading attachment: " + msg.get("attachmentUrl"));
    		Config.download(msg.get("attachmentUrl"),msg.get("attachmentPath"));
    	}
    }
    
    private void setView() {
    	msg = cfg.getPingMgr().getSentPing(msgId);
    	// finish() does not return from this method, so the else branch is what keeps the view
    	// code from running without a record.
    	if (msg == null) {
			Log.i("schoolapp", "sent ping detail is null");
			finish();
		} else {			
			TextView tv_title = (TextView)findViewById(R.id.title);
			tv_title.setText(msg.get("title"));
			TextView tv_sender = (TextView)findViewById(R.id.sender);
			tv_sender.setText(msg.get("sender"));
			TextView tv_date = (TextView)findViewById(R.id.publishDate);
			tv_date.setText( msg.get("ItemDate"));			
 
			TextView tv_needReply = (TextView)findViewById(R.id.needReply);
			// Only the exact string "1" shows Yes; "0" or any other value shows No.
			if (msg.get("needReply").equals("1")) {
				tv_needReply.setText("Yes");
			} else {
				tv_needReply.setText("No");		
			}
			
			tv_attachment = (TextView)findViewById(R.id.attachment);
			
			if (msg.get("attachment")!=null && !msg.get("attachment").equals("")) {
				checkAttachment();
				tv_attachment.setText(msg.get("fileName"));
				tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
				tv_attachment.setOnClickListener(attachmentListener);
			}
			
			WebView wv_content = (WebView) findViewById(R.id.pingContent);
			wv_content.setBackgroundColor(Color.TRANSPARENT);
			wv_content.getSettings().setBuiltInZoomControls(true);		
			wv_content.loadDataWithBaseURL(null, msg.get("content"), "text/html","utf-8",null);

			progressBar = (ProgressBar)findViewById(R.id.progressBar);
    		if (isNetworkAvailable()) {
				WebView wv_report = (WebView) findViewById(R.id.webView);
	    		wv_report.setWebViewClient(new myWebClient());
	    		
	    		// Plain concatenation, so the adminUrl property must end with "/" for
	    		// "ping/mobstat" to form a valid path; the ping id and the user hash go as query
	    		// parameters.
	    		String wsUrl = properties.getProperty("adminUrl") + "ping/mobstat" + "?id=" + msg.get("id") + "&teacherToken=" + cfg.getUserMgr().getHash();
	            Log.i("schoolapp", "SentPingDetailAty loadUrl ping/mobstat id=" + msg.get("id"));
	    		wv_report.loadUrl(wsUrl);
	    	}
		}
    }
    
    private View.OnClickListener attachmentListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		String path  = Config.appDir + msg.get("attachmentPath") + "/" + msg.get("attachment");
    		if (!isInsideAppDir(path)) {
    			Log.i("schoolapp", "SentPingDetailAty attachment path outside app directory");
    			return;
    		}
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		File file = new File(path);
    	 	// The extension comes from the file URI; MimeTypeMap returns null for an unknown
    	 	// extension, and the intent is then sent without a type.
    	 	String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension); 				
    	 	intent.setDataAndType(Uri.fromFile(file), mimetype);
    	 	startActivity(intent);
    	}
    };

    /**
     * Resolves both paths with getCanonicalPath, so "..", "." and symbolic links are removed
     * before comparing, and accepts the target only if it equals appDir or starts with appDir plus
     * a separator.
     */
    private static boolean isInsideAppDir(String path) {
    	try {
    		String base = new File(String.valueOf(Config.appDir)).getCanonicalPath();
    		String target = new File(path).getCanonicalPath();
    		// The separator matters: with base "/a/app", the target "/a/app2/f" fails because the
    		// prefix is "/a/app/", while "/a/app/x/../f" resolves to "/a/app/f" and passes.
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return target.equals(base) || target.startsWith(prefix);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * Hides the progress bar on the first finished page; progressBar is assigned in setView before
     * loadUrl runs.
     */
    public class myWebClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
	}
}
