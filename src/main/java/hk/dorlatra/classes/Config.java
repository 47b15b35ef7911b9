/*
 * Holds app-wide state in one shared instance: the Android context, the loaded property file,
 * shared preferences, the storage directory and lazily built managers. init() must run first,
 * because it stores the context that every manager constructor, resource lookup and network check
 * uses, and it sets settings, appDir and pendingPingViews, which other methods read. Static
 * helpers download files in the background, fetch bytes over HTTP, hash strings with MD5 and turn
 * JSON objects into string maps. A manager stays in its field until resetAllManager() clears it,
 * after which the next getter call builds a fresh one.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import hk.dorlatra.teacher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 *
 * Singleton class
 *
 */
public class Config {
    static final public String LOG_TAG = "schoolapp";
    private SchoolMgr schoolMgr;
    private GrpMgr grpMgr;
    private HwkMgr hwkMgr;
    private NtcMgr ntcMgr;
    private MsgMgr msgMgr;
    private CalMgr calMgr;
    private Device dvc;
    private UserMgr userMgr;
    private PingMgr pingMgr;
    private LveMgr lveMgr; // Leave Manager


    /**
     * Created when the class loads, so getConfig() never returns null; the private constructor
     * keeps it the only instance.
     */
    private static Config cfg = new Config();
    /**
     * Maps a view name to a flag string. setAllPendingPingViews() writes "1" to each key already
     * present, and getPendingPingView() returns "" for names never added. The map stays null until
     * init() has run.
     */
    public HashMap<String, String> pendingPingViews; // Help  track whether need ping for the view (fragment)
    /**
     * Static, so it is shared across the process and replaced on every init() call.
     */
    static public Context ctx;
    public static SharedPreferences settings;
    /**
     * Guards the one-time part of init(); once it is true, later init() calls only replace ctx.
     */
    static public boolean initialized = false;
    private ApplicationInfo meta;
    static public Properties properties;
    public static final String SHARE_TAG = "SchoolAppSettings";

    private Bundle pushMsgBundle;

    final static public int showStudentReqCode = 2;

    // GCM constants

    public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM ( google cloud message) project number
    public static final int GCM_NOTIFICATION_ID = 2002;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String GCM_MESSAGE_EXTRA = "pushMsg";
    static public String appDir;
    static public String appBgFilename;

    static public String currentVersion="0";

    private Config()
    {
    }

    static public Config getConfig(){
    	return cfg;
    }

    /**
     * Each manager getter builds its manager on first use from the static ctx and then returns the
     * same object until the field is set back to null. Calling one before init() passes a null
     * context to the constructor.
     */
    public PingMgr getPingMgr() {
        if (pingMgr == null) {
            pingMgr = new PingMgr(ctx);
        }
        return pingMgr;
    }

    public CalMgr getCalMgr() {
        if (calMgr == null) {
            calMgr = new CalMgr(ctx);
        }
        return calMgr;
    }

    public Device getDevice() {
        if (dvc == null) {
            dvc = new Device(ctx);
        }
        return dvc;
    }

    public GrpMgr getGrpMgr() {
        if (grpMgr == null) {
            grpMgr = new GrpMgr(ctx);
        }
        return grpMgr;
    }

    public HwkMgr getHwkMgr() {
    	if ( hwkMgr == null) {
            hwkMgr = new HwkMgr(ctx);
        }
        return hwkMgr;
    }

    public MsgMgr getMsgMgr() {
        if ( msgMgr == null) {
            msgMgr = new MsgMgr(ctx);
        }
        return msgMgr;
    }

    public NtcMgr getNtcMgr() {
        if ( ntcMgr == null) {
            ntcMgr = new NtcMgr(ctx);
        }
        return ntcMgr;
    }

    /**
     * Unknown view names give "" rather than null, so callers can compare the result without a
     * null check.
     */
    public String getPendingPingView(String viewName) {
        return pendingPingViews.containsKey(viewName) ? pendingPingViews.get(viewName) : "";
    }

