/*
 * Lists the calendar events of the month held in the month field, read from the calendar manager's
 * store under a "yyyy-MM" key. The screen first draws what is stored. A worker thread then asks
 * the manager for new events and posts their count to msgHandler on the main thread, which redraws
 * only when the count is above zero. Picking a date moves the field to that day and redraws from
 * the store without fetching again.
 */
package hk.dorlatra;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The school's calendar events of one month, this month first. Opening the screen fetches new
 * events; the date_pick menu item moves to another month.
 */
public class CalAty extends ModuleAty {
	/**
	 * Any day inside the shown month: only its year and month choose the events, and its day seeds
	 * the date picker.
	 */
	private Calendar month;
	private ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		currentAty = "CalAty";

		month = Calendar.getInstance();
		lv = (ListView) findViewById(R.id.list);
		showMonth();
		populate();
	}

	private void showMonth() {
		setTitle(Config.getYearAndMonth(month));
		ArrayList events = cfg.getCalMgr().getCalendars(new SimpleDateFormat("yyyy-MM").format(month.getTime()));
		// With no events, the row from getDummyList fills the list so it is not left blank.
		if (events.size() == 0) {
			events = getDummyList();
		}
		lv.setAdapter(new SimpleAdapter(this, events, R.layout.list_hwk,
				new String[] { "icon", "ItemTitle", "ItemDate" },
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate }));
	}

	@Override
	protected void populate() {
		if (!cfg.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
		} else {
			Thread popThread = new Thread(new MsgRunnable());
			popThread.start();
		}
	}

	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A count of zero leaves the list as it is drawn.
			if (msg.getData().getInt("cnt") > 0) {
				showMonth();
			}
		}
	};

	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			// getNew runs here, off the main thread; the views are touched only in msgHandler.
			int cnt = cfg.getCalMgr().getNew();
			Bundle bundle = new Bundle();
			bundle.putInt("cnt", cnt);
			msg.setData(bundle);
			msgHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.date_pick, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.datePick) {
			new DatePickerDialog(this, dateSetListener, month.get(Calendar.YEAR), month.get(Calendar.MONTH),
					month.get(Calendar.DATE)).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			month.set(year, monthOfYear, dayOfMonth);
			showMonth();
		}
	};
}
