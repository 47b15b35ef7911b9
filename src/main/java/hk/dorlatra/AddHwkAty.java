/*
 * Homework add form: AddAty posts its fields to homework/add, and the group and subject spinners
 * are filled from the group and homework managers when the screen opens.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Gives homework of a subject to one group, or to each of the teacher's groups ("0").
 */
public class AddHwkAty extends AddAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentAty = "AddHwkAty";
		setForm(R.layout.add_hwk, R.string.homework, "homework/add");
		setSpinner(R.id.group, cfg.getGrpMgr().getHwkGroup());
		setSpinner(R.id.subject, cfg.getHwkMgr().getSubjects());
	}

	@Override
	protected List<NameValuePair> getFields() {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		// The && chain stops at the first missing field, so only that field's toast shows and null
		// is returned; fields after it are never read.
		if (addSelected(fields, "groupId", R.id.group, R.string.group)
				&& addSelected(fields, "subjectId", R.id.subject, R.string.subject)
				&& addText(fields, "title", R.id.title, R.string.title)
				&& addText(fields, "handinDate", R.id.handinDate, R.string.handinDate)) {
			return fields;
		}
		return null;
	}
}
