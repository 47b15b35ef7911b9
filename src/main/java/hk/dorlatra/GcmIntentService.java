/*
 * Handles an incoming push intent on a worker thread. Error and deleted types are only logged, and
 * a normal message carrying pushMsg becomes a status-bar notification. Tapping it opens a module
 * screen chosen by pushType when the app process is running, or MainActivity when it is not. User
 * preferences decide whether anything is shown and whether it sounds or vibrates.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.List;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.i(toString(),"Got push messageType: "+messageType);
        Config.prBundle(extras);
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	Log.i(toString(),"Send error: "+extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	Log.i(toString(),"Deleted messages on server: "+extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && intent.hasExtra("pushMsg")) {
            	sendNotification(extras);
            }
        }
        // Reached on every path, including empty or ignored pushes, so the wakeful start from
        // GcmBroadcastReceiver is always completed.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    @SuppressLint("NewApi")
	private void sendNotification(Bundle extras) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Each of the three preferences read here defaults to true when it was never set.
        if(settings.getBoolean("notification_receive", true)) {
        	mNotificationManager = (NotificationManager)
        	            this.getSystemService(Context.NOTIFICATION_SERVICE);
        	MainActivity.getPush=1;
        	Intent intent;
        	boolean isRunning = false;
        	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        	List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    		// Scans running processes for the app's own process name; a match sends the tap to a
    		// module screen, otherwise it goes to MainActivity.
    		for(int j = 0; j < procInfos.size(); j++){
    			if(procInfos.get(j).processName.equals("hk.dorlatra.teacher")){
    				Log.i(toString(),"isRunning is true");	    				
    				isRunning = true;
    				break;
    			}
    		}
            if(isRunning){
            	// pushType "1" maps to messages, "2" to notices, "3" to homework and "4" to leave;
            	// null or any other value opens PingAty.
            	if(extras.getString("pushType")==null){
            		intent = new Intent(this, PingAty.class);
            	}        		
        		else if(extras.getString("pushType").equals("1")){
            		intent = new Intent(this, MsgAty.class);
            	} else if(extras.getString("pushType").equals("2")){
            		intent = new Intent(this, NtcAty.class);
            	} else if(extras.getString("pushType").equals("3")){
            		intent = new Intent(this, HwkAty.class);
            	} else if(extras.getString("pushType").equals("4")){
            		intent = new Intent(this, LveAty.class);
            	} else {
            		intent = new Intent(this, PingAty.class);
            	}        	
            } else {
            	intent = new Intent(this, MainActivity.class); 
            }
            intent.putExtra("pushNotification", true);
            // All push extras are copied, so the target activity can read pushMsg and pushType
            // alongside the pushNotification flag.
            intent.putExtras(extras);
            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target in the task has
            // the activities above it cleared and receives this intent rather than being
            // recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent, so a tap
            // delivers this push's extras rather than stale ones.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
            // Both the expanded and the collapsed text use pushMsg, with a fixed fallback if the
            // key is absent.
            NotificationCompat.Builder mBuilder =
					    new NotificationCompat.Builder(this)
					    .setLargeIcon(bm)
					    .setSmallIcon(R.drawable.ic_notification2)
					    .setContentTitle("SchoolApp")
					    .setStyle(new NotificationCompat.BigTextStyle()
			 			.bigText(extras.getString("pushMsg","New message arrived")))
		        		.setContentText(extras.getString("pushMsg","New message arrived"));
            mBuilder.setContentIntent(contentIntent);
            Notification notification=mBuilder.build();
            // Sound and vibration are ORed separately into the built notification's defaults, so
            // either can be on without the other.
            if(settings.getBoolean("notification_sound", true)) {
            	Log.i(toString(),"notification_pref sound is true");
            	notification.defaults |=  Notification.DEFAULT_SOUND;
            }
            if(settings.getBoolean("notification_vibrate", true)) {
            	Log.i(toString(),"notification_pref vibrate is true");
            	notification.defaults |=  Notification.DEFAULT_VIBRATE;
            }
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The id is fixed, so each new push replaces the previous notification instead of
            // stacking.
            mNotificationManager.notify(Config.GCM_NOTIFICATION_ID, notification);
        } else {
        	Log.i(toString(),"notification_receive is false");
        }
    }
}
