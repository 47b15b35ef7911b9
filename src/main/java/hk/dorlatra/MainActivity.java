/*
 * Starts the teacher app and loads its data before showing the home screen. A guest is sent to
 * LoginActivity, while a logged-in user with network goes through init(). init() registers the
 * device for push, shows a progress dialog and runs DeviceLoginTrackRunnable on a worker thread.
 * On success its reply leads to deviceLoginTrackHandler, which either asks for an update or starts
 * InitRunnable to fill the managers from teacher/init. msgHandler then closes the dialog and
 * showHome puts a HomeFragment in the container. The static isPopulated and getPush flags carry
 * state across activity instances.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.UserMgr;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends SchoolAppAty {
	public static AppHttpClient httpClient;
	private UserMgr userManager;
	ArrayAdapter<String> adapter;

	/**
	 * Static, so it outlives this activity instance. It becomes 1 once the init sync succeeds,
	 * after which init() goes straight to showHome(). onActivityResult sets it back to 0.
	 */
	private static int isPopulated=0;
	private HomeFragment firstFragment;
	private final int loginReqCode=3;
	/**
	 * Static flag read by onResume: when it is 1, onResume opens PingAty through goNext and resets
	 * it to 0; any other value shows the home instead.
	 */
	public static int getPush = 0;

	/**
	 * Adds nothing to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		currentAty = "MainActivity";
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		
		setContentView(R.layout.activity_main);
		setTitle(getString(R.string.app_name));
		userManager = cfg.getUserMgr();
		
		// A fresh start branches on user state. A guest with network goes to login, whose result
		// is handled in onActivityResult under loginReqCode. A guest without network only sees a
		// toast. A logged-in user without network gets the home from stored data, and one with
		// network runs the sync. A recreated activity shows the home directly.
		if(savedInstanceState==null){
			if(userManager.isGuest()){
				if(!isNetworkAvailable()){
					Log.i("schoolapp", "userProfile is empty, starting signup activity");
					Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();	
				}else{
					Intent intent = new Intent();
					intent.setClass(this, LoginActivity.class);
					startActivityForResult(intent, loginReqCode);
				}
			}else{
				if(!isNetworkAvailable()){
					Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();	
					showHome();
				}else{
					init();
				}
			}
		}else{
			showHome();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		Log.i("schoolapp", "main onResume getPush="+getPush);
		// onResume also runs right after onCreate, so showHome can be reached from here and again
		// from the sync callbacks; the replace in showHome keeps a single home fragment in the
		// container.
		if(getPush==1){
			goNext();
			getPush=0;
		}else{
			showHome();
		}
	}

	/**
	 * Returns true only when Play Services reports SUCCESS, after starting background
	 * registration. A recoverable error shows the resolution dialog and an unrecoverable one
	 * finishes the activity; both return false.
	 */
	public boolean checkPlayServices(){
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		//Checking if google play services is available
		if(resultCode!= ConnectionResult.SUCCESS){
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){
				// The request code that onActivityResult matches and ignores.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, Config.PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}else{
				Log.i("schoolapp", "This device is not supported Google Play Service.");
				finish();
			}
			return false;
		}
		cfg.getDevice().registerInBackground();
		return true;
	}	
	
	@SuppressLint("NewApi")
	private void goNext(){
		// Clears the push notification, fetches and re-initialises the shared Config for this
		// activity, then opens the ping screen.
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Config.GCM_NOTIFICATION_ID);
		
		cfg = Config.getConfig();
		cfg.init(this);
		
		Intent intent = new Intent();
		intent.setClass(this,PingAty.class);
		startActivity(intent);	
	}
	
	private void init(){
		// The push channel falls back to QQ registration, with device type "Android QQ", whenever
		// checkPlayServices returns false.
		if(isPopulated==0){ 
			if(checkPlayServices()){
				cfg.getDevice().registerInBackground();
			}else{
				cfg.getDevice().setDeviceType("Android QQ");
				cfg.getDevice().registerQQ();
			}
			// Closed by deviceLoginTrackHandler, or by trackFailed when tracking fails.
			showProgressDialog();
			Thread t = new Thread(new DeviceLoginTrackRunnable());
			t.start();
		}else{
			showHome();
		}
	}

	// Tracking message
	Handler deviceLoginTrackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread because the handler is created with the activity. It
			// compares versionCode from Config.currentVersion, which DeviceLoginTrackRunnable
			// stored, with the installed one. Example: server 12 and installed 11 at level 2 gives
			// a non-cancelable dialog with only the install button, so the sync never starts. At
			// level 1 a cancel button also starts InitRunnable. A server code of 11 or lower
			// starts InitRunnable at once. The progress dialog is closed in every case, even when
			// parsing throws.
			try{
				PackageManager manager = getPackageManager();
				PackageInfo pinfo = manager.getPackageInfo(getPackageName(), 0);

				JSONObject json = new JSONObject(Config.currentVersion);
				if(json.getInt("versionCode")>pinfo.versionCode){
					Log.i(toString(), "current version="+pinfo.versionCode+" found new version="+json.getInt("versionCode"));
				    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				    builder.setTitle(R.string.new_version_available)
				           .setMessage(json.getString("description"))
				           .setCancelable(false)
				           .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				    	   			Intent intent = new Intent(Intent.ACTION_VIEW);
				    	   			intent.setData(Uri.parse("market://details?id=hk.dorlatra.teacher"));
				    	   			startActivity(intent);
				               }
				           });
				    if(json.getInt("level")==1){
					    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							               public void onClick(DialogInterface dialog, int id) {
							                    dialog.cancel();
							   	        	    Thread t = new Thread(new InitRunnable());
							    	        	t.start();
							               }
							           });				    	
				    }
				    AlertDialog dialog = builder.create();
				    dialog.show();
				}else{
					Thread t = new Thread(new InitRunnable());
					t.start();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			closeProgressDialog();
		}
	};
	
	// Tracking the Device
	class DeviceLoginTrackRunnable implements Runnable {
		/**
		 * Runs on the worker thread, so loginTrack may block. The reply must hold currentVersion,
		 * code and msg. A missing key or a non-JSON reply throws and ends in trackFailed.
		 */
		public void run() {
			try {
				String ret = cfg.getDevice().loginTrack();
				JSONObject json = new JSONObject(ret);
				Config.currentVersion = json.getString("currentVersion");
				
				int code = json.getInt("code");
				String msg = json.getString("msg");
			    // Only code 1 continues to the version check. Any other code shows the home
			    // without the sync, as a failure does.
			    if (code == 1) {
			    	// An empty message is enough, since the handler only needs the signal on the
			    	// main thread.
			    	Message trackMsg = new Message();
					deviceLoginTrackHandler.sendMessage(trackMsg);
			    } else {
			    	runOnUiThread(trackFailed);
			    }
			} catch (Exception e) {
				Log.i("schoolapp", "DeviceLoginTrackRunnable Exception");
				e.printStackTrace();
				runOnUiThread(trackFailed);
			}
		}

		// The dialog and the fragments are handled on the main thread.
		Runnable trackFailed = new Runnable() {
			public void run() {
				closeProgressDialog();
				showHome();
			}
		};
	}	
	// Send the Message
	Handler msgHandler = new Handler() {
		// Runs on the main thread once InitRunnable ends, whether or not parsing succeeded.
		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			
			showHome();
		}
	};	
	
	
	class InitRunnable implements Runnable {
		public void run() {
			// Runs on a worker thread and sends the stored updated value. Parsing fills the
			// managers in order: profile, school, new and sent pings, then the msg, ntc, hwk and
			// lve arrays nested in studentMsg, and last the new updated value. If any key is
			// missing, parsing stops there: managers filled earlier keep their data and
			// isPopulated stays 0.
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("updated",""+userManager.getUpdated()));
			
			String ret = httpClient.doPost("teacher/init", nvps);
			try{
				JSONObject json = new JSONObject(ret);
				userManager.setProfile(json.getString("teacher"));
				cfg.getSchoolMgr().addSchool(new JSONObject(json.getString("school")));
				
				JSONArray ping = new JSONArray(json.getString("ping"));
				cfg.getPingMgr().addNew(ping);
				cfg.getPingMgr().addSent(new JSONArray(json.getString("sentPing")));
				
				JSONObject studentMsg = new JSONObject(json.getString("studentMsg"));
				Log.i(toString(), "studentMsg="+json.getString("studentMsg"));
				cfg.getMsgMgr().addNew(new JSONArray(studentMsg.getString("msg")));
				cfg.getNtcMgr().addNew(new JSONArray(studentMsg.getString("ntc")));
				cfg.getHwkMgr().addNew(new JSONArray(studentMsg.getString("hwk")));
				cfg.getLveMgr().addNew(new JSONArray(studentMsg.getString("lve")));
				
				userManager.setUpdated(json.getInt("updated"));
				// Marks the data as populated so later init() calls skip the sync.
				isPopulated=1;
			}catch(Exception e){
				Log.i("schoolapp", "MainActivity teacher/init failed");
				e.printStackTrace();
			}
			
			// Sent after a failure too, so the dialog always closes and the home is shown.
			Message msg = new Message();
			msgHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned result makes the next init() sync again.
		isPopulated=0;
		switch(requestCode){
			case loginReqCode:
				// Cancelling the login finishes the app's main screen; OK shows a toast and syncs.
				// Other result codes do nothing.
				if (resultCode == RESULT_CANCELED) {
					Log.i(toString(), "MainActivity onActivityResult quit from login");
					finish();
				}
				else if(resultCode==RESULT_OK){
					Toast.makeText(this, getString(R.string.loginSuccess), Toast.LENGTH_LONG).show();
					init();
				}
				break;
			case Config.PLAY_SERVICES_RESOLUTION_REQUEST:
				break;
			// Any other request code is handled like the login result.
			default:
				if (resultCode == RESULT_CANCELED) {
					Log.i(toString(), "MainActivity onActivityResult quit");
					finish();
				} else if(resultCode==RESULT_OK){
					init();
				}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the ping and settings items set a target class on this intent.
		Intent intent = new Intent();
		switch(item.getItemId()){
			case R.id.action_ping:
				intent.setClass(this, PingAty.class);
				break;
			case R.id.action_settings:
				intent.setClass(this, SettingAty.class);
				break;
		}
		startActivity(intent);
		return true;
	}
	
	@SuppressLint("NewApi")
	private void showHome(){
		Log.i(toString(), "MainActivity showHome currentAty="+currentAty);
		// Does nothing without a school id. The fragment is only placed while the activity is not
		// finishing and currentAty still equals "MainActivity", the value onCreate sets.
		if(userManager.getSchoolId()!=null){
			cfg.getSchoolMgr().init(userManager.getSchoolId());
			if(!isFinishing()){
				if(currentAty.equals("MainActivity")){
					firstFragment = new HomeFragment();
					firstFragment.setArguments(getIntent().getExtras());
	
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					// Replaces the home shown before. Allows committing after state is saved, since
					// this can run from onResume and from handler callbacks.
					transaction.replace(R.id.container, firstFragment).commitAllowingStateLoss();
				}
			}
		}
	}
}
