package hk.dorlatra;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the module list fragments: inflates layoutId, whose swipe_container calls populate()
 * when pulled. Subclasses fill items and listAdapter, and set noRecord when showing the dummy row.
 */
public class SchoolAppListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
	protected Config cfg;
	protected ArrayList<HashMap<String, String>> items;
	protected SimpleAdapter listAdapter;
	protected boolean noRecord = false;
	protected int layoutId = R.layout.msg_fragment;
	protected SwipeRefreshLayout swipeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cfg = Config.getConfig();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(layoutId, container, false);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		return rootView;
	}

	@Override
	public void onRefresh() {
		populate();
	}

	/**
	 * Subclasses fetch their new records here; the base has none, so it only stops the spinner.
	 */
	protected void populate() {
		swipeLayout.setRefreshing(false);
	}
}