    public UserMgr getUserMgr() {
        if (userMgr == null) {
            userMgr = new UserMgr(ctx);
        }
        return userMgr;
    }

    public SchoolMgr getSchoolMgr() {
        if (schoolMgr == null) {
            schoolMgr = new SchoolMgr(ctx);
        }
        return schoolMgr;
    }

    public LveMgr getLveMgr() {
        if (lveMgr == null) {
            lveMgr = new LveMgr(ctx);
        }
        return lveMgr;
    }

    /**
     * Saves the file under appDir + dir, named after the last path segment of the link. For
     * example, a link ending in "/img/a.jpg" with dir "pics/" gives appDir + "pics/a.jpg". appDir
     * is set by init(), so init() must run first. The fetch runs on a new thread and this method
     * returns at once. A file that already exists is never fetched again, even if the remote file
     * has changed.
     */
    public static void download(String link, String dir) {
        File path = new File(Config.appDir + dir);
        path.mkdirs();
        String[] arr = link.split("/");
        String fileName = arr[arr.length-1];

        File file = new File(path, fileName);
        if (!file.exists()) { //just download if not exists
            Log.i(Config.LOG_TAG, "start download link=" + link + " to " + dir );
            Thread t = new Thread(new DownloadRunnable(link, file));
            t.start();
        }
    }

    //Get image byte[] from internet

    public static byte[] getImage(String path) throws Exception{
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(10 * 1000); //  10s

        conn.setRequestMethod("GET");
        // The stream is opened before the status check. HttpURLConnection.getInputStream() throws
        // an IOException for statuses of 400 and above, so the method only reaches the null return
        // for other non-200 codes.
        InputStream inStream = conn.getInputStream();
        if (conn.getResponseCode() == 200){
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while( (len=inStream.read(buffer))!=-1){
                outStream.write(buffer, 0, len);
            }
            outStream.close();
            inStream.close();
            return outStream.toByteArray();
        }
        return null;
    }

    /**
     * Static nested class, so it holds no reference to a Config instance; download() makes one per
     * file and runs it on its own thread.
     */
    static class DownloadRunnable implements Runnable {
        public DownloadRunnable(String downloadLink, File file) {
            this.link = downloadLink;
            this.file = file;
        }

        String link;
        File file;

