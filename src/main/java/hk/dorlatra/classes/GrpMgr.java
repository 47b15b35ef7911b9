/*
 * Stores groups (id and name) in the local SQLite table `group` and links them to messages and
 * notices through the message2group and notice2group tables. The add methods insert a group only
 * when its id is new, and a link only when that pair is missing, so syncing the same JSON again
 * adds no duplicates. The three list methods each return an "all" entry with id "0", followed by
 * the groups that have homework, messages or notices, ordered by name. Each row is a map keyed by
 * the column names in attr. The methods use db, cfg, isExist and isExistCompound from
 * SchoolAppDBHelper.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.teacher.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrpMgr extends SchoolAppDBHelper{
	/**
	 * "group" is an SQL keyword, which is why the statements quote the table name.
	 */
	private String tableName = "group";

    /**
     * Column names copied from each cursor row into the result maps, in the same order as the
     * insert in addOne().
     */
    private String[] attr = { 
    	"id",//0
        "name" 
    };
    
	public GrpMgr(Context context) {
		super(context);
	}

    /**
     * An id that already exists keeps its stored name; the new name is ignored.
     */
    public void addOne( String id,  String name ){
        // check if exist to avoid conflict
        if(!isExist(this.tableName, "id", id)){
            // The insert has no column list, so the two values must match the table's column
            // order: id, then name.
            String sql = "insert into `group` values (?, ?);";
            db.execSQL(sql,new String[]{id,name});
            Log.i(this.toString(), "GroupMgr addOne id="+id+" name="+name);
        }else{
            Log.i(this.toString(), "GroupMgr addOne isExist id="+id);
        }

    }

    /*
        Save the groups {id, name} of a message and link them to the message
    */
    public void addMessage2group( JSONArray ary, String messageId){
        // A single try wraps the whole loop, so an element missing "id" or "name" stops the
        // remaining elements. Groups and links inserted before that point stay in the database.
        try {
            for (int i=0;i<ary.length();i++){
                JSONObject jsonObj = ary.getJSONObject(i);

                //add to group
                addOne(jsonObj.getString("id"), jsonObj.getString("name"));

                //add to message2group
                if (!isExistCompound("message2group", "groupId", jsonObj.getString("id"),"messageId",messageId)){
                    String sql = "insert into `message2group` ( groupId, messageId) values (?, ?);";
                    db.execSQL(sql,new String[]{jsonObj.getString("id"), messageId});
                }else {
                    Log.i(this.toString(), "addMessage2group  isExist id="+jsonObj.getString("id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() + "addMessage2group Exception found");
        }
    }

    /*
    Save the groups {id, name} of a notice and link them to the notice
    */
    public void addNotice2group( JSONArray ary, String noticeId){
        // Follows the same steps as addMessage2group, with links keyed by noticeId in
        // notice2group.
        try {
            for (int i=0;i<ary.length();i++){
                JSONObject jsonObj = ary.getJSONObject(i);

                //add to group
                addOne(jsonObj.getString("id"), jsonObj.getString("name"));

                //add to notice2group
                if (!isExistCompound("notice2group", "groupId", jsonObj.getString("id"),"noticeId",noticeId)){
                    String sql = "insert into `notice2group` ( groupId, noticeId) values (?, ?);";
                    db.execSQL(sql,new String[]{jsonObj.getString("id"), noticeId});
                }else {
                    Log.i(this.toString(), "addNotice2group  isExist id="+jsonObj.getString("id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() + "addNotice2group Exception found");
        }
    }

    /*
    @return  ArrayList<HashMap<String, String>>   List of groups
   */
    public ArrayList<HashMap<String, String>>  getHwkGroup() {
        Cursor cursor;
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();;
        HashMap<String, String> map;

         // add special item all
        map = new HashMap<String, String>();
        // The leading entry has id "0" and the localized "all" label. It is always first, and it
        // is present even when no group has homework.
        map.put("id", "0");
        map.put("name", this.cfg.getStr(R.string.all));
        ret.add(map);

        // The inner join leaves out groups with no homework, and DISTINCT merges a group linked to
        // several homework rows into one row.
        cursor = db.rawQuery("SELECT DISTINCT g . * " +
                        "FROM `group` g " +
                        "JOIN homework h ON h.groupId = g.id " +
                        " ORDER BY g.name ", null
        );


        while (cursor.moveToNext()) {
            map = new HashMap<String, String>();
            for (String element:attr) {
                map.put(element, cursor.getString(cursor.getColumnIndex(element)));
            }

            ret.add(map);
        }

        cursor.close();
        return ret;
    }

    /*
    @return  ArrayList<HashMap<String, String>>   List of groups
   */
    public ArrayList<HashMap<String, String>> getMsgGroup() {
        Cursor cursor;
        ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();;
        HashMap<String, String> map;

         // add special item all
        map = new HashMap<String, String>();
        map.put("id", "0");
        map.put("name", this.cfg.getStr(R.string.all));
        ret.add(map);

        // Same approach as getHwkGroup, but it keeps only groups that have at least one row in
        // message2group.
        cursor = db.rawQuery("select distinct g.* from 'group' g "
                        + "join message2group m2g on m2g.groupId= g.id  order by g.name "
                ,null
        );


        while (cursor.moveToNext()) {
            map = new HashMap<String, String>();
            for (String element:attr) {
                map.put(element, cursor.getString(cursor.getColumnIndex(element)));
            }

            ret.add(map);
        }

        cursor.close();
        return ret;
    }

    /*
    @return  ArrayList<HashMap<String, String>>   List of groups
    */
   public ArrayList<HashMap<String, String>> getNtcGroup() {
       Cursor cursor;
       ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();;
       HashMap<String, String> map;

       // add special item all
       map = new HashMap<String, String>();
       map.put("id", "0");
       map.put("name", this.cfg.getStr(R.string.all));
       ret.add(map);

       // Same approach as getHwkGroup, but it keeps only groups that have at least one row in
       // notice2group.
       cursor = db.rawQuery("select distinct g.* from 'group' g "
                       + "join notice2group n2g on n2g.groupId= g.id "
                       + " order by g.name "
               ,null
       );


       while (cursor.moveToNext()) {
           map = new HashMap<String, String>();
           for (String element:attr) {
               map.put(element, cursor.getString(cursor.getColumnIndex(element)));
           }

           ret.add(map);
       }

       cursor.close();
       return ret;
   }
}
