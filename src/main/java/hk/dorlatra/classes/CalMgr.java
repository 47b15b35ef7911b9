/*
 * Caches the school calendar in SQLite: the schedule table has one row per event, and schedule_day
 * has one row per day the event covers, keyed by scheduleId. getNew posts the last update time and
 * school id to teacher/getCalendar2. If the JSON array it gets back is non-empty, getNew deletes
 * this school's cached events and inserts the received ones with their days. getCalendars turns
 * events matching a date prefix into maps keyed for a list adapter.
 */
package hk.dorlatra.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalMgr extends SchoolAppDBHelper {
	private ArrayList<HashMap<String, String>> calendars;
	private String tableName = "schedule";
	/**
	 * JSON keys copied into schedule columns by insert and update.
	 */
	private String[] attr = new String[] { "id", "type", "title", "schoolId", "sDate", "eDate", "created", "updated" };
	private String[] attrDays = new String[] { "scheduleId", "sDate"};
	
	public CalMgr(Context context) {
		super(context);
		Log.i(toString(), "CalMgr init");
		
		// The key includes the user id, so each user's last update time is tracked separately.
		lastUpdateKey = "lastUpdateCal_" + cfg.getUserMgr().getId();
		lastUpdate = this.getUpdated();
	}
	
	@SuppressLint("NewApi")
	public void addNew(JSONArray ary) {
		try {
			for (int i =0; i< ary.length(); i++) {
				JSONObject jsonObj = ary.getJSONObject(i);
				// When insert returns false, the same fields are written with update instead.
				boolean isNewRecord = insert(tableName, attr, jsonObj);						
				if (!isNewRecord)
					update(tableName,attr, jsonObj);						
				// The event's day rows are deleted and rewritten from its "days" array, so a
				// resent event replaces its old days rather than adding to them.
				db.execSQL("delete from schedule_day where scheduleId=? ", new String[]{(String)jsonObj.get("id")});
				JSONArray days = (JSONArray)jsonObj.get("days");
				for (int j =0; j< days.length(); j++) {
					JSONObject jsonDay = days.getJSONObject(j);
					db.execSQL("insert into schedule_day (scheduleId, sDate) values (?, ?) ", new String[]{(String)jsonObj.get("id"), (String)jsonDay.get("sDate")});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(toString(), "CalMgr addNew Exception found");
			Log.i(toString(), e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void clearRecord() {
		ArrayList<String> ids = new ArrayList<String>();
		String sql = "select s.id, s.title from schedule s where schoolId=? ";
		// Collects all ids and closes the cursor first; each event's day rows are then deleted
		// before the event itself.
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(cfg.getSchoolMgr().getSchoolId())});
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(cursor.getColumnIndex("id")));
		}
		cursor.close();
		Log.i(toString(), "ids=" + ids.toString());
		for (int i=0; i<ids.size(); i++) {
			sql = "delete from  schedule_day where scheduleId=? ";
			db.execSQL(sql, new Object[] {ids.get(i)});
			sql = "delete from  schedule where id=? ";
			db.execSQL(sql, new Object[] {ids.get(i)});
		}
	}
	
	public ArrayList<HashMap<String, String>> getCalendars(String daySelected)  {
		calendars = new ArrayList<HashMap<String,String>>();
		// Appending "%" for LIKE makes this a prefix match, so a shorter prefix returns every date
		// starting with it; an event spanning three days yields three rows, ordered by date.
		Cursor cursor = db.rawQuery("select s.type, s.title, sd.sDate from " + tableName + " s JOIN schedule_day sd ON sd.scheduleId = s.id where  schoolId=? AND  sd.sDate like ? order by  sd.sDate ",  new String[] {String.valueOf(cfg.getUserMgr().getSchoolId()), daySelected + "%"});
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("icon", String.valueOf(R.drawable.calendar_event));
			// A non-empty type gives "type: title"; an empty type shows the title alone.
			if (!cursor.getString(cursor.getColumnIndex("type")).equals(""))
				map.put("ItemTitle",cursor.getString(cursor.getColumnIndex("type")) + ": " + cursor.getString(cursor.getColumnIndex("title")));
			else
				map.put("ItemTitle",cursor.getString(cursor.getColumnIndex("title")));
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("sDate")));			
			calendars.add(map);
		}
		cursor.close();
		return calendars;
	}
	
	public int getNew() {
    	int cnt = 0;
        AppHttpClient httpClient = AppHttpClient.getThreadSafeClient(); 
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();		
        nvps.add(new BasicNameValuePair("updated", "" + this.getUpdated())); 
        nvps.add(new BasicNameValuePair("schoolId",  cfg.getSchoolMgr().getSchoolId())); 
        String ret = httpClient.doPost("teacher/getCalendar2", nvps);

		try {
			// When offline, doPost returns "", the JSONArray constructor throws, and the catch
			// leaves cnt at 0.
			JSONArray jsonRet = new JSONArray(ret);
			cnt = jsonRet.length();
			// Only a non-empty reply clears the cache, so an empty array keeps the stored calendar
			// intact.
			if (cnt>0) {	
				Log.i("schoolapp", "teacher/getCalendar cnt= " + cnt);																									
				this.clearRecord();
				this.addNew(jsonRet);				 
			}		 
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp",  e.getMessage() + "  Exception found");								
		}
		 
    	return cnt;
	}
}
