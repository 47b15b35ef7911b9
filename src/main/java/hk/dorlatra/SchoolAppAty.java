/*
 * A base activity that sets up the shared Config in onCreate. It passes this activity to
 * Config.init, then caches its properties and settings. It enables the action bar's home button
 * and applies the stored language before subclasses build their views. Subclasses get helpers that
 * share state. showProgressDialog and closeProgressDialog pair up through proDialog, and
 * toastHandler closes that dialog before toasting. There are also helpers for a placeholder list
 * row, hiding the keyboard, WebView defaults and a temporary image file. The home button finishes
 * the activity.
 */
package hk.dorlatra;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class SchoolAppAty extends Activity {

	protected Bundle extras; // 傳遞參數

	/**
	 * Filled from cfg after cfg.init(this), so subclasses can read properties and settings only
	 * after calling super.onCreate.
	 */
	protected Properties properties; // 設定档
	protected SharedPreferences settings;
	protected Config cfg;

	final int reqCodeAdd = 21;
	protected ProgressDialog proDialog;

	public static final int INPUT_FILE_REQUEST_CODE = 1;

	protected String currentAty = "";
	protected String prefLang = "";
	protected ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: init must come before getProperties and getSettings. The language is
		// applied last, so a subclass that calls setContentView after super.onCreate inflates with
		// the chosen locale.
		super.onCreate(savedInstanceState);

		// 初始化设置档
		cfg = Config.getConfig();
		cfg.init(this);
		properties = cfg.getProperties();
		settings = cfg.getSettings();

		// Needs a theme that provides an action bar; subclasses use this field for tabs and
		// navigation.
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);

		loadPrefLanguage();
	}

	/** 訊息處 **/
	Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			// The "msg" entry must be an int string resource id, since it goes to the Toast
			// overload taking a resource id. The dialog is closed first so the toast is not hidden
			// behind it.
			Toast.makeText(SchoolAppAty.this, msg.getData().getInt("msg"), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * 關閉讀取中的對話框
	 */
	public void closeProgressDialog() {
		// The null check lets this be called repeatedly. Resetting to null lets the next
		// showProgressDialog create a fresh dialog.
		if (proDialog != null) {
			proDialog.dismiss();
			proDialog = null;
		}
	}

	/**
	 * Creates a temporary image file in the public pictures directory.
	 * 
	 * @return ImageFile
	 * @throws IOException
	 */

	public File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// createTempFile adds random digits between this prefix and ".jpg", giving "JPG_" +
		// timestamp + "_" + digits + ".jpg". It throws IOException if the pictures directory
		// cannot be written.
		String imageFileName = "JPG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File imageFile = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);

		return imageFile;
	}
	
	/**
	 * Builds a one-row placeholder list that pages show when a query returns nothing. The row
	 * carries the info icon, the noRecord text, an empty date and id "0".
	 */
	public ArrayList getDummyList(){
		ArrayList<HashMap> tmp = new ArrayList<HashMap>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("icon",  R.drawable.info);
		map.put("ItemTitle", getResources().getString(R.string.noRecord));
		map.put("ItemDate", "");
		map.put("id",  "0");
		tmp.add(map);
		return tmp;
	}

	public void hideKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the given field's window token; flag 0 requests no special hide behaviour.
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * Whether a network connection is available
	 */
	public boolean isNetworkAvailable() {
		return cfg.isNetworkAvailable();
	}

	/**
	 * Method that handles the common initialisation for all web view setups
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setUpWebViewDefaults(WebView webView) {
		WebSettings settings = webView.getSettings();
		// Enable Javascript
		settings.setJavaScriptEnabled(true);
		// 支持缩放
		settings.setBuiltInZoomControls(true);
		// setDisplayZoomControls only runs above API 11. Pinch zoom stays enabled while the
		// on-screen zoom buttons are hidden.
		if (Build.VERSION.SDK_INT > 11) {
			settings.setDisplayZoomControls(false);
		}

		// Enable remote debugging via chrome://inspect if we're running on
		// KitKat
		if (Build.VERSION.SDK_INT >= 19) {
			// This is a static switch, so it applies to every WebView in the process, not just
			// this one.
			WebView.setWebContentsDebuggingEnabled(true);

		}

		// Force links and redirects to open in the WebView instead of in a
		// browser
		webView.setWebViewClient(new WebViewClient());
	}

	/** 顯示讀取中的對話框 */
	public void showProgressDialog() {
		// The null guard stops repeated calls from stacking dialogs. The dialog is indeterminate
		// and cancelable, and proDialog stays set until closeProgressDialog runs.
		if (proDialog == null)
			proDialog = ProgressDialog.show(this, getString(R.string.plsWait), "", true, true);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;

		switch (item.getItemId()) {
		// The action bar home button closes this screen; returning true marks the item as handled.
		case android.R.id.home:
			this.finish();
			bRet = true;
			break;

		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}

		return bRet;
	}

	public void loadPrefLanguage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing or empty "lang" preference falls through to "zh" below.
		prefLang = prefs.getString("lang", "");
		Log.i("schoolapp", "prefLang=" + prefLang);
		if (!prefLang.equals("")) {
			Log.i("schoolapp", "prefLang is empty, updateLanguage to " + prefLang);
			updateLanguage(prefLang);
		} else {
			Log.i("schoolapp", "updateLanguage to zh");
			updateLanguage("zh");
		}
	}

	public void updateLanguage(String lang) {

		Configuration cf = getResources().getConfiguration();
		// This changes the app's shared resource configuration, so strings loaded afterwards use
		// this locale. Views that are already inflated are not refreshed.
		cf.locale = new Locale(lang);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		getResources().updateConfiguration(cf, dm);
	}
}
