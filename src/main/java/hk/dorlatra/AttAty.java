/*
 * Attendance screen: a web view loads the admin site's mobile attendance page with the user's hash
 * as teacherToken, and page alerts show through SaWebChromeClient under the info title.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.webkit.WebView;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.teacher.R;

/**
 * Attendance of the teacher's groups, shown by the admin site's attendance page.
 */
public class AttAty extends ModuleAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "AttAty";
		setContentView(R.layout.activity_webview);
		setTitle(getString(R.string.attendance));

		WebView webView = (WebView) findViewById(R.id.webView);
		setUpWebViewDefaults(webView);
		webView.setWebChromeClient(new SaWebChromeClient(this, getString(R.string.info)));
		// adminUrl is joined directly to the path, so it has to end with a slash, as the test's
		// expected URL shows.
		webView.loadUrl(cfg.getProperty("adminUrl") + "attendance/mobstat?teacherToken=" + cfg.getUserMgr().getHash());
	}
}
