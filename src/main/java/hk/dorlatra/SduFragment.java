/*
 * Shows the homework list from the shared HwkMgr and opens a homework's detail screen when a row
 * is tapped. onCreate binds a SimpleAdapter to the items list, or to the activity's dummy list and
 * layout when there are no homeworks. refreshList later refills that same list object in place, so
 * the adapter built on it shows the new rows.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.teacher.R;

import java.util.HashMap;

public class SduFragment extends SchoolAppListFragment {
	private HwkMgr hwkMgr;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	hwkMgr = this.cfg.getHwkMgr();
    	this.items = hwkMgr.getHomeworks();
    	int layoutList = R.layout.list_hwk;
        // With no homeworks, both the rows and the layout are replaced; the same four keys are
        // still bound, so dummy rows only show text under those keys.
        if (items.size()==0) {
        	this.items = ((SchoolAppAty)getActivity()).getDummyList();
        	layoutList = R.layout.list_dummy;
        }
        // Keys and view ids pair by index, e.g. each map's "subTitle" fills R.id.groupName and
        // "icon" fills R.id.ItemImage.
        listAdapter = new SimpleAdapter(this.getActivity(),
        	    this.items,
        	    layoutList,
        	    new String[] {"icon","ItemTitle", "ItemDate","subTitle"},
        	    new int[] {R.id.ItemImage,R.id.ItemTitle,R.id.ItemDate,R.id.groupName });
        setListAdapter(listAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	Bundle savedInstanceState) {
    	Log.i("schoolapp", "HwkFragment  onCreateView");
    	this.layoutId = R.layout.sdu_fragment;
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);
        // The position indexes items directly, so rows must appear in list order with nothing
        // placed before them.
        HashMap<String, String> map = items.get(position); 
        Log.i("schoolapp", "HwkFragment showDetail=" + map);

    	Intent intent = new Intent();
    	intent.putExtra("id", map.get("id"));
    	intent.setClass(getActivity(), HwkDetailAty.class);  
    	startActivity(intent); 
    }
    
    public void refreshList() {
    	// Refills the existing list instead of assigning a new one, because the adapter holds this
    	// reference; a fragment that started on dummy rows gets real homeworks here.
    	this.items.clear();
    	this.items.addAll(this.hwkMgr.getHomeworks());
    	this.listAdapter.notifyDataSetChanged();
    }
}
