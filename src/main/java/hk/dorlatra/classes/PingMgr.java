/*
 * Syncs the teacher's received pings and sent pings with the server and reads them back for list
 * screens. getNew makes two posts with the same stored update stamp: teacher/getPing feeds addNew,
 * which fills the ping table and the ping2teacher link table, and teacher/getSentPing feeds
 * addSent, which fills the sent table. Both tables are written and read with the same attr
 * columns, and every query goes through fetchBySql, which adds icon, title, date and reply-state
 * keys to each row map. setRead and updateAnswer change a single ping's status afterwards, setRead
 * also reporting it to the server.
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

public class PingMgr extends SchoolAppDBHelper{
	private String tableName="ping";
	/**
	 * Shared by the ping and sent tables: both inserts copy these keys from JSON, and fetchBySql
	 * reads them from rows of either table.
	 */
	private String attr[]={"id","teacherId","sender","title","content","fileName","attachment","attachmentPath","attachmentUrl","updated","publishDate","status","pushType","refId","needReply","pingFieldAnswer"};
	private ArrayList  <HashMap<String,String>> messages;
	private HashMap <String,String> msg;
	/**
	 * Status codes stored in the ping table; signedStatus matches the literal status 6 used in the
	 * filters of getPingByGroup.
	 */
	public String readStatus="4";
	public String signedStatus="6";
	
	public PingMgr(Context context) {
		super(context);
		// The key includes the user id, so each teacher keeps a separate last-update stamp.
		lastUpdateKey="lastUpdatePing_"+cfg.getUserMgr().getId();
		lastUpdate=getUpdated();
	}
	
	public void addNew(JSONArray ary){
		try{
			for(int i=0;i<ary.length();i++){
				JSONObject jsonObj=ary.getJSONObject(i);
				Log.i(this.toString(), "PingMgr addNew: "+jsonObj);

				if(!isExist(tableName, "id",jsonObj.getString("id"))) {
					ContentValues values=new ContentValues();
					for(String a:attr){
						values.put(a, jsonObj.getString(a));
					}
					// When htmlContent is non-empty it replaces the plain content in the stored
					// row, while the log lines below still show the plain content.
					if(!jsonObj.getString("htmlContent").isEmpty())
						values.put("content", jsonObj.getString("htmlContent"));
					db.insertOrThrow(tableName, null, values);
					// Long content is cut to 100 characters for the log only; the stored value is
					// whole.
					if(jsonObj.getString("content").length()>100)
						Log.i(this.toString(), "PingMgr addNew id="+jsonObj.getString("id") +" content="+jsonObj.getString("content").substring(0,100));
					else
						Log.i(this.toString(), "PingMgr addNew id="+jsonObj.getString("id") +" content="+jsonObj.getString("content"));
					Log.i(this.toString(), "ping length ="+jsonObj.getString("content").length());
				}
				else 
					Log.i(this.toString(), "PingMgr addNew isExist id="+jsonObj.getString("id"));

				// Unlike NtcMgr, the stamp advances for every element, including ones already
				// stored.
				setUpdated(jsonObj.getInt("updated"));
				// The teacher link is made even for pings that already existed, so a ping shared
				// by several teachers gains one link per teacher.
				if(!isExistCompound("ping2teacher", "pingId", jsonObj.getString("id"), "teacherId", cfg.getUserMgr().getId())) {
					ContentValues values=new ContentValues();
					values.put("pingId", jsonObj.getString("id"));
					values.put("teacherId", cfg.getUserMgr().getId());
					db.insertOrThrow("ping2teacher", null, values);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(this.toString(),e.getMessage()+"PingMgr addNew Exception found");
		}
	}
	/**
	 * Same flow as addNew but for the sent table, with no link table and no htmlContent
	 * substitution; the shared stamp is advanced here too.
	 */
	public void addSent(JSONArray ary){
		String tbl="sent";
		try{
			for(int i=0;i<ary.length();i++){
				JSONObject jsonObj=ary.getJSONObject(i);
				Log.i(this.toString(), "PingMgr addSent: "+jsonObj);

				if(!isExist(tbl, "id",jsonObj.getString("id"))) {
					ContentValues values=new ContentValues();
					for(String a:attr){
						values.put(a, jsonObj.getString(a));
					}
					db.insertOrThrow(tbl, null, values);
					Log.i(this.toString(), "PingMgr addsent id="+jsonObj.getString("id") +" content="+jsonObj.getString("content"));
				}
				else 
					Log.i(this.toString(), "PingMgr addSent isExist id="+jsonObj.getString("id"));

				setUpdated(jsonObj.getInt("updated"));
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i(this.toString(),e.getMessage()+"PingMgr addSent Exception found");
		}
	}
	public void deleteOld(long t) {
		// Removes ping rows linked to this teacher and older than t; the ping2teacher rows
		// themselves are left in place.
		String sql="delete from "+tableName + " where id IN (SELECT pingId from ping2teacher where teacherId='"+cfg.getUserMgr().getId()+"') AND updated < '"+String.valueOf(t)+"' ";
		db.execSQL(sql);
	}
	/**
	 * Logs the ping table, this teacher's link rows and the sent rows whose teacherId is this
	 * user, as a debugging aid.
	 */
	public void dump(){
		super.dump(tableName, attr);
		String sql="select * from ping2teacher where teacherId="+cfg.getUserMgr().getId();
		Log.i(this.toString(),sql);
		Cursor cursor = db.rawQuery(sql,null);
		while (cursor.moveToNext()) {
			Log.i(this.toString(),"teacherId="+cursor.getString(cursor.getColumnIndex("teacherId"))+" pingId="+cursor.getString(cursor.getColumnIndex("pingId")));
		}
		cursor.close();
		sql="select * from sent where teacherId="+cfg.getUserMgr().getId();		
		cursor = db.rawQuery(sql,null);
		Log.i(this.toString(),sql +" count="+cursor.getCount());
		while (cursor.moveToNext()) {
			Log.i(this.toString(),"teacherId="+cursor.getString(cursor.getColumnIndex("teacherId"))
					+" pingId="+cursor.getString(cursor.getColumnIndex("id"))
					+" content="+cursor.getString(cursor.getColumnIndex("content"))
					);
		}
		cursor.close();
	}
	/**
	 * Returns null rather than an empty map when no ping has this id, so callers must check.
	 */
	public HashMap <String,String> getMessage(String id){
		String sql="select * from "+tableName+" where id= '"+id+"'";
		ArrayList <HashMap<String,String>> a=fetchBySql(sql);
		HashMap<String,String> map;
		if(a.size()>0){
			Log.i(this.toString(),"PingMgr getMessage hash: "+a.get(0));
			map=a.get(0);
		}
		else {
			Log.i(this.toString(),"PingMgr getMessage is null ");
			map=null;
		}
		return(map);
	}
	/**
	 * Reads from the sent table through the same fetchBySql, so sent rows need every attr column
	 * and a numeric pushType.
	 */
	public HashMap <String,String> getSentPing(String id){
		String sql="select * from sent where id= '"+id+"'";
		ArrayList <HashMap<String,String>> a=fetchBySql(sql);
		HashMap<String,String> map;
		if(a.size()>0){
			Log.i(this.toString(),"PingMgr getSentPing hash: "+a.get(0));
			map=a.get(0);
		}
		else {
			Log.i(this.toString(),"PingMgr getSentPing is null ");
			map=null;
		}
		return(map);
	}
	public ArrayList  <HashMap<String,String>> getMessages(){
		// The inner join keeps only pings linked to the current teacher.
		String sql="select * from "+tableName + " t join ping2teacher t2 on t.id=t2.pingId where t2.teacherId='"+cfg.getUserMgr().getId()+"' order by updated desc ";
		return fetchBySql(sql);
	}
	public int getNew(){
		int cnt=0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		// This list is reused for the second post, so teacher/getSentPing receives the stamp read
		// before addNew raised it.
		nvps.add(new BasicNameValuePair("updated", ""+this.getUpdated()));
		String ret= httpClient.doPost("teacher/getPing", nvps);
		try{
			JSONArray jsonRet=new JSONArray(ret);
			cnt=jsonRet.length();
			if(cnt>0) {
				this.addNew(jsonRet);
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i("schoolapp",e.getMessage()+"  Exception found");
		}

		ret= httpClient.doPost("teacher/getSentPing", nvps);
		try{
			JSONArray jsonRet=new JSONArray(ret);
			int cnt2=jsonRet.length();
			// The returned total adds received and sent records; either post failing to parse
			// contributes 0.
			cnt+=cnt2;
			if(cnt2>0) {
				Log.i("schoolapp", "teacher/getSentPing cnt= "+cnt2);
				this.addSent(jsonRet);
			}

		}catch(Exception e){
			e.printStackTrace();
			Log.i("schoolapp",e.getMessage()+"  Exception found");
		}
		return(cnt);	
	}
	public ArrayList  <HashMap<String,String>> getPingByGroup(String groupId){
		String sql;
		if(groupId.equals("0")) // "0" means ALL
			sql="select * from "+tableName + " t join ping2teacher t2 on t.id=t2.pingId where t2.teacherId='"+cfg.getUserMgr().getId()+"' AND t.teacherId != '0' group by t.id order by updated desc ";
		else if(groupId.equals("1")) // "1" means needing a reply and not yet signed
			sql="select * from "+tableName + " t join ping2teacher t2 on t.id=t2.pingId where t2.teacherId='"+cfg.getUserMgr().getId()+"' AND t.teacherId != '0' AND status !=6 AND needReply=1 group by t.id order by updated desc ";
		else if(groupId.equals("2")) // "2" means signed only
			sql="select * from "+tableName + " t join ping2teacher t2 on t.id=t2.pingId where t2.teacherId='"+cfg.getUserMgr().getId()+"' AND t.teacherId != '0' AND status =6 group by t.id order by updated desc ";
		else if(groupId.equals("4")) // "4" means sent messages 
			sql="select * from sent t  where t.teacherId='"+cfg.getUserMgr().getId()+"'  group by t.id order by updated desc ";
		else // any other id: pings whose teacherId is '0'
			sql="select * from "+tableName + " t join ping2teacher t2 on t.id=t2.pingId where t2.teacherId='"+cfg.getUserMgr().getId()+"' AND t.teacherId = '0' group by t.id order by updated desc ";
		return fetchBySql(sql);
	}
	public ArrayList  <HashMap<String,String>> fetchBySql(String sql){
		messages=new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql,null);
		while (cursor.moveToNext()) {
			HashMap<String,String> map=new HashMap<String,String>();
			for(String a:attr){
				map.put(a,cursor.getString(cursor.getColumnIndex(a)));
			}
			Log.i("schoolapp", "fetchBySql: map="+map);
			// pushType must be numeric text, or Integer.valueOf throws NumberFormatException and
			// the whole fetch fails.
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
				map.put("icon",String.valueOf(R.drawable.progress_bar));
			}
			// ItemTitle falls back to the content when the title is null or empty.
			if(cursor.getString(cursor.getColumnIndex("title"))!=null && !cursor.getString(cursor.getColumnIndex("title")).isEmpty()  )
				map.put("ItemTitle",cursor.getString(cursor.getColumnIndex("title")));
			else
				map.put("ItemTitle",cursor.getString(cursor.getColumnIndex("content")));
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")));
			if(!cursor.getString(cursor.getColumnIndex("attachment")).equals("")) 
				map.put("attachmentIcon", String.valueOf(R.drawable.attachment));
			// A dot is shown only for pings not sent by the current teacher: green when status
			// equals signedStatus 6, otherwise red when needReply is 1, otherwise none.
			if(!cursor.getString(cursor.getColumnIndex("teacherId")).equals(cfg.getUserMgr().getId())){
				if(cursor.getString(cursor.getColumnIndex("status")).equals(signedStatus))
					map.put("dot", String.valueOf(R.drawable.green_dot));
				else if(cursor.getString(cursor.getColumnIndex("needReply")).equals("1"))
					map.put("dot", String.valueOf(R.drawable.red_dot));
			}
			messages.add(map);
		}
		cursor.close();
		return messages;
	}
	/**
	 * The local row is marked read before the server call, so it stays read whatever the server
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
	public void updateAnswer(String id,String ping){
		try{
			// The ping argument is a JSON object whose status, updated and pingFieldAnswer are
			// copied into the row; a missing key throws before the update, leaving the row
			// unchanged.
			JSONObject jsonObj=new JSONObject(ping);
			ContentValues values=new ContentValues();
			values.put("status", jsonObj.getString("status"));
			values.put("updated", jsonObj.getString("updated"));
			values.put("pingFieldAnswer", jsonObj.getString("pingFieldAnswer"));
			db.update(tableName, values,"id = ?", new String[]{id});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
