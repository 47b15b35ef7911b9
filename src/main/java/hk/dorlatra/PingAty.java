/*
 * Shows pings in a swipeable pager with one list page per group, kept in step with action-bar
 * tabs. Each page is built from local ping data for its group. A swipe-down refresh, and any
 * resume of a page not flagged "1", fetch new pings on a background thread. The fetched count is
 * posted to a main-thread handler, which rebuilds the pages when it is above zero. currentPage is
 * shared by tab selection, the pending-flag lookups and item-click routing. Tapping a row opens a
 * detail or list screen chosen by the row's pushType.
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

public class PingAty extends ModuleAty implements
		ActionBar.TabListener,ViewPager.OnPageChangeListener,SwipeRefreshLayout.OnRefreshListener {
	private ViewPager                      myPager;
	private MyPagerAdapter                 adapter;
	/**
	 * Changed only in onTabSelected. Swiping reaches it through onPageSelected, which selects the
	 * matching tab and so triggers onTabSelected.
	 */
	private int                            currentPage=0;
	/**
	 * Tab and page positions follow this list's order, not its "id" values.
	 */
	private ArrayList<HashMap<String, String>> menus;
	private LayoutInflater                 myInflater;  
	private SwipeRefreshLayout             swipeLayout;
	private PingFragment                   pingFragment;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) { 	
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pager_activity);	   
	    setTitle(getString(R.string.ping));
	    currentAty="PingAty";
	    
	    myInflater=getLayoutInflater();
	    
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    this.menus=this.getMenus();
	    adapter=new MyPagerAdapter(this,menus.size());
        myPager=(ViewPager)this.findViewById(R.id.vPager); 
        myPager.setAdapter(adapter);  
        myPager.setOnPageChangeListener(this);
        updateActionBar(); 
        swipeLayout=(SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeLayout.setProgressBackgroundColor(android.R.color.holo_red_dark);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light); 

        // Opened from a push notification: go straight to the ping detail
        if (getIntent().hasExtra("payload")){
      	   showProgressDialog();
      	   try {
      		Thread.sleep(1000);
      	       Intent intent=new Intent();
      		   intent.putExtra("id",getIntent().getStringExtra("payload"));
      		   intent.setClass(PingAty.this, PingDetailAty.class);
      		   startActivity(intent); 
      	   } catch (Exception e) {
	             e.printStackTrace();
	             Log.i("schoolapp",e.getMessage()+"  Exception found");
	       } 
		   closeProgressDialog();
         }
	}


	@Override
	protected void onResume(){
	  super.onResume();

      // A page flagged "1" is only redrawn from local data. Any other value, including "0" set
      // when a page is built, triggers a network fetch.
      if (cfg.getPendingPingView("PingList_"+this.currentPage).equals("1")){
    	  adapter.notifyDataSetChanged();
      }else{
    	  populate();
      }
	}
	
	@Override
	public void onRefresh() {
		// Whichever branch runs, the spinner must be stopped, either here or later by msgHandler
		// or populate's no-network branch.
		if (cfg.getPendingPingView("PingList_"+this.currentPage).equals("1")){
	    	  adapter.notifyDataSetChanged();
	    	  swipeLayout.setRefreshing(false);
	    }else{
		     // Waits 500 ms before fetching, so the refresh spinner stays visible until msgHandler
		     // clears it.
		     new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                populate();
		           }
		    }, 500); 
	    }
	}

	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs on the UI
	 * thread. This is what lets MsgRunnable's result touch views safely.
	 */
	Handler msgHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {   	
	    	swipeLayout.setRefreshing(false); 
            int cnt = msg.getData().getInt("cnt"); 
        	// A count of zero only stops the spinner and leaves the pages as they are.
        	if (cnt>0){ 
	        	cfg.setAllPendingPingViews();
	        	adapter.notifyDataSetChanged();
        	}
	    }
	};

	@Override
	public void populate(){
		Log.i("schoolapp","PingAty populate");
		// Without a network no fetch thread starts, so the spinner is cleared here instead of by
		// msgHandler.
		if (!cfg.isNetworkAvailable()){
			Toast.makeText(this,getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
			swipeLayout.setRefreshing(false);
		}else{	 
		    // The fetch runs off the main thread, and its result comes back only through
		    // msgHandler.
		    Thread popThread = new Thread(new MsgRunnable());
		    popThread.start();
		}
	}
	
	  class MsgRunnable implements Runnable {
	        @Override
	        public void run() { 
	        	Message msg = new Message();
	        	int cnt=cfg.getPingMgr().getNew();	        	
	        	Bundle data = new Bundle(); 
                data.putInt("cnt", cnt); 
                msg.setData(data); 
                msgHandler.sendMessage(msg); 
	        }
	  }
	
	/**
	 * The "id" values are group keys passed to getPingByGroup. The fourth entry has id "4" and the
	 * fifth id "3", so position 3 is the sent group.
	 */
	public ArrayList<HashMap<String,String>> getMenus(){
		ArrayList<HashMap<String,String>> ret=new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map;
		 
		map=new HashMap<String,String>(); 
		map.put("id","0");
		map.put("name",cfg.getStr(R.string.all));
		ret.add(map);
		
		map=new HashMap<String,String>(); 
		map.put("id", "1");
		map.put("name", cfg.getStr(R.string.notSigned));
		ret.add(map);
		
		map=new HashMap<String,String>(); 
		map.put("id", "2");
		map.put("name", cfg.getStr(R.string.signed));
		ret.add(map);
		
		map=new HashMap<String,String>(); 
		map.put("id", "4");
		map.put("name", cfg.getStr(R.string.sent));
		ret.add(map);
		
		map=new HashMap<String,String>(); 
		map.put("id", "3");
		map.put("name", cfg.getStr(R.string.systemMsg));
		ret.add(map);
 		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add, menu);
        return super.onCreateOptionsMenu(menu);       
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret=false;
		Intent intent;
		// Only R.id.add is handled here. AddPingAty's result comes back under reqCodeAdd, and
		// other items fall through to the superclass.
		switch (item.getItemId()) {
			case R.id.add:
				ret=true;
				intent=new Intent();
	                intent.setClass(this, AddPingAty.class);
                // The add request code identifies the result coming back from AddPingAty.
                startActivityForResult(intent, reqCodeAdd);
				break;
		}
	 
		return (!ret)?super.onOptionsItemSelected(item):true;
	}
	
	@Override
	public void setSwipeLayoutEnabled(boolean stat){
		// Lets other code switch pull-to-refresh on or off, for example while a list is not
		// scrolled to its top.
		this.swipeLayout.setEnabled(stat);
	}
	
	
	private void updateActionBar() {  
 	    Log.i(this.toString(),"updateActionBar");
 	    // Clearing first keeps repeated calls from adding duplicate tabs. Each new tab carries its
 	    // group id as its tag, and this activity as its listener.
 	    actionBar.removeAllTabs(); 
		for(int i=0; i < this.menus.size(); i++){	
			HashMap<String,String> map=menus.get(i);
			ActionBar.Tab tab=actionBar.newTab()
					.setText(map.get("name"))
					.setTabListener(this)
					.setTag(map.get("id"));
			actionBar.addTab(tab);
		 }
	}
	
	public class MyPagerAdapter extends PagerAdapter {
        int        size;
        /**
         * Page views keyed by the position as a string ("0" to "4"). Entries are added on
         * instantiate and dropped only by removeView.
         */
        HashMap<String,View> mapView;
        View       layout;
        Activity   aty;

        public MyPagerAdapter(Activity _aty,int _size) {
            aty = _aty;
            size = _size;
            mapView = new HashMap<String,View>();
        }
        
        public void removeView(int position){
        	Log.i(this.toString(),"mapView removeView position="+position);
        	this.mapView.remove(""+position);
        }

        @Override
        public void notifyDataSetChanged() {
        	Log.i(this.toString(),"adapter notifyDataSetChanged");
            super.notifyDataSetChanged();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            // Fixed at construction from the size of menus, which is five.
            return size;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and re-instantiate every page on
            // notifyDataSetChanged. That is how each redraw reloads the lists from getPingByGroup.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position) { 
        	HashMap<String,String> menu=menus.get(position);
        	// Inflated without a parent. It is attached to the pager below, at index 0.
        	layout=myInflater.inflate(R.layout.list_view, null);
        	ListView lv=(ListView)layout.findViewById(R.id.list);
        	 
        	ArrayList<HashMap<String, String>> items=cfg.getPingMgr().getPingByGroup(menu.get("id"));
			int layoutList=R.layout.list_hwk;
			
            // An empty group shows placeholder rows with no scroll or click listener attached. The
            // refresh enablement is then left unchanged by scrolling.
            if (items.size()==0){	    			
				items=getDummyList();
            }else{
            	lv.setOnScrollListener(new AbsListView.OnScrollListener(){

        			@Override
        			public void onScrollStateChanged(AbsListView view, int scrollState) {
        			}

        			@Override
        			public void onScroll(AbsListView lw, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        				// Pull-to-refresh only when the list is scrolled to the top
        				swipeLayout.setEnabled(firstVisibleItem==0);
        			}	        		
        		});
        	    
				lv.setTextFilterEnabled(true);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){	
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					   // Both the tag and the check below use currentPage, not the clicked page.
					   // The list row id is used as the lookup key.
					   Log.i(toString(),"onItemClick position="+currentPage);
					   Intent intent=new Intent();
					   HashMap<String,String> map;
					   // Position 3 is the sent group (id "4"), so its rows are looked up as sent
					   // pings.
					   if (PingAty.this.currentPage==3){
					       map=cfg.getPingMgr().getSentPing(""+id);
					   }else{
					       map=cfg.getPingMgr().getMessage(""+id); 
					   }
					   // A missing or non-numeric pushType makes Integer.valueOf throw, and the
					   // tap then opens nothing.
					   int pushType=Integer.valueOf(map.get("pushType"));				   
					   // Type 0 opens the received or sent ping detail by "id". Types 1 and 2 pass
					   // "refId" to the message or notice detail. Types 3 and 4 open list screens
					   // with no id, and any other value falls back to ping detail.
					   switch(pushType){
					    case 0:					    	
					    	if (PingAty.this.currentPage==3){
					    		intent.putExtra("id",map.get("id"));
								intent.setClass(aty, SentPingDetailAty.class);
					    	}else{
					    		intent.putExtra("id",map.get("id"));
								intent.setClass(aty,PingDetailAty.class);
					    	}
					    	break;
					    case 1:
					    	intent.putExtra("id",map.get("refId"));
							intent.setClass(aty,MsgDetailAty.class);
							break;
					    case 2:
					    	intent.putExtra("id",map.get("refId"));
							intent.setClass(aty,NtcDetailAty.class);
							break;
					    case 3:
					    	intent.setClass(aty,HwkAty.class);
					    	break;
					    case 4:
					    	intent.setClass(aty, LveAty.class);
					    	break;
					   	default:
							intent.putExtra("id",map.get("id"));
							intent.setClass(aty,PingDetailAty.class);
							break;
					   }
					   
    				   PingAty.this.startActivity(intent);
				}});
            }
        	
        	// The from-keys and view ids pair up by index, for example "sender" goes into
        	// R.id.handinDate.
        	SimpleAdapter listAdapter = new SchoolAppAdapter(aty,
			    items,
   			    layoutList,
   			    new String[] {"icon","ItemTitle","ItemDate","sender","attachmentIcon","dot"},
   			    new int[] {R.id.ItemImage,R.id.ItemTitle,R.id.ItemDate,R.id.handinDate,R.id.attachmentIcon,R.id.dot });
            lv.setAdapter(listAdapter); 
        	
	        ((ViewPager) container).addView(layout, 0);
	        mapView.put(""+position, layout);
	        // Marks this page as freshly built from local data, so the next onResume or onRefresh
	        // for it will fetch from the network.
	        cfg.setPendingPingView("PingList_"+position,"0");
	        return layout;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returning null leaves the pager no adapter state to restore.
            return null;
        }  
    }    
	 	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		this.currentPage=tab.getPosition();
		// Tab to page. The reverse direction runs through onPageSelected.
		myPager.setCurrentItem(tab.getPosition());
	}

	@Override 
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Page to tab. This also updates currentPage through onTabSelected.
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
