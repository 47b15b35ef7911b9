/*
 * Keeps a local copy of the leave requests visible to the current teacher, synced from the server
 * and read back as display maps. getNew posts the saved updated watermark to teacher/getLeave.
 * updateStatus then inserts unknown leaves and refreshes status and remark on known ones.
 * getLeaves joins leave2teacher on the current teacher, while getLeave reads one row by id with no
 * teacher filter.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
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

public class LveMgr  extends SchoolAppDBHelper {

	private String tableName = "leave";
	/**
	 * Copied from the server JSON by getString, so a missing key throws and ends the batch in
	 * addNew or updateStatus.
	 */
	private String [] attr = {
			"id",
			"studentName",
			"content",
			"startDate",
			"ampmStartDate",
			"endDate",
			"ampmEndDate",
			"remark",
			"leaveType",
			"created",
			"updated",
			"status"
	};
	
	private ArrayList<HashMap<String, String>> leaves;

	public LveMgr(Context con) {
		super(con);
		// Per-user watermark key, so each teacher keeps a separate last-sync value.
		this.lastUpdateKey = "lastUpdateLve_" + cfg.getUserMgr().getId(); 
		this.lastUpdate = this.getUpdated();
	}

	/**
	 * Inserts only unknown leaves and never changes stored ones; after updateStatus every row
	 * exists, so its work is the link rows and the watermark.
	 */
	public void addNew(JSONArray ary){
		try{
			JSONObject jsonObj ;
			ContentValues values ;
			for(int i = 0; i < ary.length(); i++) {
				jsonObj = ary.getJSONObject(i);
				
				if(!this.isExist(tableName, "id", jsonObj.getString("id"))) {
					values = new ContentValues();
					for(String s:attr){
						values.put(s, jsonObj.getString(s));
	    			}
			    	db.insert(tableName, null, values);
			    	Log.i(this.toString(), "LveMgr addNew id=" + jsonObj.getString("id") + " content=" + jsonObj.getString("content") );
				}
				else {
					Log.i(this.toString(), "LveMgr addNew isExist id=" + jsonObj.getString("id") );
				}
				// Set per item after the row is handled, so a later failure leaves earlier items
				// already passed to it.
				this.setUpdated(jsonObj.getInt("updated"));
				
				// add relation
				if(!this.isExistCompound("leave2teacher", "leaveId", jsonObj.getString("id"), "teacherId", cfg.getUserMgr().getId())) {
					ContentValues values2 = new ContentValues();
					values2.put("leaveId", jsonObj.getString("id"));
					values2.put("teacherId", cfg.getUserMgr().getId());
					db.insertOrThrow("leave2teacher", null, values2);
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(this.toString(), e.getMessage() + "LveMgr addNew Exception found"  );
		}
	}
	
	public HashMap<String, String> getLeave(String id){
		Log.i("schoolapp", "LveMgr getLeave id: " + id);
		HashMap<String, String>map = new HashMap<String, String>();
		// Returns an empty map when no row has this id.
		Cursor cursor = db.rawQuery("select * from " + tableName + " where id=? limit 1 " , new String[]{id});
		while(cursor.moveToNext()){
			for(String s:attr){
				map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			}
		}
		cursor.close();
		return map;
	}
	
	public ArrayList<HashMap<String, String>> getLeaves(){
		leaves = new ArrayList<HashMap<String, String>>();
		HashMap<String, String>map;

		// Leave type names, indexed by the numeric leaveType value.
		String[] aryLeaveType = Config.getStringArray(R.array.aryLeaveType);
		
		Cursor cursor = db.rawQuery("select * from " + tableName + " t join leave2teacher t2 on t.id=t2.leaveId "
				+ "where t2.teacherId='" + cfg.getUserMgr().getId() + "'  order by updated desc  ", null);
        while(cursor.moveToNext()){
        	map = new HashMap<String, String>();
    		for(String s:attr){
    			map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			}

			// Only the exact text Active gets the active icon; any other status shows pending.
			if( cursor.getString(cursor.getColumnIndex("status")).equals("Active") ) {
				map.put("icon", String.valueOf(R.drawable.leave_active));
			}
			else {
				map.put("icon", String.valueOf(R.drawable.leave_pending));
			}
    		
			// leaveType must parse as an integer within the array's range; leaveType "2" picks the
			// third name, giving that name, a colon and the content.
			map.put("ItemTitle", aryLeaveType[Integer.valueOf(map.get("leaveType"))]+ ": " + map.get("content"));
			// Joins the leaveDate label, the start date with its am/pm part, a tilde, and the end
			// date with its am/pm part.
			map.put("ItemDate", cfg.getStr(R.string.leaveDate) + " " + 
					map.get("startDate") + " " + map.get("ampmStartDate") + " ~ " +
					map.get("endDate") + " " + map.get("ampmEndDate")
					);
			map.put("subTitle", cursor.getString(cursor.getColumnIndex("studentName")));
			
			leaves.add(map);
        }
        cursor.close();
        Log.i(this.toString(), "getLeaves leaves=" + leaves);

		
		return leaves;
	}

	/**
	 * Hands new items to updateStatus, then to addNew, which links each to the teacher so that
	 * getLeaves lists it.
	 */
	public int getNew() {
		int cnt=0;

		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    	nvps.add(new BasicNameValuePair("updated", "" + this.getUpdated()));
		
		String ret = httpClient.doPost("teacher/getLeave", nvps);
		JSONArray jsonRet ;
		try {
			jsonRet = new JSONArray(ret);
			cnt = jsonRet.length();
			if(cnt > 0) {	   
				Log.i("schoolapp", "teacher/getLeave cnt= " + cnt );
				this.updateStatus(jsonRet);
				this.addNew(jsonRet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		
		return cnt;
	}
	
	/**
	 * For a new id all attr columns are inserted; for a known id only status and remark are
	 * overwritten. The first error stops the rest of the batch.
	 */
	public void updateStatus(JSONArray ary){
		
		try{						
			JSONObject jsonObj ;
			ContentValues values ;
			for(int i = 0; i < ary.length(); i++) {
				jsonObj = ary.getJSONObject(i);
				// A fresh ContentValues per item keeps one item's fields out of the next insert or
				// update.
				values = new ContentValues();
				if(!this.isExist(tableName, "id", jsonObj.getString("id"))) {
					for(String s:attr){
						values.put(s, jsonObj.getString(s));
					}
					db.insert(tableName, null, values);
			    	Log.i(this.toString(), "LveMgr addNew id=" + jsonObj.getString("id") + " content=" + jsonObj.getString("content") );
				}
				else {
		    		values.put("status", jsonObj.getString("status"));
		    		values.put("remark", jsonObj.getString("remark"));
				
					db.update(tableName, values, "id = ?", new String[] {jsonObj.getString("id")});
				}
				this.setUpdated(jsonObj.getInt("updated"));
				
			}

		}catch(Exception e){
			e.printStackTrace();
			Log.i("schoolapp", "LveMgr updateStatus Exception found: " + e.getMessage());
		}
	}
	
}
