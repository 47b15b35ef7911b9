/*
 * Opens a full-screen WebView set up by setUpWebViewDefaults and POSTs the signed-in user's phone
 * number and id to a fixed portal page. The chrome client gets the "info" string, and myWebClient
 * adds nothing beyond the default page-finished handling.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.teacher.R;

import org.apache.http.util.EncodingUtils;

public class WebviewActivity extends ModuleAty {
	private WebView mWebView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAty = "HwkAty";
        setContentView(R.layout.activity_webview);

        mWebView = (WebView)findViewById(R.id.webView);
        setUpWebViewDefaults(mWebView);
       
        mWebView.setWebViewClient(new myWebClient());
        mWebView.setWebChromeClient(new SaWebChromeClient(this, getString(R.string.info)));
        
        String wsUrl = "https://portal.school.example/app/appMobile.php";
        // The body has the form "phoneID=<tel>&userID=<id>&teacherID=<id>", with both id fields
        // taken from getId().
        String postData = "phoneID="+ cfg.getUserMgr().getTel() + "&userID=" + cfg.getUserMgr().getId() + "&teacherID=" +	cfg.getUserMgr().getId();
        Log.i(toString(), "postData =" + postData);
        // postUrl sends these UTF-8 bytes as a POST body and shows the returned page.
        mWebView.postUrl(wsUrl, EncodingUtils.getBytes(postData, "UTF-8"));
    }
	
	public class myWebClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

		}
	}
}
