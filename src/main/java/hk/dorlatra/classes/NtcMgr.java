/*
 * Keeps the local notice table in step with the server for the signed-in teacher. getNew posts the
 * stored update stamp to teacher/getNotice and hands the returned JSON array to addNew. addNew
 * inserts or updates each notice, links it to the teacher in notice2teacher and, on first insert,
 * to its groups. The query methods build SQL and run it through fetchBySql, which turns each row
 * into a string map with extra display keys for a list view. deleteOld removes a teacher's notices
 * older than a stamp, together with their attachment files.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.teacher.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NtcMgr extends SchoolAppDBHelper{
	private String tableName="notice";
	/**
	 * Column names copied from each JSON object into the notice table and read back from each row.
	 * Every name must be present in each server object, since JSONObject.getString throws
	 * JSONException on a missing key.
	 */
	private String attr[]={"id","groupName","studentName","title","content","code","fileName","attachment","attachmentPath","attachmentUrl","updated","publishDate","expiryDate","needReply","sender","attachments"};
	
	private ArrayList  <HashMap<String,String>> notices;
	private HashMap <String,String> ntc;
	
	public NtcMgr(Context context) {
		super(context);
		// The key includes the user id, so each teacher signed in on the device keeps a separate
		// last-update stamp.
		lastUpdateKey="lastUpdateNtc_"+cfg.getUserMgr().getId();
		lastUpdate=getUpdated();
	}
	
	public void addNew(JSONArray ary){
		try{
			for(int i=0;i<ary.length();i++){
				JSONObject jsonObj=ary.getJSONObject(i);
				ContentValues values=new ContentValues();
				// The values are built once before the existence check, so the same set serves
				// either the insert or the update below.
				for(String a:attr){
					values.put(a, jsonObj.getString(a));
				}
				if(!isExist(tableName, "id",jsonObj.getString("id"))) {
					db.insert(tableName, null, values);
					// The stamp only advances for newly inserted notices; updating an existing
					// notice leaves it unchanged.
					setUpdated(jsonObj.getInt("updated"));
					Log.i("schoolapp", "NtcMgr addNew id="+jsonObj.getString("id") +" content="+jsonObj.getString("content"));
					// groupNameArray arrives as a JSON array encoded inside a string and is parsed
					// again here; group links are made only on first insert.
					cfg.getGrpMgr().addNotice2group(new JSONArray(jsonObj.getString("groupNameArray")), jsonObj.getString("id"));
				}
				else {
					db.update(tableName, values,"id = ?", new String[]{jsonObj.getString("id")});
					Log.i("schoolapp", "NtcMgr update id="+jsonObj.getString("id"));
				}
				// The teacher link is checked for new and existing notices alike, so a repeated
				// sync adds no duplicate notice2teacher row.
				if(!isExistCompound("notice2teacher", "noticeId", jsonObj.getString("id"), "teacherId", cfg.getUserMgr().getId())) {
					values=new ContentValues();
					values.put("noticeId", jsonObj.getString("id"));
					values.put("teacherId", cfg.getUserMgr().getId());
					db.insertOrThrow("notice2teacher", null, values);
				} 
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i("schoolapp", "NtcMgr addNew Exception found: "+e.getMessage());
		}
	}
	public void deleteOld(long t) {
		// Selects only this teacher's notices with updated below t, so each row carries the
		// attachment fields needed to find its file.
		String sql="select * from "+tableName + " t LEFT join notice2teacher t2 on t.id=t2.noticeId where t2.teacherId='"+cfg.getUserMgr().getId()+"' AND updated <"+String.valueOf(t)+" order by updated  ";
		ArrayList<HashMap<String,String>> items=fetchBySql(sql);
		for(int i=0;i<items.size();i++) {
			HashMap<String,String> map=items.get(i);
			File file = new File(Config.appDir + map.get("attachmentPath")+map.get("attachment"));
			// The file is removed only when its canonical path lies under the app directory; the
			// rows below are deleted either way.
			if(file.exists() && isInsideAppDir(file)) {
				Log.i("schoolapp", "deleting ntc file=" + Config.appDir + map.get("attachmentPath")+map.get("attachment"));
				file.delete();
			}
			db.delete("notice", "id="+map.get("id"), null);
			db.delete("notice2teacher", "noticeId="+map.get("id"), null);
		}
	}
	private boolean isInsideAppDir(File file) {
		try {
			String base = new File(Config.appDir).getCanonicalPath();
			// The trailing separator stops a sibling from matching: a base of /data/app alone
			// would also prefix /data/app2/x, while /data/app/ does not.
			if(!base.endsWith(File.separator)) base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch(IOException e) {
			// A path that cannot be resolved counts as outside, so the file is kept.
			return false;
		}
	}
	public HashMap <String,String> getNotice(String id){
		HashMap<String,String> map=new HashMap<String,String>();
		String sql="select * from "+tableName+" where id= '"+id+"'";
		ArrayList <HashMap<String,String>> a=fetchBySql(sql);
		// An empty map, never null, is returned when no row has this id.
		if(a.size()>0) map=a.get(0);
		return(map);
	}
	public ArrayList  <HashMap<String,String>> fetchBySql(String sql){
		// The notices field is replaced on every call and the same list is returned, so a caller's
		// earlier list is not refilled.
		notices=new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql,null);
		while (cursor.moveToNext()) {
			HashMap<String,String> map=new HashMap<String,String>();
			for(String a:attr){
				map.put(a,cursor.getString(cursor.getColumnIndex(a)));
			}
			map.put("icon", String.valueOf(R.drawable.news));
			map.put("ItemTitle",cursor.getString(cursor.getColumnIndex("title")));
			// ItemDate keeps the first ten characters of publishDate; a shorter value throws
			// StringIndexOutOfBoundsException.
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")).substring(0,10));
			String to=cfg.getStr(R.string.to)+": "+cursor.getString(cursor.getColumnIndex("groupName"))+"  "+cursor.getString(cursor.getColumnIndex("studentName"));
			map.put("subTitle",to);
			// attachmentIcon is set only for rows with a non-empty attachment, so callers must
			// handle its absence.
			if(!cursor.getString(cursor.getColumnIndex("attachment")).equals("")) 
				map.put("attachmentIcon", String.valueOf(R.drawable.attachment));
			notices.add(map);
	       }
		cursor.close();
		return notices;
	}
	public ArrayList  <HashMap<String,String>> getNotices(){
		String sql="select * from "+tableName + " t LEFT join notice2teacher t2 on t.id=t2.noticeId where t2.teacherId='"+cfg.getUserMgr().getId()+"' order by updated desc, id desc ";
		return fetchBySql(sql);
	}
	public ArrayList  <HashMap<String,String>> getNoticesByDate(String publishDate){
		String sql="select * from "+tableName + " t LEFT join notice2teacher t2 on t.id=t2.noticeId where t2.teacherId='"+cfg.getUserMgr().getId()+"' AND publishDate= '"+publishDate+"' order by id desc ";
		return fetchBySql(sql);
	}
	public ArrayList  <HashMap<String,String>> getNoticesByGroup(String groupId){
		String sql;
		// GROUP BY n.id collapses the extra rows the notice2group join gives a notice linked to
		// several groups.
		if(groupId.equals("0")) // "0" means ALL
			sql="select n.* from notice n LEFT join notice2group n2g on n2g.noticeId=n.id LEFT join notice2teacher t2 on n.id=t2.noticeId where t2.teacherId='"+cfg.getUserMgr().getId()+"' group by n.id ORDER BY publishDate DESC, id desc";
		else
			sql="select n.* from notice n LEFT join notice2group n2g on n2g.noticeId=n.id LEFT join notice2teacher t2 on n.id=t2.noticeId where t2.teacherId='"+cfg.getUserMgr().getId()+"' AND n2g.groupId='"+groupId+"' group by n.id ORDER BY publishDate DESC, id desc";
		return fetchBySql(sql);
	}
	public int getNew(){
		int cnt=0;
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("updated", ""+this.getUpdated()));
		String ret= httpClient.doPost("teacher/getNotice", nvps);
		try{
			JSONArray jsonRet=new JSONArray(ret);
			// The count is the number of records the server returned, not the number stored; a
			// response that fails to parse yields 0.
			cnt=jsonRet.length();
			if(cnt>0) {
				this.addNew(jsonRet);
			}

		}catch(Exception e){
			e.printStackTrace();
			Log.i("schoolapp",e.getMessage()+"  Exception found");
		}
		return(cnt);	
	}
}
