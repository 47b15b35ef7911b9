/*
 * Lets the user keep one, three or six months of records: the checked radio button sets a cutoff
 * time, records older than that cutoff are deleted through four managers, and the hosting activity
 * then closes.
 */
package hk.dorlatra;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.Calendar;

public class ClearCacheFragment extends Fragment {
	private RadioGroup rgroup;
	private View rootView;
	private Button view_submit;
	Config cfg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cfg=Config.getConfig(); 
		rootView = inflater.inflate(R.layout.clear_cache, container, false);
		findViewsById();
		setListener();
		return rootView;	
	}	

	public void clearCache(int m) {
		long curTime=Calendar.getInstance().getTime().getTime()/1000;
		// A month counts as 30 days, and times are in epoch seconds; for m=3 the cutoff is now
		// minus 7,776,000 seconds.
		long pastTime= curTime - m*30*24*60*60;
		cfg.getPingMgr().deleteOld(pastTime);
		cfg.getMsgMgr().deleteOld(pastTime);
		cfg.getNtcMgr().deleteOld(pastTime);
		cfg.getHwkMgr().deleteOld(pastTime);
		Toast toast=Toast.makeText(getActivity(), getString(R.string.recordUpdated), Toast.LENGTH_SHORT);
		toast.show();
		// Closes the hosting activity once the deletions and the toast are done.
		getActivity().finish();
		
	}
	
	private void findViewsById() {
		rgroup = (RadioGroup) rootView.findViewById(R.id.rgroup);
		view_submit = (Button) rootView.findViewById(R.id.submit);
	}
	
	private void setListener() {
		view_submit.setOnClickListener(submitListener);
	}
	
	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int selectedId = rgroup.getCheckedRadioButtonId();			 
			switch (selectedId){
				case R.id.keep1m:
					clearCache(1);
					break;			
				case R.id.keep3m:
					clearCache(3);
					break;
				case R.id.keep6m:
					clearCache(6);
					break;
				// With nothing checked the id is -1, which lands here and deletes nothing.
				default:
					break;
			}
		}
	};
}