        @Override
        public void run() {
            try {
                // Fetched before the file is opened, and a failure removes the file, so that
                // download() fetches it again instead of taking an empty file for a finished one.
                byte[] data = getImage( link );
                OutputStream os = new FileOutputStream(file);
                os.write(data);
                os.close();
                Log.i( Config.LOG_TAG, "Download ok: " + link );
            } catch (Exception e) {
                Log.i( Config.LOG_TAG, "Download Error writing " + file, e );
                file.delete();
            }
        }
    }


    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes, or null if the MD5
     * digest cannot be obtained.
     */
    public static String getMD5(String sourceStr){
        byte[] source;
        try {
            source = sourceStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            source = sourceStr.getBytes();
        }

        String result = null;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
                'f'};
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source);
            byte tmp[] = md.digest();
            char str[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = tmp[i];
                // Each byte gives two hex characters, high nibble first. The byte is sign-extended
                // when widened to an int, but & 0xf keeps only four bits, so the byte 0xAB (-85)
                // gives 'a' then 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public String getProperty(String name) {
        return Config.properties.getProperty(name);
    }

    public Properties getProperties() {
        return Config.properties;
    }

    /**
     * Holds the extras of a received push message until unsetPushMsgBundle() clears them.
     */
    public Bundle getPushMsgBundle() {
        return pushMsgBundle;
    }

    /**
     * "MMM" gives the short month name in the default locale, so a calendar set in March gives the
     * four-digit year followed by "-Mar" under an English locale.
     */
    public static String getYearAndMonth(Calendar c){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM");
        return sdf.format(c.getTime());
    }

    public void setPushMsgBundle(Bundle b) {
        pushMsgBundle = b;
    }

    public void unsetPushMsgBundle() {
        pushMsgBundle = null;
    }
    public String getPty(final String name) {
        return properties.getProperty(name);
    }
    public String getStr(final int resId) {
        return ctx.getResources().getString(resId);
    }

    public static String getString(final int resId) {
        return ctx.getResources().getString(resId);
    }

    public static String[] getStringArray(final int resId) {
        return ctx.getResources().getStringArray(resId);
    }

    /**
     * Logs each key and value at info level. String.valueOf turns a null value into the text
     * "null" instead of throwing.
     */
    public static void prBundle(Bundle b) {
        for (String key: b.keySet())
        {
            Log.i(Config.LOG_TAG, key + ": "+ String.valueOf(b.get(key)));
        }
    }

    /**
     * Returns true whenever the system reports any active network, including one still connecting,
     * because it checks only that the NetworkInfo is non-null and never calls isConnected().
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Copies each top-level key with its value read by getString, which turns numbers and booleans
     * into text and nested objects into JSON text. If a read throws, the exception is printed and
     * the keys copied before it are returned.
     */
    static public HashMap<String, String> json2map(JSONObject receiveJson) {
        HashMap<String, String> map = new  HashMap<String, String>();
        try {
            Iterator nameItr = receiveJson.keys();
            while (nameItr.hasNext()) {
                String k = (String) nameItr.next();
                map.put(k, receiveJson.getString(k));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * ctx is replaced on every call, so the most recent context is the one used. Loading the
     * properties, opening the settings, setting appDir and creating the ping map happen only on
     * the first call.
     */
    public void init(Context ct) {
    	
        ctx = ct;
        if (! initialized) {
            // Prepare the properties
            Log.i(Config.LOG_TAG , "Config init properties");
            Config.properties = new Properties();
            
            try {
                meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Log.i(Config.LOG_TAG, "envMode=" + meta.metaData.getString("envMode"));
                InputStream rawResource;
                // The manifest meta-data value "prod" loads the prod raw resource; any other value
                // loads dev. If the package lookup fails, properties stay empty and getProperty()
                // returns null for every name.
                if (meta.metaData.getString("envMode").equals("prod") ){
                    rawResource = ctx.getResources().openRawResource(R.raw.prod);
                } else{
                    rawResource = ctx.getResources().openRawResource(R.raw.dev);
                }
                Config.properties.load(rawResource);
                rawResource.close();
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(Config.LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (IOException e) {
                Log.i(Config.LOG_TAG , "Failed to open property file");
            }
            
             //init SharePreferences

            settings = ctx.getSharedPreferences(SHARE_TAG, Context.MODE_PRIVATE);
            // appDir is the public external folder "SchoolApp" with a trailing slash, so
            // download() and appBgFilename can append names to it directly.
            File path = Environment.getExternalStoragePublicDirectory("SchoolApp" );
            appDir = path.getPath() + "/";
            Log.i(LOG_TAG, "appDir=" + appDir);
            appBgFilename = appDir + "bg.jpg";
            pendingPingViews = new HashMap<String, String>();
            initialized = true;
        }
    }

    /**
     * Clears the homework, message, notice, user, leave, calendar and ping managers, so their
     * getters build new ones with the current ctx. The school manager, group manager and device
     * object are kept.
     */
    public void resetAllManager() {
        hwkMgr = null;
        msgMgr = null;
        ntcMgr = null;
        userMgr = null;
        lveMgr = null;
        calMgr = null;
        pingMgr = null;
    }

    // Mark every tracked view as pending
    public void setAllPendingPingViews() {
        // Overwriting the values of existing keys while iterating is not a structural change, so
        // the iteration continues normally. Views not yet in the map are not added.
        for (Map.Entry<String, String> entry: pendingPingViews.entrySet()) {
            pendingPingViews.put(entry.getKey(),"1");
        }

    }

    /**
     * Adds the view if it is new, so later setAllPendingPingViews() calls include it.
     */
    public void setPendingPingView(String viewName, String value) {
		pendingPingViews.put(viewName,value);
    }


}
