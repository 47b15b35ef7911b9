/*
 * Builds the home screen grid of module shortcuts and starts the matching activity when a cell is
 * tapped. The grid shows the modules the school manager reports, in that order, followed by fixed
 * schedule and calendar entries. Each cell is a map: its module key drives navigation, and its
 * icon and title keys feed the adapter. One items list backs both the adapter and goNext, so a
 * grid position and a list index always agree.
 */
package hk.dorlatra;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends Fragment {
    static final String ARG_POSITION = "position";
    Config cfg;
    private View rootView;
    private GridView gv;
    private ArrayList items;
    private SimpleAdapter itemAdapter;
    /**
     * Restored from saved state when the view is recreated and written back on save; it stays -1
     * when nothing was saved.
     */
    int mCurrentPosition = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		cfg=Config.getConfig();
		if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
        }		
	    rootView = inflater.inflate(R.layout.fragment_main, container, false);
	    addItems();
	    gv= (GridView) rootView.findViewById(R.id.grid_home);
	    // The adapter binds each map's homeIcon drawable id and homeIconTitle text to the cell's
	    // views.
	    itemAdapter=new SimpleAdapter(getActivity(),items,R.layout.grid_home,
	    		new String[] {"homeIcon", "homeIconTitle"},
	    		new int[] {R.id.homeIcon, R.id.homeIconTitle});
	    gv.setAdapter(itemAdapter);
	    gv.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						goNext(position);
					}
				});
	    
	    // Keeps this fragment instance across configuration changes, but the view and items are
	    // still rebuilt in onCreateView.
	    setRetainInstance(true);
	    return rootView;
	}
	
	private void addItems(){
		items=new ArrayList();
		// Catalog of the five modules a school can enable, keyed by name; only names listed by the
		// school manager are copied into items.
		HashMap allModules = new HashMap();
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("module", "message");
	    map.put("homeIcon", R.drawable.ksirc);
	    map.put("homeIconTitle", getString(R.string.message));		    	
	    allModules.put("message", map);
	    
	    map=new HashMap<String, Object>();
	    map.put("module", "notice");
	    map.put("homeIcon", R.drawable.knotes);
	    map.put("homeIconTitle", getString(R.string.notice));
	    allModules.put("notice", map);
	    
	    map=new HashMap<String, Object>();
	    map.put("module", "homework");
	    map.put("homeIcon", R.drawable.kbruch);
	    map.put("homeIconTitle", getString(R.string.homework));
	    allModules.put("homework", map);
	    
	    map=new HashMap<String, Object>();
	    map.put("module", "leave");
	    map.put("homeIcon", R.drawable.leave);
	    map.put("homeIconTitle", getString(R.string.leave));
	    allModules.put("leave", map);
	    
	    map=new HashMap<String, Object>();
	    map.put("module", "attendance");
	    map.put("homeIcon", R.drawable.attendance);
	    map.put("homeIconTitle", getString(R.string.attendance));
	    allModules.put("attendance", map);
	    
	    ArrayList modules=cfg.getSchoolMgr().getModules();
	    Log.i(toString(),"modules="+modules);
	    
	    // Order follows getModules and unknown names are skipped: for ["notice", "foo", "message"]
	    // the grid is notice, message, schedule, calendar.
	    for(int i=0;i<modules.size();i++){
	    	if(allModules.containsKey(modules.get(i))){
	    		items.add(allModules.get(modules.get(i)));
	    		Log.i(toString(),"items.add "+modules.get(i));
	    	}
	    }
	    Log.i(toString(),"after items= "+items);
	    
	    // Schedule and calendar are always appended after the school modules, whatever the
	    // school's list holds.
	    map=new HashMap<String, Object>();
	    map.put("module", "schedule");
	    map.put("homeIcon", R.drawable.calendar);
	    map.put("homeIconTitle", getString(R.string.schedule));
	    items.add(map);
	    
	    map=new HashMap<String, Object>();
	    map.put("module", "calendar");
	    map.put("homeIcon", R.drawable.accessories_date);
	    map.put("homeIconTitle", getString(R.string.calendar));
	    items.add(map);
	    
	}
	
	public void goNext(int position) {
		Intent intent = new Intent();
		// The maps also hold Integer icon ids, but only the String module value is read here.
		HashMap<String,String> map=(HashMap<String,String>)items.get(position);
		Log.i(toString(),"goNext m="+map.get("module"));
		String m=map.get("module");
		if(m.equals("message")){
			intent.setClass(getActivity(), MsgAty.class);
		} else if(m.equals("notice")){
			intent.setClass(getActivity(), NtcAty.class);
		} else if(m.equals("homework")){
			// Homework opens the web view instead of the native list when the customHomeworkSchool
			// property equals the current school id.
			if(cfg.getProperty("customHomeworkSchool").equals(cfg.getSchoolMgr().getSchoolId())){
				Log.i(toString(),"going to show custom Homework, School ="+cfg.getSchoolMgr().getSchoolId());
				intent.setClass(getActivity(), WebviewActivity.class);
			} else {
				intent.setClass(getActivity(), HwkAty.class);
			}
		} else if(m.equals("attendance")){
			intent.setClass(getActivity(), AttAty.class);
		} else if(m.equals("leave")){
			intent.setClass(getActivity(), LveAty.class);
		} else if(m.equals("schedule")){
			intent.setClass(getActivity(), SduAty.class);
		} else if(m.equals("calendar")){
			intent.setClass(getActivity(), CalAty.class);
		} else {
			// Unknown module names show a toast and return without starting anything.
			Toast.makeText(getActivity(), "coming soon ...", Toast.LENGTH_SHORT).show();
			return;
		}
        startActivity(intent);
	}
	
	@Override
    public void onStart() {
        super.onStart();

        getArguments();
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }
}
