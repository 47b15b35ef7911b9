/*
 * Shows the message groups as ActionBar tabs tied to a ViewPager, where each page is a list of one
 * group's messages built by MyPagerAdapter and cached by position. Selecting a tab moves the
 * pager, and swiping the pager selects the matching tab. populate() runs MsgRunnable on a new
 * thread, which asks the message manager for new messages and posts the count to msgHandler on the
 * UI thread. msgHandler rebuilds every page when that count is positive. A launch carrying a
 * "payload" extra opens MsgDetailAty for that id instead of fetching.
 */
package hk.dorlatra;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgAty extends ModuleAty implements ActionBar.TabListener, ViewPager.OnPageChangeListener,SwipeRefreshLayout.OnRefreshListener{
	
	private LayoutInflater myInflater;
	private ViewPager myPager;
	/**
	 * Built once with menus.size() pages, so the page count stays fixed even if a refresh changes
	 * the groups.
	 */
	private MyPagerAdapter adapter;
	private MsgFragment msgFragment;
    private ArrayList<HashMap<String, String>> menus;
    private SwipeRefreshLayout swipeLayout;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pager_activity);
		setTitle(getString(R.string.message));
		currentAty = "MsgAty";
		myInflater = getLayoutInflater();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Each map holds a group's "id" and "name"; its index is both the tab position and the
		// page position.
		menus = cfg.getGrpMgr().getMsgGroup();
		adapter = new MyPagerAdapter(this, menus.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setOnPageChangeListener(this);
		// Must run after menus is loaded, because a tab is created for each group in order.
		updateActionBar();
		
		// swipe down to refresh
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The activity handles the pull gesture itself; onRefresh waits briefly and then calls
		// populate().
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeLayout.setProgressBackgroundColor(android.R.color.holo_red_dark);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
		
		// opened from a push notification: go straight to the message detail
		if (getIntent().hasExtra("payload") ) {
			showProgressDialog();
			try {
				// The one-second pause runs on this thread before the detail screen starts; an
				// exception from the pause or from startActivity is only logged.
				Thread.sleep(1000);
				Intent intent = new Intent();
				intent.putExtra("id", getIntent().getStringExtra("payload"));
				intent.setClass(this, MsgDetailAty.class);
				startActivity(intent);
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp", e.getMessage()+ "  Exception found");
			}
			// Runs on both paths, so the dialog is closed even after an exception.
			closeProgressDialog();
		}
		else {
			// Only the normal launch fetches new messages; the payload launch skips the fetch.
			populate();
		}
	}
	
	/**
	 * 
	 *             Adapter for the ActionBar tab view
	 * 
	 */
	public class MyPagerAdapter extends PagerAdapter{
		
		/**
		 * Set once in the constructor and returned by getCount.
		 */
		int size;
		View layout;
		/**
		 * Overwritten by every createList call; the adapter built in that call keeps its own
		 * reference to the list.
		 */
		ArrayList items;
		Activity aty;
		/**
		 * Page views keyed by their position as a string, such as "0" or "1", so a page that
		 * scrolls away can be added back without inflating it again.
		 */
		HashMap<String, View> mapView;
		
		public MyPagerAdapter(Activity activity, int count){
			aty = activity;
			size = count;
			mapView = new HashMap<String, View>();
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Clearing the cache and rebuilding a view for each group makes every page re-read its
			// messages from the manager.
			mapView.clear();
			for (int i=0; i < menus.size(); i++) {
				View v = createList(menus.get(i).get("id"));
				mapView.put(""+i, v);
			}
			super.notifyDataSetChanged();
		}

		public void removeView(String position) {
			mapView.remove(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager swap in the pages rebuilt by notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A page removed by destroyItem stays in mapView, so this branch re-adds the same View
			// object.
			if (mapView.containsKey(""+position)) {
				Log.i(this.toString(),"instantiateItem from cache");
				((ViewPager) container).addView(mapView.get(""+position), 0);
				return mapView.get(""+position);
			} else {
				layout = createList(menus.get(position).get("id"));
				((ViewPager) container).addView(layout, 0);
				mapView.put(""+position, layout);
				return layout;
			}
		}
        
		/**
		 * Inflates a fresh list and fills it with the messages of the group whose id is menuId. An
		 * empty group gets the dummy list and no click or scroll handling, so its placeholder row
		 * does nothing when tapped.
		 */
		public View createList(String menuId){
			
			View listView = myInflater.inflate(R.layout.list_view, null);
			ListView lv = (ListView) listView.findViewById(R.id.list);
			
			items = cfg.getMsgMgr().getMessagesByGroup(menuId);
			int layoutList = R.layout.list_hwk;
			
			if (items.size() == 0) {
				items = getDummyList();
			}
			else {
				// only enable the swipe-to-refresh layout when scrolled to the list top
	            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
	                public void onScrollStateChanged(AbsListView view, int scrollState) {}
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// With firstVisibleItem 0 the pull gesture is on; at any other scroll
						// position it is off, so scrolling up inside the list does not trigger a
						// refresh.
						swipeLayout.setEnabled(firstVisibleItem == 0);
	                }
	            });
	            
				// Initialize listView Item
				lv.setTextFilterEnabled(true);
				lv.setOnItemClickListener(new ListView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Log.i(toString(), "instantiateItem click position="+position + " id="+id);
						// The row id from the adapter is used as the message key for the lookup.
						HashMap<String, String> map = cfg.getMsgMgr().getMessage(""+id);
						Intent intent = new Intent();
						int pushType = Integer.valueOf(map.get("pushType"));
						// pushType picks the screen. 2 opens the notice detail with the "refId"
						// value. 3 opens the homework screen and 4 the leave screen, both without
						// an id. 1 or any other value opens the message detail with the message's
						// own "id".
						switch (pushType) {
							case 2://notice
								intent.putExtra("id", map.get("refId"));
								intent.setClass(aty, NtcDetailAty.class);
								break;
							case 3://hwk
								intent.setClass(aty, HwkAty.class);
								break;
							case 4://lveRsn
								intent.setClass(aty, LveAty.class);
								break;
							case 1://message
							default:
								intent.putExtra("id", map.get("id"));
								intent.setClass(aty, MsgDetailAty.class);
								break;
						}
						startActivity(intent);
					}
				});
				
			}
			// The five keys line up by index with the five view ids; for example "ItemDate" fills
			// R.id.ItemDate and "groupName" fills R.id.groupName.
			SimpleAdapter listAdapter = new SchoolAppAdapter( aty, items, layoutList,
					// Map Variable -> ListItem
					new String[] { "icon", "ItemTitle", "ItemDate", "ItemHandinDate", "groupName" }, 
					new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.groupName });
			lv.setAdapter(listAdapter);
			return listView;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
 
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager restores no adapter state after a configuration
			// change.
			return null;
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.add, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean showAdd = false;
		switch (item.getItemId()) {
			case R.id.add:
				showAdd = true;
				Intent intent = new Intent();
				intent.setClass(this, AddMsgAty.class);
				// reqCodeAdd lets the result of the add screen be matched when it returns.
				startActivityForResult(intent, reqCodeAdd);
				break;
		}
		if (showAdd) {
			return true;
		}
	    // Only the add item is consumed here; every other item goes to the superclass.
	    return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	private void updateActionBar(){
		// Clearing first keeps repeated calls from adding a second set of tabs.
		actionBar.removeAllTabs();
		for (int i=0; i < menus.size(); i++) {
			HashMap<String, String> map = menus.get(i);
			ActionBar.Tab tab = actionBar.newTab()
					.setText(map.get("name"))
					.setTabListener(this)
					.setTag(map.get("id"));
			actionBar.addTab(tab);
		}
	}

	@Override
	public void onRefresh() {
		// The Handler is created on the UI thread, so populate() runs there after the 500 ms
		// delay.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				populate();
			}
		}, 500);
		
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		myPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}
	

	/**
	 * Created on the UI thread, so the page rebuild and the spinner change happen there even
	 * though the count comes from a background thread.
	 */
	Handler msgHandler = new  Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinner stops on every result; a count of 0 leaves the current pages as they
			// are.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if ( cnt > 0 ) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			// getNew() runs off the UI thread, and the count it returns decides whether the pages
			// are rebuilt.
			int cnt = cfg.getMsgMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}

	@Override
	public void populate() {
		// Without a network no thread starts, so the spinner is stopped here directly.
		if(!cfg.isNetworkAvailable()){
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
			swipeLayout.setRefreshing(false);
		}
		else {
			// Each call starts a new thread, so two quick refreshes can run two fetches.
			Thread popThread = new Thread(new MsgRunnable());
	        popThread.start();
		}
	}

	@Override
	public void setSwipeLayoutEnabled(boolean stat) {
		swipeLayout.setEnabled(stat);
	}
}
