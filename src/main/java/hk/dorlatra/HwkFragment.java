/*
 * Lists homework records from HwkMgr and opens HwkDetailAty for a tapped row. When the manager has
 * none, a placeholder list from the activity is shown and noRecord blocks taps. populate fetches
 * new records on a worker thread and posts the count to msgHandler. The handler stops the refresh
 * spinner and reloads the list when the count is above zero.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.teacher.R;

import java.util.HashMap;

public class HwkFragment extends SchoolAppListFragment {
	private HwkMgr hwkMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hwkMgr = cfg.getHwkMgr();

		items = hwkMgr.getHomeworks();
		int layoutList;
		layoutList = R.layout.list_hwk;

		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
			noRecord = true;
		}

		// Each key in a row map feeds the view at the same index, so "bgColor" goes to ItemImage
		// and "ItemHandinDate" goes to handinDate.
		listAdapter = new SchoolAppAdapter(getActivity(), items, layoutList, new String[] {
				"bgColor", "code", "ItemTitle", "ItemDate", "ItemHandinDate",
				"groupName" },
				new int[] { R.id.ItemImage, R.id.code, R.id.ItemTitle, R.id.ItemDate,
						R.id.handinDate, R.id.groupName });
		setListAdapter(listAdapter);
	}
	
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		layoutId = R.layout.msg_fragment;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView parent, View v, final int position, final long id) {
		if(!noRecord) {
			super.onListItemClick(parent, v, position, id);
			HashMap<String, String> map = items.get(position);
	
			Intent intent = new Intent();
			// Only the record's id is passed; the detail screen looks the record up itself.
			intent.putExtra("id", map.get("id"));
			intent.setClass(getActivity(), HwkDetailAty.class);
			startActivity(intent);
		}
	}
	
	public void refreshList() {
		// Refilled in place so the adapter keeps the same list object; clearing noRecord makes
		// rows tappable again.
		items.clear();
		items.addAll(hwkMgr.getHomeworks());
		noRecord = false;

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so the list is updated there
	 * and not on the worker thread.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if (cnt > 0) {
				refreshList();
			}
		}
	};

	protected void populate() {
		if (!cfg.isNetworkAvailable()) {
			Toast toast = Toast.makeText(getActivity(),
					getString(R.string.noNetwork), Toast.LENGTH_LONG);
			toast.show();
			swipeLayout.setRefreshing(false);
		} else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	class MsgRunnable implements Runnable {
		public void run() {
			Message msg = new Message();
			int cnt = cfg.getHwkMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}

}
