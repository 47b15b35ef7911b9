/*
 * Homework screen with one swipeable page per tab: homework groups come first, then subjects, and
 * each page lists that group's or subject's homework. Tabs and pager stay in step through the tab
 * and page listeners. Each tab's tag and content description tell the page builder which id and
 * which lookup to use. Pull-to-refresh fetches new homework on a background thread, and a handler
 * on the UI thread rebuilds all pages when anything new arrived; built pages are cached by
 * position until then.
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
import android.view.MenuInflater;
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

public class HwkAty extends ModuleAty implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {
	private ViewPager myPager;
	private MyPagerAdapter adapter;
	private LayoutInflater myInflater;
	private ArrayList<HashMap<String,String>> subjects;
	private ArrayList<HashMap<String,String>> menus;
	private SwipeRefreshLayout swipeLayout;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_activity);
		setTitle(getString(R.string.homework));
		
		// Identify the current activity
		currentAty="HwkAty";
		
		myInflater = getLayoutInflater();
		
		// Specify that tabs should be displayed in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		subjects=cfg.getHwkMgr().getSubjects();
		
		menus=cfg.getGrpMgr().getHwkGroup();
		// Subjects are appended after the groups: with 2 groups and 3 subjects, positions 0-1 are
		// groups and 2-4 are subjects.
		menus.addAll(subjects);
		
		// The page count is fixed here from menus and is not recomputed on refresh.
		adapter=new MyPagerAdapter(this,menus.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setOnPageChangeListener(this);
		
		// Tabs are built in menus order to match the page positions, because instantiateItem looks
		// up each page's tab by its position.
		updateActionBar();
		
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeLayout.setProgressBackgroundColor(android.R.color.holo_red_dark);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);	
	}

	@Override
	public void onRefresh() {
		// Waits 500 ms on the UI thread before starting the fetch.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				populate();
			}
		}, 500);
	}
	
	@Override
	public void setSwipeLayoutEnabled(boolean enable){
		swipeLayout.setEnabled(enable);
	}
	
	@Override	
	protected void populate() {
		if (!cfg.isNetworkAvailable()) {
			Toast toast = Toast.makeText(this, getString(R.string.noNetwork),
					Toast.LENGTH_LONG);
			toast.show();
			// Without a network the spinner is stopped here, because no handler message will
			// arrive to stop it.
			swipeLayout.setRefreshing(false);
		} else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}
	
	/**
	 * Runs the homework download off the UI thread and passes the count of new items to msgHandler
	 * in a Bundle.
	 */
	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			int cnt=cfg.getHwkMgr().getNew();
			Bundle bundle=new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the thread that created the activity, so it may touch views; the spinner always
	 * stops, but pages are rebuilt only when at least one new homework came in.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			swipeLayout.setRefreshing(false);
			int cnt=msg.getData().getInt("cnt");
			if(cnt>0){
				adapter.notifyDataSetChanged();
			}
			
		}
	};	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.add:
			returnValue = true;
			intent=new Intent();
			intent.setClass(this, AddHwkAty.class);
			// Started for a result with the add request code.
			startActivityForResult(intent, reqCodeAdd);
			break;
		}
		
		// Returns true when the add item was handled; otherwise the superclass handles the item.
		return returnValue ? returnValue : super.onOptionsItemSelected(item);
	}	
	
	private void updateActionBar() {
		actionBar.removeAllTabs();
		for (int i=0;i<menus.size();i++){
			HashMap<String,String> map = menus.get(i);
			String tabType="bySubject";
			// Entries with a code key are subjects and the others are groups; the content
			// description carries this type and the tag carries the id for instantiateItem.
			if(!map.containsKey("code")) tabType="byGroup";
			int tabIcon=R.drawable.ic_menu_cc_am;
			if(map.containsKey("code")) tabIcon=R.drawable.ic_menu_archive;
			ActionBar.Tab tab = actionBar.newTab().setText(map.get("name"))
					.setTabListener(this)
					.setTag(map.get("id"))
					.setContentDescription(tabType);
			tab.setIcon(tabIcon);
			actionBar.addTab(tab);
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Selecting a tab moves the pager, and onPageSelected moves the tab, so both stay on the
		// same position.
		myPager.setCurrentItem(tab.getPosition());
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

	public class MyPagerAdapter extends PagerAdapter {
		int size;
		/**
		 * Built page views, keyed by position as a decimal string such as "2".
		 */
		HashMap <String,View> mapView;
		View layout;
		Activity aty;

		public MyPagerAdapter(Activity activity,int vSize) {
			aty=activity;
			size=vSize;
			mapView=new HashMap<String,View>();
		}
		
		/**
		 * Drops one cached page so it is rebuilt the next time it is instantiated.
		 */
		public void removeView(String position){
			Log.i(toString(),"mapView removeView position="+position);
			mapView.remove(position);
		}

		@Override
		public void notifyDataSetChanged() {
			// The cached pages hold the old lists, so they are built again.
			mapView.clear();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all of
			// them.
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			return size;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View view, final int position) {
			// Reuse a page that was already built for this position
			if(mapView.containsKey(""+position)){
				((ViewPager) view).addView(mapView.get(""+position), 0);
				// Returns the cached view that destroyItem detached, now attached to the pager
				// again, instead of inflating a new one.
				return mapView.get(""+position);
			}
			Log.i(toString(),"instantiateItem position="+position+" tag="+actionBar.getSelectedTab().getTag());
			layout = myInflater.inflate(R.layout.list_view, null);
			ListView lv=(ListView)layout.findViewById(R.id.list);
			ArrayList hwks;
			ActionBar.Tab t=actionBar.getTabAt(position);
			int layoutList;
			if(t.getContentDescription().equals("byGroup")){
				// The tag is the id string set in updateActionBar, parsed back to an int for the
				// lookup.
				int id = Integer.parseInt(t.getTag().toString());
				hwks = cfg.getHwkMgr().getHomeworksByGroup(id);
			} else {
				int id = Integer.parseInt(t.getTag().toString());
				hwks = cfg.getHwkMgr().getHomeworksBySubject(id);
			}
			
			layoutList=R.layout.list_hwk;
			if (hwks.size() == 0) {
				// An empty result shows a dummy list with no click or scroll listeners attached.
				hwks = getDummyList();
			} else {
				Log.i(toString(),"homeworks="+hwks);
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					  @Override
					  public void onScrollStateChanged(AbsListView view, int scrollState) {
						 
					  }
					 
					  @Override
					  public void onScroll(AbsListView view, int firstVisibleItem, 
					    int visibleItemCount, int totalItemCount) {
					   // Pull-to-refresh is enabled only while the first row is visible, so
					   // scrolling up through the list does not trigger a refresh.
					   swipeLayout.setEnabled(firstVisibleItem == 0);
					  }
				});
				lv.setTextFilterEnabled(true);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						// The adapter's row id is passed to HwkDetailAty as a string extra.
						intent.putExtra("id", ""+id);
						intent.setClass(aty, HwkDetailAty.class);
						startActivity(intent);
					}
				});		
			}
			SimpleAdapter listAdapter = new SchoolAppAdapter(aty,
					hwks, layoutList, new String[] {
							"icon", "bgColor","code","ItemTitle", "ItemDate","ItemHandinDate","groupName", "attachmentIcon" },
					new int[] {R.id.ItemImage,R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate,R.id.handinDate, R.id.groupName,R.id.attachmentIcon});
	
				lv.setAdapter(listAdapter);
				((ViewPager) view).addView(layout, 0);
				// Cached so that later visits reuse this view until notifyDataSetChanged clears
				// the map.
				mapView.put(""+position,layout);
				return layout;
		}

		/**
		 * Only detaches the view; its cache entry stays so the view can be reused.
		 */
		@Override
		public void destroyItem(View view, int position, Object obj) {
			((ViewPager) view).removeView((View) obj);
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no pager state.
			return null;
		}
	}		
}
