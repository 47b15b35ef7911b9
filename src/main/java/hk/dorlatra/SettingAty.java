/*
 * A preference screen built from headers. onBuildHeaders loads them from XML and appends an entry
 * whose summary is the installed versionName. onHeaderClick adds actions after the default
 * handling: the profile header opens ProfileAty, and the logout header logs the user out, resets
 * every manager in Config, then restarts MainActivity and closes this screen. The nested fragments
 * each load one preference XML.
 */
package hk.dorlatra;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.List;

public class SettingAty extends PreferenceActivity {
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onHeaderClick(Header header, int position) {
		super.onHeaderClick(header, position);

		Config cfg = Config.getConfig();
		
		// Header ids come from pref_headers; other headers get only the superclass handling.
		if (header.id==R.id.profile_header) {
			Intent intent = new Intent(this, ProfileAty.class);  
			startActivity(intent);						
		} else if (header.id==R.id.pref_header_logout) {
			cfg.getUserMgr().logout();
			cfg.resetAllManager();
			Intent intent = new Intent(this, MainActivity.class);  
			// CLEAR_TOP drops activities above an existing MainActivity and NEW_TASK lets it start
			// as a task root; finish() then closes this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);		
			finish();								
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NotificationPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class LangPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_lang);
		}
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Accepts every fragment name, so any fragment a header names can be loaded.
		return true;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		try {
			loadHeadersFromResource(R.xml.pref_headers, target);

			// This header has only a title and summary, with no fragment or intent attached.
			Header header = new Header();
			header.title = getString(R.string.version);
			header.summary = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			target.add(header);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
