/*
 * Ping add form that posts to ping/add through AddAty; it has no spinner, so it needs no group or
 * subject lists.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends a ping to the school's other teachers.
 */
public class AddPingAty extends AddAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "AddPingAty";
		setForm(R.layout.add_ping, R.string.ping, "ping/add");
	}

	@Override
	protected List<NameValuePair> getFields() {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		// Title is checked before content, so when both are empty only the title toast shows;
		// needReply then goes last as "1" or "0".
		if (addText(fields, "title", R.id.title, R.string.title)
				&& addText(fields, "content", R.id.content, R.string.content)) {
			addChecked(fields, "needReply", R.id.needReply);
			return fields;
		}
		return null;
	}
}
