/*
 * Shows one month as action bar tabs, one per day, paired with a ViewPager holding one page per
 * day. Each page lists three things for that day: homework by date, homework by hand-in date and
 * notices, taken from HwkMgr and NtcMgr. Tapping a real row opens a detail activity. Tab selection
 * and page selection keep each other in step through onTabSelected and onPageSelected. The date
 * picker writes currentYear, currentMonth, currentDay and calToday, then calls changeDate to
 * rebuild all tabs and a new adapter for that month. On create, populate starts a worker that asks
 * both managers for new items and toasts the homework count.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.classes.Util;
import hk.dorlatra.teacher.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class SduAty extends ModuleAty implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private SimpleAdapter listAdapter;
	private ViewPagerAdapter adapter;
	private LayoutInflater myInflater;

	private ViewPager myPager;

	private String passwd;
	/**
	 * Holds the selected date; changeDate reads the month length and title from it, and the date
	 * picker writes into it.
	 */
	private Calendar calToday;
	private SimpleDateFormat sdf;
	private String currentDate;

	private HwkMgr hwkMgr;
	private NtcMgr ntcMgr;
	private AlertDialog.Builder alert;
	private AlertDialog dlg;

	private ArrayList<ActionBar.Tab> mTabs;

	/**
	 * currentMonth is zero-based like Calendar.MONTH, which DatePickerDialog also uses, so the
	 * values pass between them unchanged.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private int tabIndex = 0;
	/**
	 * Set by changeDate; it is both the number of tabs and the adapter's page count.
	 */
	private int daysInMonth = 0;

	final int actionbarItemDatePicker = 30;
	final int reqCodeDatePicker = 31;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	static final int STARTDATE_DIALOG_ID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdu_activity);
		currentAty = "SduAty";
		myInflater = getLayoutInflater();

		// Tab navigation mode is needed for the tabs that changeDate adds to show.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		hwkMgr = cfg.getHwkMgr();
		ntcMgr = cfg.getNtcMgr();

		// 日期選單
		calToday = Calendar.getInstance();
		currentYear = calToday.get(Calendar.YEAR);
		currentMonth = calToday.get(Calendar.MONTH);
		currentDay = calToday.get(Calendar.DATE);

		// Tabs and pages are built first; populate then fetches new items on a separate thread.
		changeDate();
		populate();
	}

	private void changeDate() {

		// The real length of the selected month, e.g. 29 for February in a leap year, giving 29
		// tabs and 29 pages.
		daysInMonth = calToday.getActualMaximum(Calendar.DAY_OF_MONTH);

		Log.i(this.toString(), " daysInMonth=" + daysInMonth + //
				" y=" + calToday.get(Calendar.YEAR) + //
				" m=" + calToday.get(Calendar.MONTH) + //
				" d=" + calToday.get(Calendar.DAY_OF_MONTH));

		setTitle(getYearAndMonth(calToday));

		// Old tabs are removed before rebuilding, so changing month does not pile up tabs. mTabs
		// is replaced so index i - 1 always holds the tab for day i.
		actionBar.removeAllTabs();
		mTabs = new ArrayList<ActionBar.Tab>();

		for (int i = 1; i <= daysInMonth; i++) {
			// Text and tag are both the day number as a string; onTabSelected parses the tag back
			// into the day.
			ActionBar.Tab tab = actionBar.newTab().setText("" + i).setTabListener(this).setTag("" + i);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}

		// Tabs are zero-based, so day 15 is index 14. Adding the first tab can already fire
		// onTabSelected before myPager is assigned on the first run.
		actionBar.selectTab(mTabs.get(currentDay - 1));

		// A new adapter per change drops the cached page views of the previous month.
		adapter = new ViewPagerAdapter(this, daysInMonth);
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(currentDay - 1);
		myPager.setOnPageChangeListener(this);
	}

	@Override
	protected void populate() {
		Log.i("schoolapp", "SduAty populate");

		// The manager calls can be slow, so they run off the UI thread; the result comes back
		// through msgHandler.
		Thread popThread = new Thread(new MsgRunnable());
		popThread.start();
	}

	/** 訊息處 **/
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Only the homework count is reported; a count of 0 shows no toast. A count of 3 shows
			// "3" followed by the newHomeworks text.
			int cnt = b.getInt("cnt");
			if (cnt > 0)
				Toast.makeText(SduAty.this, cnt + getString(R.string.newHomeworks), Toast.LENGTH_LONG).show();
		}
	};

	class MsgRunnable implements Runnable {

		public void run() {
			Message msg = new Message();
			// The count returned by the notice manager's getNew is not used.
			int cnt = cfg.getHwkMgr().getNew();
			cfg.getNtcMgr().getNew();

			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}

	

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.date_pick, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;

		switch (item.getItemId()) {
		case R.id.datePick:

			bRet = true;
			// showDialog passes this id to onCreateDialog, and the activity keeps the dialog it
			// returns for later calls.
			showDialog(STARTDATE_DIALOG_ID);
			break;
		default:
			break;
		}

		// Returns true when the date item was handled; otherwise the superclass handler decides.
		return (bRet) ? bRet : super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case STARTDATE_DIALOG_ID:
			String s = "onCreateDialog year=" + currentYear + " monthOfYear=" + currentMonth + " dayOfMonth=" + currentDay;
			Log.i(this.toString(), s);

			return new DatePickerDialog(this, startDateSetListener, currentYear, currentMonth, currentDay);

		}
		// Ids other than STARTDATE_DIALOG_ID produce no dialog.
		return null;
	}

	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// monthOfYear arrives zero-based and is stored as is, matching Calendar.MONTH.
			currentYear = year;
			currentMonth = monthOfYear;
			currentDay = dayOfMonth;

			Log.i(toString(), "startDateSetListener year=" + currentYear + " monthOfYear=" + currentMonth + " currentDay=" + currentDay);

			calToday.set(Calendar.YEAR, currentYear);
			calToday.set(Calendar.MONTH, currentMonth);
			calToday.set(Calendar.DATE, currentDay);

			// The formatted date is only used for the log line below.
			String today = getYMD(calToday);
			Log.i(toString(), "startDateSetListener today=" + today);

			changeDate();

		}
	};

	private String getYearAndMonth(Calendar cal) {

		// Formats the year followed by the abbreviated month name for the activity title.
		sdf = new SimpleDateFormat("yyyy-MMM");
		return sdf.format(cal.getTime());
	}

	private String getYMD(Calendar cal) {

		// Pads month and day to two digits, e.g. month index 0 becomes "01". The result is the
		// date key passed to the manager lookups.
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(cal.getTime());
	}

	// when 頁面改變
	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {

		// Moving the pager selects the matching tab; that fires onTabSelected, which sets
		// currentDate.
		tabIndex = position;
		actionBar.selectTab(mTabs.get(position));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		// The tag is the day text, e.g. "15" becomes 15. currentDate combines it with currentYear
		// and currentMonth, not with calToday.
		String tag = tab.getTag().toString();
		currentDate = Util.formatDatestring(currentYear, currentMonth, Integer.valueOf(tag));
		// Tabs can be selected while changeDate is still building them, before the pager is set.
		if (myPager != null) {
			myPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	// ViewPagerAdapter Start

	public class ViewPagerAdapter extends PagerAdapter {

		/**
		 * layout and tvToday are reassigned each time a new page is inflated, so they only refer
		 * to the most recently built page.
		 */
		Activity aty;
		View layout;
		int size;
		TextView tvToday;
		Button click;

		// 建構式, 設置show幾頁
		public ViewPagerAdapter(SduAty _aty, int _size) {
			// Each adapter starts with an empty page cache; cached views live only as long as this
			// adapter.
			aty = _aty;
			size = _size;
			mapView = new HashMap<String, View>();
		}

		// 被recycleed時呼叫
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Drops a cached page so the next instantiateItem at that position inflates and reloads
		 * it.
		 */
		public void removeView(String position) {
			Log.i(this.toString(), "mapView removeView position=" + position);
			mapView.remove(position);
		}

		// 顯示幾頁
		public int getCount() {
			return size;
		}

		/**
		 * Cache of built pages keyed by position as a string, e.g. "0" for day 1.
		 */
		private HashMap<String, View> mapView;

		// 回傳物件
		public Object instantiateItem(View container, int position) {

			// homework
			Calendar cal = Calendar.getInstance();
			// Builds the page's own date: position 0 is day 1 of the current month and year.
			cal.set(Calendar.YEAR, currentYear);
			cal.set(Calendar.MONTH, currentMonth);
			cal.set(Calendar.DATE, position + 1);
			String today = getYMD(cal);

			// 可用的listView
			if (mapView.containsKey("" + position)) {
				((ViewPager) container).addView(mapView.get("" + position), 0);
				// A cached page is re-added as it is. destroyItem only detaches it from the pager,
				// so its lists keep their earlier data.
				return mapView.get("" + position);
			} else {
				// Inflated with no parent; it is attached to the pager further down.
				layout = myInflater.inflate(R.layout.sdu_fragment, null);

				// 上方今日欄位
				tvToday = (TextView) layout.findViewById(R.id.today);
				tvToday.setText(today + "   " + cfg.getStr(R.string.homework));

				// 作業領取欄位資料
				ListView lv = (ListView) layout.findViewById(R.id.listHomework);
				ArrayList homeworks;
				int layoutList = R.layout.list_hwk;
				// If there are no rows, the placeholder row is shown without a click listener, so
				// its id "0" never opens a detail screen.
				homeworks = hwkMgr.getHomeworksByDate(today);

				if (homeworks.size() == 0) {
					homeworks = getDummyList();
				} else {
					// 搜尋功能
					lv.setTextFilterEnabled(true);
					// 顯示點選後的資料
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							Log.i(this.toString(), " showDetail position=" + position + " id=" + id);
							Intent intent = new Intent();
							// The row id the list reports is passed as a string extra "id" for the
							// detail screen.
							intent.putExtra("id", "" + id);
							intent.setClass(aty, HwkDetailAty.class);
							SduAty.this.startActivity(intent);
						}
					});
				}

				// The key and view-id arrays pair by index, e.g. "icon" goes to R.id.ItemImage and
				// "ItemHandinDate" goes to R.id.handinDate.
				SimpleAdapter listAdapter = new SchoolAppAdapter(aty, homeworks, layoutList, //
						new String[] { "icon", "bgColor", "code", "ItemTitle", "ItemDate", "ItemHandinDate", "groupName", "attachmentIcon" }, //
						new int[] { R.id.ItemImage, R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.groupName,
								R.id.attachmentIcon });

				lv.setAdapter(listAdapter);
				// Sizes the list to all of its rows, since three lists share one page.
				Util.setListViewHeightBasedOnChildren(lv);

				// 作業繳交欄位資料
				ListView lv2 = (ListView) layout.findViewById(R.id.listHomeworkHandin);
				ArrayList homeworks2;
				int layoutList2 = R.layout.list_hwk;
				// Same layout and behaviour as the list above, but selected by the homework
				// hand-in date.
				homeworks2 = hwkMgr.getHomeworksByHandin(today);
				if (homeworks2.size() == 0) {
					homeworks2 = getDummyList();
				} else {
					// 搜尋功能
					lv2.setTextFilterEnabled(true);
					// 顯示點選後的資料
					lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							Log.i(this.toString(), " showDetail position=" + position + " id=" + id);
							Intent intent = new Intent();
							intent.putExtra("id", "" + id);
							intent.setClass(aty, HwkDetailAty.class);
							SduAty.this.startActivity(intent);
						}
					});
				}
				listAdapter = new SchoolAppAdapter(aty, homeworks2, layoutList2, //
						new String[] { "icon", "bgColor", "code", "ItemTitle", "ItemDate", "ItemHandinDate", "groupName", "attachmentIcon" }, //
						new int[] { R.id.ItemImage, R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.groupName,
								R.id.attachmentIcon });

				lv2.setAdapter(listAdapter);
				Util.setListViewHeightBasedOnChildren(lv2);

				// ========
				// 通告欄位資料
				ListView lv3 = (ListView) layout.findViewById(R.id.listNotice);
				ArrayList notices;
				int layoutList3 = R.layout.list_hwk;
				// Notices for the same day; tapped rows open the notice detail screen instead.
				notices = ntcMgr.getNoticesByDate(today);
				if (notices.size() == 0) {
					notices = getDummyList();
				} else {
					// 搜尋功能
					lv3.setTextFilterEnabled(true);
					// 顯示點選後的資料
					lv3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							Intent intent = new Intent();
							intent.putExtra("id", "" + id);
							intent.setClass(aty, NtcDetailAty.class);
							SduAty.this.startActivity(intent);
						}
					});
				}
				// Notices map only five keys, so the colour, code and hand-in views are not filled
				// from this data.
				listAdapter = new SchoolAppAdapter(aty, notices, layoutList3, //
						new String[] { "icon", "ItemTitle", "ItemDate", "groupName", "attachmentIcon" }, //
						new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.groupName, R.id.attachmentIcon });

				lv3.setAdapter(listAdapter);
				Util.setListViewHeightBasedOnChildren(lv3);

				((ViewPager) container).addView(layout, 0);
				// Stored only after being added to the container, so later visits to this position
				// reuse this view.
				mapView.put("" + position, layout);

				return layout;
			}
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state to restore.
			return null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so an identity check matches a view to
			// its object.
			return view == object;
		}

	} // ViewPagerAdapter End

}
