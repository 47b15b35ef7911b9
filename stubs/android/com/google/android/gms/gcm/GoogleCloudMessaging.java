/*
 * Stand-in for Google Cloud Messaging's client: register gives this app on this device one
 * registration id per sender, kept like the service keeps it; getMessageType reads the intent's
 * message_type extra, which a plain message lacks.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences registrations = context.getSharedPreferences("gcm.registrations", Context.MODE_PRIVATE);
		String id = registrations.getString(senderIds[0], "");
		if (id.equals("")) {
			id = "gcm-" + UUID.randomUUID();
			registrations.edit().putString(senderIds[0], id).commit();
		}
		return id;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
