/*
 * Lists leave records from LveMgr and opens LveDetailAty for a tapped row. An empty result is
 * replaced by the activity's placeholder list, with noRecord set so taps are ignored. populate
 * fetches new leaves on a worker thread and posts the count to msgHandler. The handler stops the
 * refresh spinner and reloads only when the count is above zero.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.LveMgr;
import hk.dorlatra.teacher.R;

import java.util.HashMap;

public class LveFragment extends SchoolAppListFragment {
	private LveMgr lveMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lveMgr = cfg.getLveMgr();

		items = lveMgr.getLeaves();
		int layoutList;
		layoutList = R.layout.list_hwk;

		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
			noRecord = true;
		}

		// Reuses the homework row layout; each key feeds the view at the same index, so "subTitle"
		// appears in the groupName view.
		listAdapter = new SimpleAdapter(
				getActivity(),
				items,
				layoutList,
				new String[] { "icon", "ItemTitle", "ItemDate","subTitle" },
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.groupName });
		setListAdapter(listAdapter);
	}

	@Override
	public void onListItemClick(ListView parent, View v, final int position, final long id) {
		if(!noRecord) {
			super.onListItemClick(parent, v, position, id);

			HashMap<String, String> map = items.get(position);
	
			Intent intent = new Intent();
			intent.putExtra("id", map.get("id"));
			intent.setClass(getActivity(), LveDetailAty.class);
			startActivity(intent);
		}
	}
	
	public void refreshList() {
		// The list is refilled in place so that the adapter keeps seeing the same list object. The
		// rows are real records now, so taps open them.
		items.clear();
		items.addAll(lveMgr.getLeaves());
		noRecord = false;

		listAdapter.notifyDataSetChanged();
	}

	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The spinner stops on every reply, and a count of 0 leaves the list as it was,
			// placeholder included.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if (cnt > 0) {
				refreshList();
			}
		}
	};

	protected void populate() {
		// Without a network no thread starts; the toast shows and the spinner is stopped here.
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
			int cnt = cfg.getLveMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
}
