/*
 * Keeps a local copy of the current teacher's homework, synced from the server and read back as
 * string maps for list and detail screens. getNew posts the stored updated watermark to
 * teacher/getHomework and passes the returned JSON array to addNew. addNew upserts each homework
 * row, inserts a subject row the first time it sees one, advances the watermark and links the row
 * to the current teacher in homework2teacher. The list queries join that link table on the current
 * teacher id, so they show a row only once it is linked. deleteOld removes rows older than a given
 * updated value, together with their attachment files.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

public class HwkMgr extends SchoolAppDBHelper {
	
	private String tableName = "homework";
	/**
	 * Column names copied from each server JSON object into the homework table and read back from
	 * cursors; addNew calls getString on each, so an object lacking any of them throws and ends
	 * the batch.
	 */
	private String [] attr = {
			"id",
			"groupName",
			"title",
			"subjectId",
			"groupId",
			"fileName",
			"attachment",
			"attachmentPath",
			"attachmentUrl",
			"publishDate",
			"handinDate",
			"updated"
	};

	private String [] attrSubject = {
			"id",
			"name",
			"code"
	};

	
	private HashMap<String, String> hwk;
	private ArrayList<HashMap<String, String>> homeworks;
	private ArrayList<HashMap<String, String>> subjects;
	/**
	 * Palette picked by subjectId modulo its 10 entries, so subjectId 13 gives index 3 and
	 * subjectId 0 gives the first colour.
	 */
	private String [] subjectColors = {"#2C6644", "#6D3131", "#F074D9", "#6DCA48", "#C64A6D", "#858E88", "#4B59D0", "#EBBA29", "#BB65EA", "#65B0EA"};

	/**
	 * Filter read by getHomeworks: above 0 selects one subject, -1 selects work due today or
	 * later, any other value lists everything; only getHomeworksBySubject sets it, so it persists
	 * between calls.
	 */
	private int subjectId=0;
	
	public HwkMgr(Context con) {
		super(con);
		// The watermark key includes the user id, so each teacher on the device keeps a separate
		// last-sync value.
		this.lastUpdateKey = "lastUpdateHwk_" + cfg.getUserMgr().getId(); 
		this.lastUpdate = this.getUpdated();
		this.subjects = new ArrayList<HashMap<String, String>>();
	}

	/**
	 * All items run inside one try, so the first JSON or database error skips the rest of the
	 * batch and leaves earlier items written.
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
				// Known ids are updated with every attr column; a subject row is added only when a
				// homework is first inserted, and subjectId "0" means no subject.
				if(!this.isExist(tableName, "id", jsonObj.getString("id"))) {
					db.insert(tableName, null, values);
					
					Log.i("schoolapp", "HwkMgr addNew id=" + jsonObj.getString("id") + " title=" + jsonObj.getString("title"));
					// add to subject
					if(!jsonObj.getString("subjectId").equals("0") && !this.isExist("subject", "id", jsonObj.getString("subjectId"))) {
						values = new ContentValues();
						values.put("id", jsonObj.getString("subjectId"));
				    	values.put("name", jsonObj.getString("subjectName"));
				    	values.put("code", jsonObj.getString("subjectCode"));
				    	db.insert("subject", null, values);
				    	Log.i("schoolapp", "HwkMgr addNew subject id=" + jsonObj.getString("subjectId") + " " + jsonObj.getString("subjectName") );
					}
				}
				else {
					db.update(tableName, values, "id = ?", new String[] {jsonObj.getString("id")});
					Log.i("schoolapp", "HwkMgr update id=" + jsonObj.getString("id"));
				}

				// setUpdated runs once per item, after its row is written, so items already stored
				// have been passed to it even if a later one throws.
				this.setUpdated(jsonObj.getInt("updated"));
				
				// The link is checked apart from the homework row, so homework already stored for
				// another teacher still gets linked to the current one.
				if(!this.isExistCompound("homework2teacher", "homeworkId", jsonObj.getString("id"), "teacherId", cfg.getUserMgr().getId())) {
					values = new ContentValues();
			    	values.put("homeworkId", jsonObj.getString("id"));
			    	values.put("teacherId", cfg.getUserMgr().getId());
			    	db.insertOrThrow("homework2teacher", null, values);
				}

			}
		}catch(Exception e){
			e.printStackTrace();
			Log.i("schoolapp", "HwkMgr addNew Exception found: " + e.getMessage());
		}
	}
	
	/**
	 * Selects the current teacher's homework with updated below t, removes each attachment file
	 * that resolves under the app directory, then deletes the row and its links; both deletes
	 * match only the id, so link rows of other teachers for that homework are removed too.
	 */
	public void deleteOld(long t) {
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id "
					+" join homework2teacher t2 on hwk.id=t2.homeworkId where t2.teacherId='" + cfg.getUserMgr().getId() + "' AND hwk.updated < " + t + " "
					+ "order by updated  ";
		Log.i("schoolapp", "HwkMgr deleteOld sql: " + sql);
		ArrayList<HashMap<String, String>> items = this.fetchBySql(sql);
		HashMap<String, String> map ;
		for(int i=0; i<items.size();i++) {
			map = items.get(i);

			// An empty attachment name means there is no file to remove.
			if(! map.get("attachment").equals("")){
				File file = new File(
						Config.appDir + map.get("attachmentPath") + map.get("attachment"));
				// The path is built from stored strings, so it is checked canonically first; a
				// file outside the directory is left in place, but its row is still deleted below.
				if (isInsideAppDir(file) && file.exists()) {
				    Log.i("schoolapp", "deleting homework file="+Config.appDir + map.get("attachmentPath") + map.get("attachment"));
				    file.delete();
				}
			}
			
			db.delete(tableName, "id=" + map.get("id") , null);
			db.delete("homework2teacher", "homeworkId=" + map.get("id") , null);
			
		}
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments, and ends the base with a separator so a
	 * sibling whose name shares the prefix fails: base /data/app becomes /data/app/, which
	 * /data/app2/x does not start with. An IOException counts as outside.
	 */
	private boolean isInsideAppDir(File file) {
		try {
			String base = new File(String.valueOf(Config.appDir)).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Reads one homework by bound id with its subject code and name, without the teacher filter;
	 * returns an empty map when the id is absent, and subjectName is null when the LEFT join finds
	 * no subject.
	 */
	public HashMap<String, String> getHomework(String id){
		HashMap<String, String>map = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("select hwk.*, sjt.code, sjt.name as subjectName from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id "
				+ "where hwk.id=? ", new String[]{id});
		while(cursor.moveToNext()){
			for(String s:attr){
				map.put(s, cursor.getString(cursor.getColumnIndex(s)));
			}
			int subjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
			int i = subjectId % subjectColors.length;
			map.put("bgColor", subjectColors[i]);
			
			map.put("code", cursor.getString(cursor.getColumnIndex("code")));
			map.put("subjectName", cursor.getString(cursor.getColumnIndex("subjectName")));
		}
		cursor.close();
		return map;
	}
	
	/**
	 * Turns each row into a map holding the attr columns present, bgColor, code and display keys,
	 * and replaces the homeworks field with the new list. The query must return subjectId, code,
	 * title, publishDate, handinDate and attachment, because only the attr loop checks that a
	 * column exists.
	 */
	public ArrayList<HashMap<String, String>> fetchBySql(String sql) {
		homeworks = new ArrayList<HashMap<String, String>>();
		HashMap<String, String>map;
		Cursor cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()){
        	map = new HashMap<String, String>();
    		
    		for(String s:attr){
    			int i=cursor.getColumnIndex(s);
    			// getColumnIndex returns -1 for a column the query did not select, so those attr
    			// names are skipped.
    			if( i >= 0 ) {
    				map.put(s, cursor.getString(cursor.getColumnIndex(s)));
    			}
			}
    		
    		int subjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
			int i = subjectId % subjectColors.length;
			map.put("bgColor", subjectColors[i]);
    		
    		map.put("code", cursor.getString(cursor.getColumnIndex("code")));
    		map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
    		map.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")));
    		map.put("ItemHandinDate", cfg.getStr(R.string.handinDate) + ": " + cursor.getString(cursor.getColumnIndex("handinDate")));
			
			if( ! cursor.getString(cursor.getColumnIndex("attachment")).equals("") ) {
				// The drawable id is stored as a string; the key is absent when there is no
				// attachment.
				map.put("attachmentIcon", String.valueOf(R.drawable.attachment));
			}
			homeworks.add(map);
        }
        cursor.close();

		return homeworks;
	}

	public ArrayList<HashMap<String, String>> getHomeworks(){
		homeworks = new ArrayList<HashMap<String, String>>();
		
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id"
				+" join homework2teacher t2 on hwk.id=t2.homeworkId where t2.teacherId='" + cfg.getUserMgr().getId() + "'  ";
		
		if(subjectId > 0 ){
			sql += " AND subjectId= " + subjectId + " order by id desc ";
		}
		else if(subjectId==-1) {
			// date('now') gives the current UTC date as YYYY-MM-DD, so this comparison works on
			// text in that form.
			sql += " AND handinDate >= date('now')  order by handinDate ";
		}
		else {
			sql += " order by publishDate desc ";
		}
		return this.fetchBySql(sql);
	}
	
	public ArrayList<HashMap<String, String>> getHomeworksByGroup(int id){
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id "
				+" join homework2teacher t2 on hwk.id=t2.homeworkId where t2.teacherId='" + cfg.getUserMgr().getId() + "' ";
		// An id of 0 lists all groups.
		if(id != 0)
			sql += " AND groupId= '" + id + "'";
		sql += " order by id desc ";
		
		return this.fetchBySql(sql);
	}

	public ArrayList<HashMap<String, String>> getHomeworksByDate(String publishDate){
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id "
				+" join homework2teacher t2 on hwk.id=t2.homeworkId where t2.teacherId='" + cfg.getUserMgr().getId() + "'  ";
		sql += " AND publishDate= " + DatabaseUtils.sqlEscapeString(String.valueOf(publishDate)) + " order by id desc ";
		
		return this.fetchBySql(sql);
	}

	public ArrayList<HashMap<String, String>> getHomeworksByHandin(String handinDate){
		String sql = "select hwk.*, sjt.code from homework hwk LEFT join subject sjt on hwk.subjectId=sjt.id "
				+" join homework2teacher t2 on hwk.id=t2.homeworkId where t2.teacherId='" + cfg.getUserMgr().getId() + "' ";
		sql += " AND handinDate= " + DatabaseUtils.sqlEscapeString(String.valueOf(handinDate)) + " order by id desc ";
		
		return this.fetchBySql(sql);
	}

	
	/**
	 * Stores the filter on the instance, so later getHomeworks calls keep using it.
	 */
	public ArrayList<HashMap<String, String>> getHomeworksBySubject(int id){
		this.subjectId = id;
		return this.getHomeworks();
	}
	
	/**
	 * Returns how many items the server sent even if addNew stops partway; a reply that is not a
	 * JSON array is logged and gives 0.
	 */
	public int getNew() {
		int cnt=0;

		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
    	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    	nvps.add(new BasicNameValuePair("updated", "" + this.getUpdated()));
		
		String ret = httpClient.doPost("teacher/getHomework", nvps);
		JSONArray jsonRet ;
		try {
			jsonRet = new JSONArray(ret);
			cnt = jsonRet.length();
			if(cnt > 0) {
				Log.i("schoolapp", "teacher/getHomework homework cnt= " + cnt );
				this.addNew(jsonRet);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		
		return cnt;
	}
	
	/**
	 * Returns every subject row as id, name and code maps, and also appends each map to the
	 * subjects field, which grows across calls.
	 */
	public ArrayList<HashMap<String, String>> getSubjects(){
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		HashMap<String, String>tmp ;
		Cursor cursor = db.rawQuery("select * from subject where 1 ", null);	
		while(cursor.moveToNext()){
			tmp = new HashMap<String, String>();
			for(String s:attrSubject){
				tmp.put(s, cursor.getString(cursor.getColumnIndex(s)));
			}
			ret.add(tmp);
			this.subjects.add(tmp);			
		}
		
		Log.i("schoolapp", "subjects: "+ this.subjects.toString());
		cursor.close();
		
		return ret;
	}
	
}
