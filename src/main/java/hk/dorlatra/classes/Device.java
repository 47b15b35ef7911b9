/*
 * Collects the device identity (phone number, a device ID that falls back to ANDROID_ID, and the
 * app version code) and keeps a push registration ID in the shared settings. The constructor reads
 * Config.settings, so Config.init() must run before a Device is built. A registration ID arrives
 * from XG push through registerQQ() or from GCM through registerInBackground(). Both pass it to
 * setRegistrationId(), which saves and posts it only when it differs from the stored one.
 * loginTrack() posts the device details and returns the server reply.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Device {

    public static final String EXTRA_MESSAGE = "message";

    private Context ctx;
    private GoogleCloudMessaging gcm;
    private TelephonyManager tm;
    /**
     * Loaded in the constructor from the "registrationId" setting; it stays "" when nothing has
     * been saved.
     */
    private String registrationId = "";
    private String deviceId = "";
    private String versionCode = "";
	private String phoneNumber = "";
    private String deviceType = "Android";
    /**
     * Set to true on the first change and never set back to false, so after one change every call
     * to sendRegistrationIdToBackend() posts again.
     */
    private boolean registrationIdChanged = false;

    public Device(Context ctx) {
    	this.ctx = ctx;
    	
    	
    	TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// A device that reports no number gives "".
		String line1Number = tm.getLine1Number();
		phoneNumber = line1Number == null ? "" : line1Number;

        // Falls back to ANDROID_ID so deviceId has a value on devices without telephony.
        deviceId = tm.getDeviceId(); // will return null if no telephone network / radio
        if (deviceId == null)
        {
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        Log.i(Config.LOG_TAG, "Device init deviceId: " + deviceId +" ANDROID_ID=" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) );

        // If the package lookup fails, versionCode stays "" and loginTrack() sends it empty.
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = "" + pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(Config.LOG_TAG, "NameNotFoundException: " );
            e.printStackTrace();
        }

    	gcm = GoogleCloudMessaging.getInstance(this.ctx);
        registrationId = Config.settings.getString("registrationId", "");
        if (registrationId.equals("")) {
            Log.i(Config.LOG_TAG, "registrationId is empty " );
        }else {
            Log.i(Config.LOG_TAG, "registrationId is " + registrationId );
        }

    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * registerPush works asynchronously; on success its callback passes the token to
     * setRegistrationId(), and on failure it only logs the error code. The cached token is also
     * read straight away below.
     */
    public void registerQQ() {
        Log.i(Config.LOG_TAG, " 注册 registerQQ" );
        XGPushConfig.enableDebug(ctx,true);

        XGPushManager.registerPush(ctx, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i(Config.LOG_TAG, " 注册 registerQQ token: "+data.toString());
                setRegistrationId(data.toString());
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.i(Config.LOG_TAG, " 注册失败，错误码："+errCode + ",错误信息："+msg);
            }
        });

        // Read into a local, so that setRegistrationId() compares it with the stored ID and saves
        // and posts a token that differs.
        String token = XGPushConfig.getToken(ctx);
        // An empty token means none is stored yet; in that case the registerPush callback supplies
        // the token once registration finishes.
        if (!token.equals("")) {
            Log.i(Config.LOG_TAG, " 注册 XGPushConfig token: "+token);
            setRegistrationId(token);
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the application's
     * shared preferences.
     */
    public void registerInBackground() {
        // doInBackground runs on a worker thread, so setRegistrationId() and its backend post also
        // run there. On an IOException, msg stays "" and onPostExecute logs an empty line.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                Log.i(Config.LOG_TAG, "registerInBackground start " );
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(ctx);
                    }
                    String regid = gcm.register(Config.GCM_SENDER_ID);
                    setRegistrationId ( regid);

                    msg = "Device registered, GCM registration ID=" + regid;

                } catch (IOException ex) {
                    Log.i(Config.LOG_TAG, "Error :" + ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(Config.LOG_TAG, msg);
            }
        }.execute(null, null, null);
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    /**
     * An ID equal to the current one, including a repeat of the stored ID, does nothing. A new ID
     * is committed to settings synchronously before it is posted, so it is saved even if the post
     * fails.
     */
    public void setRegistrationId(String id) {
        if (! registrationId.equals(id)) {
            registrationIdChanged = true;
            registrationId = id;
            Config.settings.edit().putString("registrationId", registrationId).commit();

            this.sendRegistrationIdToBackend();
        }

    }
    // Post the registration ID to the backend
    public void sendRegistrationIdToBackend() {
        // Posts deviceId, the current registrationId and deviceType to a path relative to the
        // shared client's base; nothing is sent until some ID change has happened.
        if (registrationIdChanged) {
            Log.i(Config.LOG_TAG, "sendRegistrationIdToBackend registrationId="+registrationId + " deviceId=" +deviceId);
            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("deviceId", deviceId));
            nvps.add(new BasicNameValuePair("registrationId", registrationId));
            nvps.add(new BasicNameValuePair("deviceType", deviceType));

            String url = "teacherDevice/updateRegistrationId";
            httpClient.doPost(url, nvps );

        }


    }

    /**
     * Sends the version code, device ID, type, model, OS release and current registration ID, then
     * logs and returns whatever doPost() returns.
     */
    public String loginTrack() {
        AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("versionCode", versionCode));
        nvps.add(new BasicNameValuePair("deviceId", deviceId));
        nvps.add(new BasicNameValuePair("deviceType", deviceType));

        nvps.add(new BasicNameValuePair("model", Build.MODEL ));
        nvps.add(new BasicNameValuePair("version", Build.VERSION.RELEASE ));
        nvps.add(new BasicNameValuePair("registrationId", registrationId));

        String url = "teacherDevice/loginTrack";
        String response = httpClient.doPost(url, nvps );
        Log.i(Config.LOG_TAG, "loginTrack ret=" + response);
        return response;
    }

}
