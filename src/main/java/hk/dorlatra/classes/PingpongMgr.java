/*
 * Stores pingpong records from the server and reads them back as string maps for a list view.
 * getNew posts the stored update stamp to teacher/getPing and passes the returned array to addNew,
 * which inserts records not yet present and advances the stamp for each element. getMessage and
 * getMessages build SQL and run it through fetchBySql, which adds icon, title and date keys to
 * each row map. setRead marks one record read locally and then posts the status to
 * ping/updateStatus.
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

public class PingpongMgr extends SchoolAppDBHelper{
	private String tableName="pingpong";
	private String attr[]={"id","pingId","content","created","attachment","attachmentPath","teacherId","status","type"};
	private ArrayList  <HashMap<String,String>> messages;
	private HashMap <String,String> msg;
	public String readStatus="4";
	
	public PingpongMgr(Context context) {
		super(context);
		// This key has no user id, so one stamp is shared by every teacher on the device.
		lastUpdateKey="lastUpdatePingpong";
		lastUpdate=getUpdated();
	}
	
	public void addNew(JSONArray ary){
		try{
			for(int i=0;i<ary.length();i++){
				JSONObject jsonObj=ary.getJSONObject(i);
				// Existing records are only logged, never updated, so later server changes to a
				// stored record are not applied.
				if(!isExist(tableName, "id",jsonObj.getString("id"))) {
					ContentValues values=new ContentValues();
					for(String a:attr){
						values.put(a, jsonObj.getString(a));
					}
					db.insert(tableName, null, values);
					Log.i(this.toString(), "PingMgr addNew id="+jsonObj.getString("id") +" content="+jsonObj.getString("content"));
				}
				else 
					Log.i(this.toString(), "PingMgr addNew isExist id="+jsonObj.getString("id"));
				// Advanced for every element, new or already stored, and the first failing element
				// stops the rest of the array.
				setUpdated(jsonObj.getInt("updated"));
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(this.toString(),e.getMessage()+"PingMgr addNew Exception found");
		}
	}
	public void dump(){
		super.dump(tableName, attr);
	}
	public HashMap <String,String> getMessage(String id){
		String sql="select * from "+tableName+" where id= '"+id+"'";
		// At least one row must match; with none, get(0) throws IndexOutOfBoundsException.
		return fetchBySql(sql).get(0);	
	}
	public ArrayList  <HashMap<String,String>> getMessages(){
		// The where 1 clause keeps every row, newest updated first.
		String sql="select * from "+tableName + " where 1 order by updated desc ";
		return fetchBySql(sql);
	}
	public int getNew(){
		int cnt=0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("updated", ""+this.getUpdated()));
		String ret= httpClient.doPost("teacher/getPing", nvps);
		try{
			JSONArray jsonRet=new JSONArray(ret);
			// The count is the number of records returned, not inserted; a response that fails to
			// parse yields 0.
			cnt=jsonRet.length();
			if(cnt>0) {
				Log.i("schoolapp", "teacher/getPing cnt= "+cnt);
				this.addNew(jsonRet);
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i("schoolapp",e.getMessage()+"  Exception found");
		}
		return(cnt);	
	}
	public ArrayList  <HashMap<String,String>> fetchBySql(String sql){
		messages=new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql,null);
		while (cursor.moveToNext()) {
			HashMap<String,String> map=new HashMap<String,String>();
			for(String a:attr){
				map.put(a,cursor.getString(cursor.getColumnIndex(a)));
			}
			// Each row must carry a pushType and a publishDate column as well as the attr columns;
			// any type outside 1 to 4 gets the ping icon.
			int pushType=Integer.valueOf(cursor.getString(cursor.getColumnIndex("pushType")));
			switch(pushType){
			case 1 :
				map.put("icon", String.valueOf(R.drawable.past_record));
				break;
			case 2 :
				map.put("icon", String.valueOf(R.drawable.news));
				break;
			case 3:
				map.put("icon", String.valueOf(R.drawable.notice));
				break;
			case 4 :
				map.put("icon", String.valueOf(R.drawable.pingpong));
				break;
			default :
				map.put("icon",String.valueOf(R.drawable.ping));
			}

			// ItemTitle always shows the content, since no title column is read.
			map.put("ItemTitle",cursor.getString(cursor.getColumnIndex("content")));
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")));
			messages.add(map);
		}
		cursor.close();
		return messages;
	}
	/**
	 * The local status changes before the server post, so the row stays read whatever the server
	 * answers.
	 */
	public void setRead(String id){
		ContentValues values=new ContentValues();
		values.put("status", readStatus);
		db.update(tableName, values,"id = ?", new String[]{id});
		
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("pingId", id));
		nvps.add(new BasicNameValuePair("status", readStatus));
		httpClient.doPost("ping/updateStatus", nvps);
	}
}
