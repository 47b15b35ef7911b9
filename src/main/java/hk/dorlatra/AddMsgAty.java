/*
 * Message add form: the group spinner and the content text go to message/add through AddAty's
 * submit path.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends a message to one group, or to all the teacher's groups ("0").
 */
public class AddMsgAty extends AddAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "AddMsgAty";
		setForm(R.layout.add_msg, R.string.message, "message/add");
		setSpinner(R.id.group, cfg.getGrpMgr().getMsgGroup());
	}

	@Override
	protected List<NameValuePair> getFields() {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		// A missing group or empty content gives null, which stops AddAty's submit before any
		// post; otherwise the list holds groupId, then content.
		return addSelected(fields, "groupId", R.id.group, R.string.group)
				&& addText(fields, "content", R.id.content, R.string.content) ? fields : null;
	}
}
