/*
 * Shows one leave request. The id comes from the intent's "id" extra on a fresh start, and from
 * saved state after recreation, where onSaveInstanceState stores it under "msgId". setView then
 * fetches the record map from LveMgr and fills the views.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.LveMgr;
import hk.dorlatra.teacher.R;

import java.util.HashMap;

public class LveDetailAty extends ModuleAty {
	private LveMgr lveMgr;
	private HashMap<String,String> lve;
	private String lveId;
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lve_detail);
        lveMgr = cfg.getLveMgr();
        
        if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			lveId = extras.getString("id");
			Log.i("schoolapp", "LveDetailAty onCreate savedInstanceState == null lveId=" + lveId);
        } else {
        	// Must match the "msgId" key written in onSaveInstanceState.
        	lveId = savedInstanceState.getString("msgId");
        	Log.i("schoolapp", "LveDetailAty savedInstanceState != null lveId=" + lveId);
        }
        setView();
    }
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("msgId", lveId);
        super.onSaveInstanceState(savedInstanceState);
    }
    private void setView() {
    	lve = lveMgr.getLeave(lveId);
    	String[] aryLeaveType = Config.getStringArray(R.array.aryLeaveType);
    	
        TextView tv_content = (TextView) findViewById(R.id.content);
        tv_content.setText(lve.get("content"));
        
        TextView tv_from = (TextView) findViewById(R.id.from);
        tv_from.setText(lve.get("studentName"));
        
        TextView tv_leaveType = (TextView) findViewById(R.id.leaveType);
        // leaveType is a decimal index into aryLeaveType, so "1" shows the second entry; a value
        // outside the array's range throws.
        tv_leaveType.setText(aryLeaveType[Integer.valueOf(lve.get("leaveType"))]);
        
        TextView tv_start = (TextView) findViewById(R.id.startDate);
        // Date and half-day marker are joined by one space, so startDate "D" with ampmStartDate
        // "AM" shows "D AM".
        tv_start.setText(lve.get("startDate")
				+ " " + lve.get("ampmStartDate"));

		TextView tv_end = (TextView) findViewById(R.id.endDate);
		tv_end.setText(lve.get("endDate") + " "
				+ lve.get("ampmEndDate"));

		TextView tv_remark = (TextView) findViewById(R.id.remark);
		tv_remark.setText(lve.get("remark"));
    }
}
