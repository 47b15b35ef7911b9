/*
 * Lists every message from the message manager. When there are none, it shows the activity's dummy
 * list and marks noRecord so that taps are ignored. populate() starts MsgRunnable on a new thread,
 * which calls getNew() and posts the count to msgHandler on the UI thread. A positive count
 * reloads the list in place through refreshList. A tapped row opens a screen chosen by its
 * pushType.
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
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgFragment extends SchoolAppListFragment {

	private MsgMgr msgMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		msgMgr = cfg.getMsgMgr();
		items = msgMgr.getMessages();
		int layoutList = R.layout.list_hwk;

		if (items.size() == 0 ) {
			// Need to build a dummy list item (this is a kludge)
			items = ((SchoolAppAty) getActivity()).getDummyList(); 
			// Stays true until refreshList loads real rows.
			noRecord = true;
		}
		// The adapter keeps this items list, which is why refreshList changes its contents instead
		// of replacing it.
		listAdapter = new SimpleAdapter( getActivity(), items, layoutList,
				// Map Variable -> ListItem
				new String[] { "icon", "ItemTitle", "ItemDate", "subTitle" }, 
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.groupName });
		setListAdapter(listAdapter);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// use the message fragment layout
		layoutId = R.layout.msg_fragment;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		
		// While the dummy list is shown, taps do nothing.
		if (!noRecord) {
			super.onListItemClick(parent, v, position, id);
			// Get the item that was clicked
			HashMap<String, String> map = items.get(position);
	
			Intent intent = new Intent();
			int pushType = Integer.valueOf(map.get("pushType"));
			// 2 opens the notice detail with "refId". 3 and 4 open the homework and leave screens
			// without an id. 1 or any other value opens the message detail with "id".
			switch (pushType) {
				case 2://notice
					intent.putExtra("id", map.get("refId"));
					intent.setClass(getActivity(), NtcDetailAty.class);
					break;
				case 3://hwk
					intent.setClass(getActivity(), HwkAty.class);
					break;
				case 4://lveRsn
					intent.setClass(getActivity(), LveAty.class);
					break;
				case 1://message
				default:
					intent.putExtra("id", map.get("id"));
					intent.setClass(getActivity(), MsgDetailAty.class);
					break;
			}
			startActivity(intent);
		}
		
	}
	
	public void refreshList() {
		ArrayList<HashMap<String, String>> tmpItems = msgMgr.getMessages();
		// The list is filled in place because the adapter holds this same reference. An empty
		// result leaves the current rows untouched; otherwise the rows are real records.
		if (tmpItems.size() != 0 ) {
			items.clear();
			items.addAll(tmpItems);
			noRecord = false;
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void populate() {
		
		// Without a network no fetch starts, so the spinner is stopped here.
		if(!cfg.isNetworkAvailable()){
			Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
			swipeLayout.setRefreshing(false);
		}
		else {
			Thread popThread = new Thread(new MsgRunnable());
	        popThread.start();
		}
	}
	
	Handler msgHandler = new  Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinner stops for every result; a count of 0 leaves the list unchanged.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if ( cnt > 0 ) {
				refreshList();
			}
		}
	};

	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			// This call runs on the background thread; only the count is handed back to the UI
			// thread.
			int cnt = cfg.getMsgMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
}
