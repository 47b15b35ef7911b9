/*
 * Inflates the message detail layout and returns it without filling in any fields. onCreate gets
 * the shared Config, calls its message manager accessor and keeps the host activity's intent
 * extras; onCreateView only inflates R.layout.msg_detail.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

public class MsgDetailFragment extends Fragment {
	
	private View rootView;
	private Config cfg;
	private Bundle extras;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cfg = Config.getConfig();
		cfg.getMsgMgr();
	    extras = getActivity().getIntent().getExtras();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("schoolapp", "MsgDetailFragment  onCreateView");
		rootView = inflater.inflate(R.layout.msg_detail, container, false);

		return rootView;
	}
}
