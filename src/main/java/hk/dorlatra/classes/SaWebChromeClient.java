/*
 * Replaces WebView's default JavaScript alert with an AlertDialog built on the given activity and
 * titled with the given string.
 */
package hk.dorlatra.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's JavaScript alerts in the app's own dialog, under the given title.
 */
public class SaWebChromeClient extends WebChromeClient {
	private Activity activity;
	private String title;

	public SaWebChromeClient(Activity activity, String title) {
		this.activity = activity;
		this.title = title;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						result.confirm();
					}
				})
				.show();
		// Returning true marks the alert as handled here. The page waits until result.confirm
		// runs, and because the dialog is not cancelable, OK is the only way to close it.
		return true;
	}
}
