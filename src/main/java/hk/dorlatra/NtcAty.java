/*
 * Shows the notices one group at a time in a swipeable pager, with an action-bar tab for each
 * group. Tabs and pages share positions: selecting a tab moves the pager, and swiping the pager
 * selects the tab. A pull-to-refresh or initial load asks the notice manager for new notices on a
 * background thread. A main-thread handler then stops the spinner and, when anything arrived,
 * rebuilds every page. If the launching intent carries a "payload", the matching notice's detail
 * screen opens instead of loading the list.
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

@SuppressWarnings("rawtypes")
public class NtcAty extends ModuleAty implements ActionBar.TabListener,
		ViewPager.OnPageChangeListener, SwipeRefreshLayout.OnRefreshListener {
	private LayoutInflater myInflater;
	private ViewPager myPager;
	private MyPagerAdapter adapter;
	private NtcFragment ntcFragment;
	private SwipeRefreshLayout swipeLayout;

	/**
	 * Group list from the group manager; each map supplies "name" for the tab text and "id" for
	 * the tab tag and the notice query, and entry i drives both tab i and page i.
	 */
	private ArrayList<HashMap<String, String>> menus;

	/**
	 * Created on the main thread, so it receives on that thread the results that MsgRunnable posts
	 * from its worker thread, where views may be touched.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The spinner is stopped whatever the count, so a refresh that finds nothing still
			// ends.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			// Only a positive count rebuilds the pages; zero or a negative value leaves the
			// current views in place.
			if (cnt > 0)
				adapter.notifyDataSetChanged();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_activity);
		setTitle(getString(R.string.notice));
		currentAty = "NtcAty";

		myInflater = getLayoutInflater();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Loaded before the adapter is built, because its size fixes the page count for the
		// activity's lifetime.
		menus = cfg.getGrpMgr().getNtcGroup();

		adapter = new MyPagerAdapter(this, menus.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setOnPageChangeListener(this);
		// Runs after the pager is set up, because adding tabs can fire onTabSelected, which calls
		// setCurrentItem on myPager.
		updateActionBar();

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setSize(SwipeRefreshLayout.LARGE);
		swipeLayout
				.setProgressBackgroundColor(android.R.color.holo_red_dark);

		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// A "payload" extra holds a notice id, and on this path populate is not called.
		if (getIntent().hasExtra("payload")) {
			showProgressDialog();
			try {
				// Pauses this thread for one second while the progress dialog is shown, then
				// passes the payload on as the detail screen's "id" extra.
				Thread.sleep(1000);
				Intent intent = new Intent();
				intent.putExtra("id", getIntent().getStringExtra("payload"));
				intent.setClass(NtcAty.this, NtcDetailAty.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp", e.getMessage() + "  Exception found");
			}
			closeProgressDialog();
		} else
			populate();

	}

	@Override
	public void onRefresh() {
		// The new Handler is bound to the calling thread, so populate runs there half a second
		// after the pull.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				populate();
			}
		}, 500);
	}

	@Override
	public void setSwipeLayoutEnabled(boolean stat) {
		swipeLayout.setEnabled(stat);
	}

	@Override
	public void populate() {
		// With no network no worker is started and no message will arrive, so the spinner is
		// stopped here.
		if (!cfg.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork),
					Toast.LENGTH_LONG).show();
			swipeLayout.setRefreshing(false);
		} else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
			intent.setClass(NtcAty.this, AddNtcAty.class);
			startActivityForResult(intent, reqCodeAdd);
			break;
		}
		// Returns true when the add item was handled; any other item falls through to the base
		// class.
		return showAdd ? showAdd : super.onOptionsItemSelected(item);
	}

	private void updateActionBar() {
		// Clearing first lets this be called again without duplicating tabs.
		actionBar.removeAllTabs();
		for (int i = 0; i < menus.size(); i++) {
			HashMap<String, String> map = menus.get(i);
			ActionBar.Tab tab = actionBar.newTab().setText(map.get("name"))
					.setTabListener(this).setTag(map.get("id"));
			actionBar.addTab(tab);
		}
	}

	/**
	 * Pager adapter that builds one list page per group and caches the built views by position.
	 */
	@SuppressWarnings("unchecked")
	public class MyPagerAdapter extends PagerAdapter {

		Activity aty;
		int size;
		/**
		 * Cache of built pages keyed by the position as a string, e.g. "0" for the first group.
		 */
		HashMap<String, View> mapView;
		View layout;

		public MyPagerAdapter(Activity aty, int size) {
			this.aty = aty;
			this.size = size;
			mapView = new HashMap<String, View>();
		}

		public void removeView(String position) {
			Log.i(this.toString(), "mapView removeView position=" + position);
			mapView.remove(position);
		}

		/**
		 * Clearing the cache together with POSITION_NONE below makes every page rebuild from fresh
		 * notice data.
		 */
		@Override
		public void notifyDataSetChanged() {
			// The cached pages hold the old lists, so they are built again.
			mapView.clear();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// Every page reports itself as gone, so notifyDataSetChanged destroys all pages and
			// instantiates them again.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A cached view is re-added to the pager as is, without querying notices again.
			if (mapView.containsKey("" + position)) {
				Log.i(this.toString(), "instantiateItem from cache");
				((ViewPager) container).addView(
						mapView.get("" + position), 0);
				return mapView.get("" + position);
			} else {
				HashMap<String, String> map = menus.get(position);

				layout = myInflater.inflate(R.layout.list_view, null);
				ListView lv = (ListView) layout.findViewById(R.id.list);

				ArrayList items = cfg.getNtcMgr().getNoticesByGroup(
						map.get("id"));
				int layoutList = R.layout.list_hwk;
				if (items.size() == 0) {
					// With no notices a placeholder list is shown, and no scroll or click listener
					// is attached, so the placeholder rows do nothing when tapped.
					items = getDummyList();
				} else {
					
					lv.setOnScrollListener(new AbsListView.OnScrollListener() {
	
						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
	
						}
	
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
							// pull-to-refresh only when the list is scrolled to the top
							swipeLayout.setEnabled(firstVisibleItem == 0);
						}
					});
	
					lv.setTextFilterEnabled(true);
	
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
	
							Intent intent = new Intent();
							// Passes the row id reported by the list adapter, converted to a
							// string, as the notice id.
							intent.putExtra("id", "" + id);
							intent.setClass(aty, NtcDetailAty.class);
							startActivity(intent);
						}
					});

				}

				// The keys and view ids pair up in order, e.g. each row's "ItemTitle" value goes
				// into R.id.ItemTitle.
				SimpleAdapter listAdapter = new SchoolAppAdapter(aty, items,
						layoutList, new String[] { "icon", "ItemTitle",
								"ItemDate", "ItemHandinDate", "groupName",
								"attachmentIcon" }, new int[] {
								R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate,
								R.id.handinDate, R.id.groupName,
								R.id.attachmentIcon });

				lv.setAdapter(listAdapter);

				((ViewPager) container).addView(layout, 0);

				// Cached so that a later instantiateItem for this position reuses the same view.
				mapView.put("" + position, layout);
				return layout;
			}
		}

		/**
		 * The view leaves the pager but stays in mapView, which is what makes the cache hit above
		 * possible.
		 */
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
			// No adapter state is saved, so pages are rebuilt after recreation.
			return null;
		}
	}

	/**
	 * Fetches new notices off the main thread and posts the count under "cnt" to msgHandler.
	 */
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

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// Tab positions equal page positions because both come from the same order in menus.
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
		// Keeps the selected tab in step when the user swipes pages.
		actionBar.setSelectedNavigationItem(position);
	}
}
