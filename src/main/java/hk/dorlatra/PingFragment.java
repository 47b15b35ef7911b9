/*
 * Lists pings from the ping manager and opens a matching screen when a row is tapped.
 * Pull-to-refresh runs a background count of new pings and posts it to a Handler, which stops the
 * spinner and reloads the rows only when some arrived. With no stored pings, dummy rows are shown
 * and noRecord makes taps do nothing until a refresh brings real ones.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.PingMgr;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PingFragment extends SchoolAppListFragment {
    private PingMgr pingMgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pingMgr = cfg.getPingMgr();
        items = pingMgr.getMessages();

        // Bind to our new adapter.
        int layoutList;
        layoutList = R.layout.list_hwk;
        if (items.size() == 0) {
            items = ((SchoolAppAty)getActivity()).getDummyList();
            noRecord = true;
        }
        // Each row's icon, ItemTitle, ItemDate and sender values fill the four views of the row
        // layout, in that order.
        listAdapter = new SimpleAdapter(
                getActivity(),
                items,
                layoutList,
                new String[] {"icon", "ItemTitle", "ItemDate", "sender"},
                new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.sender }
        );
        setListAdapter(listAdapter);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        if (!noRecord) {
            super.onListItemClick(parent, v, position, id);
            HashMap<String, String> map = items.get(position);

            Intent intent = new Intent();
            // pushType picks the target: 1 and 2 pass refId to the message or notice detail, 3 and
            // 4 open their list screens with no id.
            int pushType = Integer.valueOf(map.get("pushType"));
            Log.i("schoolapp", " onListItemClick pushType=" + pushType + " refId=" + map.get("refId"));
            switch (pushType) {
                case 1:
                    intent.putExtra("id", map.get("refId"));
                    intent.setClass(getActivity(), MsgDetailAty.class);
                    break;
                case 2:
                    intent.putExtra("id", map.get("refId"));
                    intent.setClass(getActivity(), NtcDetailAty.class);
                    break;
                case 3:
                    intent.setClass(getActivity(), HwkAty.class);
                    break;
                case 4:
                    intent.setClass(getActivity(), LveAty.class);
                    break;
                default:
                    // Any other type opens the ping detail with the row's own id, not refId.
                    intent.putExtra("id", map.get("id"));
                    intent.setClass(getActivity(), PingDetailAty.class);
                    break;
                }
            this.startActivity(intent);
        }
    }

    public void refreshList() {
        // Load messages from local storage and populate a ListView
        ArrayList<HashMap<String, String>> tmpItems = pingMgr.getMessages();
        // An empty result keeps the current rows. Rows are replaced in place because the adapter
        // holds this same list, and are then real records.
        if (tmpItems.size() != 0) {
            items.clear();
            items.addAll(tmpItems);
            noRecord = false;
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void populate() {
        // Without a network the spinner is stopped at once and no thread is started.
        if (!cfg.isNetworkAvailable()) {
            Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
            swipeLayout.setRefreshing(false);
        } else {
            Thread popThread = new Thread(new MsgRunnable());
            popThread.start();
        }
    }

    class MsgRunnable implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            // get new pings count
            int cnt = cfg.getPingMgr().getNew();
            Bundle bundle = new Bundle();
            bundle.putInt("cnt", cnt);
            msg.setData(bundle);
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Created with the fragment on the main thread, so the list and spinner are updated there.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            swipeLayout.setRefreshing(false);
            int cnt = msg.getData().getInt("cnt");
            if (cnt > 0) {
                refreshList();
            }
        }
    };

}
