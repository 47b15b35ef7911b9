/*
 * Keeps a local copy of the current teacher's messages, synced from the server and read back as
 * list-item maps with an icon chosen by push type. getNew posts the updated watermark to
 * teacher/getMessage. addNew upserts each message, records its groups through the group manager on
 * first insert, and links it to the teacher in message2teacher. Every read goes through
 * fetchBySql, which builds the display fields.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgMgr extends SchoolAppDBHelper {
	
	private String tableName = "message";
	/**
	 * Copied from the server JSON by getString and read back by fetchBySql, so every query there
	 * must select all of them.
	 */
	private String [] attr = {
			"id",
			"groupName",
			"studentName",
			"content",
			"pushType",
			"refId",
			"updated",
			"publishDate",
			"sender"
	};

	private ArrayList<HashMap<String, String>> messages;
	private HashMap<String, String> msg;

	public MsgMgr(Context con) {
		super(con);
		this.lastUpdateKey = "lastUpdateMsg_" + cfg.getUserMgr().getId(); 
		this.lastUpdate = this.getUpdated();
	}

	/**
	 * One try covers the whole loop, so the first error skips the remaining items.
	 */
	public void addNew(JSONArray ary){
		try{

			JSONObject jsonObj ;
			ContentValues values ;
			for(int i = 0; i < ary.length(); i++) {
				jsonObj = ary.getJSONObject(i);
				values = new ContentValues();
				for(String s:attr){
					values.put(s, jsonObj.getString(s));
		    	}
				
				if(!this.isExist(tableName, "id", jsonObj.getString("id"))) {
				
					 db.insert(tableName, null, values);

					 // Logs only the first 100 characters of long content.
					 if(jsonObj.getString("content").length() > 100 ) {
						 Log.i(this.toString(), "Msg addNew id=" + jsonObj.getString("id") + " content=" + jsonObj.getString("content").substring(0, 100));
					 }
					 else {
						 Log.i(this.toString(), "Msg addNew id=" + jsonObj.getString("id") + " content=" + jsonObj.getString("content") );
					 }
					 Log.i(this.toString(), "msg length =" + jsonObj.getString("content").length());
						// add relation
				    	cfg.getGrpMgr().addMessage2group(new JSONArray(jsonObj.getString("groupNameArray")),  jsonObj.getString("id"));
				}
				else {
					Log.i(this.toString(), "MsgMgr addNew update id=" + jsonObj.getString("id"));
					// Known ids have every attr column overwritten.
					db.update(tableName, values, "id = ?", new String[] {jsonObj.getString("id")});
				}
				this.setUpdated(jsonObj.getInt("updated"));

				
				// Checked apart from the message row, so a message stored for another teacher
				// still gets linked to this one.
				if(!this.isExistCompound("message2teacher", "messageId", jsonObj.getString("id"), "teacherId", cfg.getUserMgr().getId())) {
					ContentValues values2 = new ContentValues();
					values2.put("messageId", jsonObj.getString("id"));
					values2.put("teacherId", cfg.getUserMgr().getId());
					db.insertOrThrow("message2teacher", null, values2);
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(this.toString(), e.getMessage() + "MsgMgr addNew Exception found");
		}
	}

	/**
	 * Deletes this teacher's messages with updated below t; their message2teacher and
	 * message2group rows are not removed here.
	 */
	public void deleteOld(long t) {
		String sql = "delete from " + tableName + " where id IN (SELECT messageId from message2teacher where teacherId='" + cfg.getUserMgr().getId()
				+ "') AND updated < '" + t + "' ";
		db.execSQL(sql);
	}

	/**
	 * Logs a dump of the whole message table on every call. None of the lookups below checks that
	 * its column exists, so the query must select all attr columns; pushType must parse as an
	 * integer, and publishDate must have at least 10 characters.
	 */
	public ArrayList<HashMap<String, String>> fetchBySql(String sql) {
		
		Log.i(this.toString(), "msg dump:");
		this.dump(tableName, attr);
		 
		messages = new ArrayList<HashMap<String, String>>();
		HashMap<String, String>map;
		Cursor cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()){
        	map = new HashMap<String, String>();
    		for(String s:attr){
    			map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			}
    		int pushType = Integer.valueOf(cursor.getString(cursor.getColumnIndex("pushType"))) ;
    		// icon resource id by push type
    		switch(pushType){
    		case 1:
    			map.put("icon", String.valueOf(R.drawable.ksirc));
    			break;
    		case 2:
    			map.put("icon", String.valueOf(R.drawable.knotes));
    			break;
    		case 3:
    			map.put("icon", String.valueOf(R.drawable.kbruch));
    			break;
    		case 4:
    			map.put("icon", String.valueOf(R.drawable.leave));
    			break;
    		// Push types other than 1 to 4 get the default icon.
    		default:
    			map.put("icon", String.valueOf(R.drawable.message_default));
    		}
    		map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("content")));
    		// Keeps the first 10 characters, the date part when publishDate starts with
    		// YYYY-MM-DD.
    		map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")).substring(0, 10));
    		// Shown as the to label, then the group name and the student name.
    		String to = cfg.getStr(R.string.to) + ": " + cursor.getString(cursor.getColumnIndex("groupName")) + "  " +
    				cursor.getString(cursor.getColumnIndex("studentName")) ; 
    		map.put("subTitle", to);
			messages.add(map);
        }
        cursor.close();
        
        return messages;
	}
	
	/**
	 * Returns the first mapped row with display fields, with no teacher filter; an empty map when
	 * the id is absent.
	 */
	public HashMap<String, String> getMessage(String id){
		HashMap<String, String>map = new HashMap<String, String>();
		
		String sql = "select * from " + tableName + " where id= " + DatabaseUtils.sqlEscapeString(String.valueOf(id)) ;
		
		ArrayList<HashMap<String, String>> list =this.fetchBySql(sql);  
		return (list.size() > 0 ? list.get(0) : map);

	}

	public ArrayList<HashMap<String, String>> getMessages(){

		// Though written as a LEFT join, the teacherId condition in WHERE drops messages with no
		// link row, so only linked messages are returned.
		String sql = "select * from " + tableName + " m LEFT join message2teacher t2 on m.id=t2.messageId where t2.teacherId='"
				+ cfg.getUserMgr().getId() + "' order by updated desc ";
		return this.fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> getMessagesByGroup(String groupId){
				
		String sql ;
		// groupId "0" lists all groups; group by m.id collapses the extra rows the message2group
		// join yields for messages in several groups.
		if(groupId.equals("0")) {
			sql = "select m.* from message m LEFT join message2group m2g on m2g.messageId=m.id LEFT join message2teacher t2 on m.id=t2.messageId where t2.teacherId='"
					 + cfg.getUserMgr().getId() + "' group by m.id ORDER BY publishDate DESC";
		}
		else {
			// == is SQLite's equality operator, the same as =.
			sql = "select m.* from message m LEFT join message2group m2g on m2g.messageId=m.id LEFT join message2teacher t2 on m.id=t2.messageId where t2.teacherId='"
					 + cfg.getUserMgr().getId() + "' AND m2g.groupId==" + DatabaseUtils.sqlEscapeString(groupId) + " group by m.id ORDER BY publishDate DESC";
		}

		return this.fetchBySql(sql); 
		
	}
	
	/**
	 * Returns the count the server sent, or 0 when the reply is not a JSON array.
	 */
	public int getNew() {
		int cnt=0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    	nvps.add(new BasicNameValuePair("updated", "" + this.getUpdated()));
		
		String ret = httpClient.doPost("teacher/getMessage", nvps);
		JSONArray jsonRet ;
		try {
			jsonRet = new JSONArray(ret);
			cnt = jsonRet.length();
			if(cnt > 0) {
				Log.i("schoolapp", "teacher/getMessage cnt= " + cnt );
				this.addNew(jsonRet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		
		return cnt;
	}

}
