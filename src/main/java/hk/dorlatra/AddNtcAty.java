/*
 * Notice add form that posts to notice/add through AddAty; its group spinner is filled from the
 * group manager's notice list.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Sends a notice to one group, or to all the teacher's groups ("0").
 */
public class AddNtcAty extends AddAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "AddNtcAty";
		setForm(R.layout.add_ntc, R.string.notice, "notice/add");
		setSpinner(R.id.group, cfg.getGrpMgr().getNtcGroup());
	}

	@Override
	protected List<NameValuePair> getFields() {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		if (addSelected(fields, "groupId", R.id.group, R.string.group)
				&& addText(fields, "title", R.id.title, R.string.title)
				&& addText(fields, "content", R.id.content, R.string.content)
				&& addText(fields, "expiryDate", R.id.expiryDate, R.string.expiryDate)) {
			// The checkbox is added only after every required field has passed, as "1" or "0"; it
			// can never block the form.
			addChecked(fields, "needReply", R.id.needReply);
			return fields;
		}
		return null;
	}
}
