/*
 * Shows the school name and the fields of the profile map from the user manager in fixed text
 * views.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.widget.TextView;

import hk.dorlatra.teacher.R;

import java.util.HashMap;

public class ProfileAty extends ModuleAty {
    private HashMap<String, String> map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        currentAty = "ProfileAty";

        // The profile is loaded and shown on each creation, as the views keep no text of their own.
        map = cfg.getUserMgr().getProfile();
        setView();
    }

    private void setView() {

        TextView tvSchoolName = (TextView) findViewById(R.id.schoolName);
        tvSchoolName.setText(cfg.getSchoolMgr().getSchoolName());

        TextView tvName = (TextView) findViewById(R.id.name);
        tvName.setText(map.get("name"));
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(map.get("title"));
        TextView tvPhone = (TextView) findViewById(R.id.phone);
        // The phone line joins two fields, e.g. areaCode "1" and tel "234" show as "1 - 234"; a
        // missing key shows as the text "null".
        tvPhone.setText(map.get("areaCode") + " - " + map.get("tel"));
        TextView tvEmail = (TextView) findViewById(R.id.email);
        tvEmail.setText(map.get("email"));
        TextView tvGroupsInCharge = (TextView) findViewById(R.id.groupsInCharge);
        tvGroupsInCharge.setText(map.get("groupsInCharge"));
    }
}
