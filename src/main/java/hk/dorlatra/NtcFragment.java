/*
 * Lists every notice in one list fragment, with a placeholder list and click handling turned off
 * when there are none. A refresh fetches new notices on a worker thread. A main-thread handler
 * then stops the spinner and, when the count is positive, reloads the list in place. Tapping a
 * real row opens that notice's detail screen.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.teacher.R;

import java.util.HashMap;

public class NtcFragment extends SchoolAppListFragment {

	private NtcMgr ntcMgr;

	/**
	 * Receives the worker's count on the main thread; a refresh with zero new notices leaves the
	 * list unchanged.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if (cnt > 0)
				refreshList();
		}
	};

	protected void populate() {
		if (!cfg.isNetworkAvailable()) {
			Toast.makeText(getActivity(), getString(R.string.noNetwork),
					Toast.LENGTH_LONG).show();
			swipeLayout.setRefreshing(false);
		} else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ntcMgr = cfg.getNtcMgr();

		items = ntcMgr.getNotices();
		int layoutList = R.layout.list_hwk;
		// An empty result is swapped for the activity's placeholder list, and noRecord marks it so
		// clicks are ignored.
		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
			noRecord = true;
		}
		
		listAdapter = new SimpleAdapter(getActivity(), items, layoutList,
				new String[] { "icon", "ItemTitle", "ItemDate", "subTitle" },
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate,
						R.id.groupName });
		setListAdapter(listAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("schoolapp", "NtcFragment  onCreateView");
		// layoutId must be set before the base class inflates the view.
		layoutId = R.layout.msg_fragment;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {

		if (!noRecord) {
			super.onListItemClick(parent, v, position, id);

			HashMap<String, String> map = items.get(position);

			Intent intent = new Intent();
			intent.putExtra("id", map.get("id"));
			intent.setClass(getActivity(), NtcDetailAty.class);
			startActivity(intent);
		}
	}

	/**
	 * Refills the same list object the adapter holds, so notifying the adapter is enough to
	 * redraw. It also clears noRecord, since real rows replace the placeholder.
	 */
	public void refreshList() {
		items.clear();
		items.addAll(ntcMgr.getNotices());
		noRecord = false;
		listAdapter.notifyDataSetChanged();
	}

	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			int cnt = cfg.getNtcMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}

}
