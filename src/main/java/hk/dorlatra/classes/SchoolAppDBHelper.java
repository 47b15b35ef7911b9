/*
 * Keeps a local SQLite copy of school data (schools, teachers, pings, messages, notices, homework,
 * leave, schedules and their link tables) and a sync watermark in shared preferences. The
 * constructor opens one database connection, and every later instance reuses it. Android calls
 * onCreate or onUpgrade on that first open to build or migrate the schema. Callers pass JSON
 * records to insert and update, which look up the row by its id with isExist and, on success,
 * raise the watermark through setUpdated when the record carries an updated value. getUpdated
 * reads the watermark back, and cleanData empties every table and clears the stored preferences.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class SchoolAppDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "schoolapp.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version on the
     * next open. Each raise needs a matching step in onUpgrade and the same schema change in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 10;
    // shared by all helper instances; opened once in the constructor
    protected static SQLiteDatabase db;
    protected SharedPreferences settings;
    protected SharedPreferences.Editor editor;
    /**
     * Preference key under which the watermark is stored. While it stays empty, getUpdated returns
     * 0 and setUpdated stores nothing.
     */
    protected String lastUpdateKey = "";
    /**
     * Cached watermark, where 0 means not yet read, so getUpdated goes back to the preferences
     * whenever it sees 0.
     */
    protected int lastUpdate = 0;
    protected Config cfg = Config.getConfig();

    /**
     * cfg.init must run before getSettings so the preferences come from this context. Only the
     * first helper opens the database. getWritableDatabase is where SQLiteOpenHelper runs onCreate
     * on a new file, or onUpgrade when the stored version is below 10. Later instances skip this
     * and share that connection even when built with another context.
     */
    public SchoolAppDBHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        cfg.init(context);
        settings = cfg.getSettings();
        editor = settings.edit();
        if(db == null){
            db = this.getWritableDatabase();
            Log.i("schoolapp", " db path="+db.getPath());
        }
    }

    public void dump(String tableName, String[] attr){
        Log.i("schoolapp", tableName+" dump start");
        // Reads every column of every row but logs only the names listed in attr. A name not in
        // the table gives index -1 and is left out of the map, so a log line can hold fewer
        // entries than attr.
        Cursor dbCursor = db.rawQuery("select * from '" + tableName +"' ",null);
        while(dbCursor.moveToNext()) {
            HashMap<String, String> item = new HashMap<String, String>();
            for (String a : attr) {
                int index = dbCursor.getColumnIndex(a);
                if (index >= 0)
                    item.put(a, dbCursor.getString(index));
            }
            Log.i("schoolapp", item.toString());
        }
        dbCursor.close();
    }

    public boolean insert(String tableName, String[] attr, JSONObject jsonObj){
        boolean isInsert = false;
        try {
            // The id check makes insert skip duplicates: a record whose id is already stored
            // leaves that row untouched and returns false.
            if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                ContentValues values = new ContentValues();
                // Every name in attr must be a key of jsonObj. getString throws on a missing key,
                // which jumps to the catch before db.insert, so nothing is written and false comes
                // back. Numbers are stored in their string form, for example 42 becomes "42".
                for (String a : attr)
                     values.put(a, jsonObj.getString(a));

                db.insert(tableName, null, values);
                // The watermark is raised only after the row is written, and setUpdated ignores
                // values not above the cached one.
                if (jsonObj.has("updated"))
                    setUpdated(jsonObj.getInt("updated"));

                Log.i(this.toString(), tableName + " addNew id=" + jsonObj.getString("id"));
                isInsert = true;
            }
            else{
                Log.i(this.toString(), tableName + " addNew isExist id=" + jsonObj.getString("id"));
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), tableName +" addNew Exception found");
            Log.i(this.toString(), e.getMessage());
        }
        return  isInsert;
    }

    public boolean isExist( String TableName, String dbField, String fieldValue) {
        boolean isEx = false;
        // Only fieldValue is bound as a ? parameter; the table and column names go straight into
        // the SQL text, so they must be plain identifiers. The result is true if any row matches,
        // for example isExist("ping", "id", "7") is true when a ping with id 7 is stored.
        String Query = "Select * from '" + TableName + "' where " + dbField + " = ? ";
        Cursor cursor = db.rawQuery(Query, new String[]{fieldValue});
        if(cursor.getCount() > 0) {
            isEx = true;
        }
        cursor.close();
        return isEx;
    }

    public boolean isExistCompound( String TableName, String dbField, String fieldValue, String dbField2, String fieldValue2) {
        boolean isEx = false;
        // Works like isExist, but both pairs must match in the same row. This suits tables with no
        // id column, such as notice2group with groupId and noticeId.
        String Query = "Select * from '" + TableName +"' where "+ dbField + " = ? AND " + dbField2 + " = ? ";
        Cursor cursor = db.rawQuery(Query, new String[]{fieldValue, fieldValue2});
        if(cursor.getCount() > 0) {
            isEx = true;
        }
        cursor.close();
        return isEx;
    }

    public void cleanData(){
        // This clears every stored preference, including the sync watermark, and the cached
        // watermark too, so the next getUpdated reads "0" from storage.
        editor.clear().commit();
        lastUpdate = 0;
        // group is back-quoted because it is an SQL keyword. Tables are emptied, not dropped, so
        // the schema and stored version stay as they are.
        String[] ary =  {  "DELETE FROM school;",
                "DELETE FROM `group`; ",
                "DELETE FROM pingpong ;",
                "DELETE FROM teacher ;",
                "DELETE FROM subject ;",
                "DELETE FROM ping;",
                "DELETE FROM sent ;",
                "DELETE FROM message ;",
                "DELETE FROM message2group ;",
                "DELETE FROM notice ;",
                "DELETE FROM homework ;",
                "DELETE FROM notice2group ;",
                "DELETE FROM leave ;",
                "DELETE FROM schedule ;",
                "DELETE FROM schedule_day ;",
                "DELETE FROM homework_reply ;",
                "DELETE FROM ping2teacher  ",
                "DELETE FROM message2teacher  ",
                "DELETE FROM notice2teacher ",
                "DELETE FROM homework2teacher  ",
                "DELETE FROM leave2teacher "
        };
        // One try wraps the whole loop, so the first statement that throws stops it. Every table
        // after that one in the array keeps its rows, while the preferences are already cleared by
        // then.
        try {
            for(int i = 0; i < ary.length; i++ ) {
                Log.i(this.toString(), ary[i]);
                db.execSQL(ary[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() );
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This is the full version-10 schema for a fresh install, already holding every column and
        // table the upgrade steps add. Any new change must go both here and in a new upgrade step.
        // The parameter db shadows the static field, which is still null here because
        // getWritableDatabase has not returned yet.
        String[] ary = {
                "CREATE TABLE school ( id INTEGER PRIMARY KEY, name CHAR, enName CHAR, areaCode CHAR, tel CHAR, link CHAR, address CHAR, attachmentPath CHAR, schoolPic CHAR, calendar CHAR, schoolCalendar CHAR, teacherCalendar CHAR, schoolTeacherCalendar CHAR, updated INTEGER, homeworkSignature INTEGER, modules CHAR);",
                "CREATE TABLE `group` (  id INTEGER, name CHAR ); ",
                "CREATE TABLE pingpong ( id INTEGER PRIMARY KEY, `pingId` INTEGER, `content` CHAR, `created` INTEGER, `attachment` CHAR, `attachmentPath` CHAR, `teacherId` INTEGER, `status` INTEGER, `type` INTEGER  );",
                "CREATE TABLE teacher ( id INTEGER PRIMARY KEY, schoolId CHAR, name CHAR, areaCode CHAR, tel CHAR, title CHAR, email CHAR, groupsInCharge CHAR, status INTEGER  );",
                "CREATE TABLE subject ( id INTEGER PRIMARY KEY, name CHAR, code CHAR );",
                "CREATE TABLE ping ( id INTEGER PRIMARY KEY, sender CHAR, teacherId INTEGER, title CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, updated INTEGER, publishDate CHAR, status INTEGER, pushType INTEGER, refId INTEGER, needReply INTEGER, pingFieldAnswer CHAR );",
                "CREATE TABLE sent ( id INTEGER PRIMARY KEY, sender CHAR, teacherId INTEGER, title CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, updated INTEGER, publishDate CHAR, status INTEGER, pushType INTEGER, refId INTEGER, needReply INTEGER, pingFieldAnswer CHAR );",
                "CREATE TABLE message ( id INTEGER PRIMARY KEY, content CHAR, pushType INTEGER, refId INTEGER, updated INTEGER, publishDate CHAR, groupName CHAR, studentName CHAR, sender CHAR  );",
                "CREATE TABLE message2group (  groupId INTEGER, messageId INTEGER );",
                "CREATE TABLE notice ( id INTEGER PRIMARY KEY, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, expiryDate CHAR, needReply INTEGER, updated INTEGER, publishDate CHAR, groupName CHAR, studentName CHAR, sender CHAR, attachments CHAR );",
                "CREATE TABLE homework ( id INTEGER PRIMARY KEY, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER, groupName CHAR  );",
                "CREATE TABLE notice2group (  groupId INTEGER, noticeId INTEGER );",
                "CREATE TABLE leave ( id INTEGER PRIMARY KEY, content CHAR, startDate CHAR, ampmStartDate CHAR, endDate CHAR, ampmEndDate CHAR, remark CHAR, created CHAR, leaveType INTEGER, status CHAR, updated INTEGER, studentName CHAR  );",
                "CREATE TABLE schedule ( id INTEGER PRIMARY KEY, schoolId INTEGER, type CHAR, title CHAR, sDate CHAR, eDate CHAR, created CHAR, updated INTEGER  );",
                "CREATE TABLE schedule_day (  scheduleId INTEGER, sDate CHAR  );",
                "CREATE TABLE homework_reply ( id INTEGER PRIMARY KEY, studentId INTEGER, publishDate CHAR, userId INTEGER, status INTEGER, updated INTEGER );",
                "CREATE TABLE ping2teacher ( pingId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE message2teacher ( messageId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE notice2teacher ( noticeId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE homework2teacher ( homeworkId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE leave2teacher ( leaveId INTEGER , teacherId INTEGER) ",
                "create index index_sjt on homework(subjectId);",
                "create index index_pub on homework(publishDate);",
                "create index index_handin on homework(handinDate);"
        };
        // A throwing statement is logged and ends the loop without rethrowing. onCreate still
        // returns normally, the version is recorded as 10, and the tables after that statement are
        // not created.
        try {
            for(int i = 0; i < ary.length; i++ ) {
                Log.i(this.toString(), ary[i]);
                db.execSQL(ary[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() );
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each upgradeVn moves the schema from version n to n+1. The checks are not else-if, so
        // every step above oldVersion runs in order; for example, oldVersion 7 runs upgradeV7,
        // upgradeV8 and upgradeV9. upgradeV1 to upgradeV4 and upgradeV9 have no catch, so a throw
        // leaves onUpgrade. Because SQLiteOpenHelper runs onUpgrade in a transaction, the version
        // then stays at oldVersion. upgradeV5 to upgradeV8 catch and log instead, so a failing
        // statement skips the rest of that step while the upgrade continues.
        Log.i("schoolapp", " DBHelper onUpgrade: oldVersion="+oldVersion+" newVersion="+newVersion);
        if(oldVersion < 2) {
            upgradeV1(db);
        }
        if(oldVersion < 3) {
            upgradeV2(db);
        }
        if(oldVersion < 4) {
            upgradeV3(db);
        }
        if(oldVersion < 5) {
            upgradeV4(db);
        }
        if(oldVersion < 6){
            upgradeV5(db);
        }
        if(oldVersion < 7){
            upgradeV6(db);
        }
        if(oldVersion < 8){
            upgradeV7(db);
        }
        if(oldVersion < 9){
            upgradeV8(db);
        }
        if(oldVersion < 10){
            upgradeV9(db);
        }
    }

    private void upgradeV1(SQLiteDatabase db) {
        // Creates the same pingpong table that onCreate builds, for databases made before it
        // existed.
        String sql = "CREATE TABLE pingpong ( id INTEGER PRIMARY KEY, `pingId` INTEGER, `content` CHAR, `created` INTEGER, `attachment` CHAR, `attachmentPath` CHAR, `teacherId` INTEGER, `status` INTEGER, `type` INTEGER );";
        db.execSQL(sql);
        Log.i(this.toString(), sql);
    }

    private void upgradeV2(SQLiteDatabase db) {
        String sql = "ALTER TABLE school ADD modules CHAR;";
        db.execSQL(sql);
        Log.i(this.toString(), sql);

        // Fills the new column for rows already present, so an existing school gets a fixed module
        // list instead of null.
        sql = "UPDATE school set modules='leave,homework,notice,message';";
        db.execSQL(sql);
        Log.i(this.toString(), sql);
    }

    private void upgradeV3(SQLiteDatabase db) {
        // DEFAULT 0 gives existing ping rows 0 in both new columns instead of null.
        String sql = "ALTER TABLE ping ADD pushType INTEGER DEFAULT 0;";
        Log.i(this.toString(), sql);
        db.execSQL(sql);

        sql =  "ALTER TABLE ping ADD refId INTEGER DEFAULT 0;";
        Log.i(this.toString(), sql);
        db.execSQL(sql);
    }

    private void upgradeV4(SQLiteDatabase db) {
        // The columns are added one statement at a time because SQLite ALTER TABLE adds a single
        // column per statement.
        String[] ary = {
                "ALTER TABLE ping ADD teacherId INTEGER DEFAULT 0",
                "ALTER TABLE ping ADD pingFieldAnswer CHAR;",
                "ALTER TABLE ping ADD fileName CHAR;",
                "ALTER TABLE ping ADD attachment CHAR;",
                "ALTER TABLE ping ADD attachmentPath CHAR;",
                "ALTER TABLE ping ADD attachmentUrl CHAR;",
                "ALTER TABLE ping ADD needReply INTEGER DEFAULT 0;",
        };
        for(int i = 0; i < ary.length; i++ ) {
            Log.i(this.toString(), ary[i]);
            db.execSQL(ary[i]);
        }
    }

    private void upgradeV5(SQLiteDatabase db) {
        // The DEFAULT gives existing message and notice rows the fixed sender text 'Admin'.
        String[] ary =  {
                "ALTER TABLE message ADD sender CHAR DEFAULT 'Admin' ",
                "ALTER TABLE notice ADD sender CHAR DEFAULT 'Admin' "
        };
        try {
            for(int i = 0; i < ary.length; i++ ) {
                Log.i(this.toString(), ary[i]);
                db.execSQL(ary[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() );
        }
    }

    private void upgradeV6(SQLiteDatabase db) {
        String id = "";
        // Reads the id of a single teacher row (limit 1, so the loop stops on that row) to use as
        // the owner of every existing record below. With no teacher row, id stays "" and the link
        // rows get an empty teacherId.
        Cursor cursor = db.rawQuery("select * from teacher limit 1", null);
        if(cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
            }
            Log.i(this.toString(), "current user id=" + id);
        }
        cursor.close();

        // New teacher rows default to status 1 and schedule rows to a fixed type text. Each insert
        // ... select copies every existing ping, message, notice, homework and leave id into its
        // new link table, paired with that teacher id, so old records stay linked.
        String[] ary =  {
                "ALTER TABLE teacher ADD status INTEGER DEFAULT 1 ",
                "ALTER TABLE schedule ADD type CHAR DEFAULT '假期' ",
                "ALTER TABLE ping ADD title CHAR ",
                "CREATE TABLE ping2teacher ( pingId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE message2teacher ( messageId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE notice2teacher ( noticeId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE homework2teacher ( homeworkId INTEGER , teacherId INTEGER) ",
                "CREATE TABLE leave2teacher ( leaveId INTEGER , teacherId INTEGER) ",
                "insert into ping2teacher select id, '"+id+"' from ping",
                "insert into message2teacher select id, '"+id+"' from message",
                "insert into notice2teacher select id, '"+id+"' from notice",
                "insert into homework2teacher select id, '"+id+"' from homework",
                "insert into leave2teacher select id, '"+id+"' from leave"
        };

        try {
            for(int i = 0; i < ary.length; i++ ) {
                Log.i(this.toString(), ary[i]);
                db.execSQL(ary[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() );
        }
    }

    private void upgradeV7(SQLiteDatabase db) {
        // No defaults are given, so existing school rows hold null in both new calendar columns.
        String[] ary =  {
                "ALTER TABLE school ADD teacherCalendar CHAR ",
                "ALTER TABLE school ADD schoolTeacherCalendar CHAR "
        };
        try {
            for(int i = 0; i < ary.length; i++ ) {
                Log.i(this.toString(), ary[i]);
                db.execSQL(ary[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() );
        }
    }

    private void upgradeV8(SQLiteDatabase db) {
        // Statements run in array order inside one try, so sent is created only when every
        // statement before it succeeds.
        String[] ary =  {
                "ALTER TABLE leave ADD status CHAR DEFAULT '' ",
                "update leave set status='Pending' where sta=0",
                "update leave set status='Active' where sta=1",
                "CREATE TABLE sent ( id INTEGER PRIMARY KEY, sender CHAR, teacherId INTEGER, title CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, updated INTEGER, publishDate CHAR, status INTEGER, pushType INTEGER, refId INTEGER, needReply INTEGER, pingFieldAnswer CHAR );"
        };
        try {
            for(int i = 0; i < ary.length; i++ ) {
                Log.i(this.toString(), ary[i]);
                db.execSQL(ary[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), e.getMessage() );
        }
    }

    private void upgradeV9(SQLiteDatabase db) {
        // Existing notices get '' in attachments rather than null.
        String[] ary =  {
                "ALTER TABLE notice ADD attachments CHAR DEFAULT '' ",
        };
        for(int i = 0; i < ary.length; i++ ) {
            Log.i(this.toString(), ary[i]);
            db.execSQL(ary[i]);
        }
    }

    public int getUpdated(){
        int upd = 0;
        // With an empty key the method returns 0 and leaves the cache alone.
        if(lastUpdateKey.equals("")){
            Log.i("schoolapp", "getUpdated lastUpdateKey is empty");
        }
        else {
            // Only a 0 cache triggers a read, so once a non-zero value is cached later calls skip
            // the preferences. A stored "0" or a missing key is read again on each call. A stored
            // value that is not a number makes Integer.valueOf throw. Example: a stored "1500" is
            // cached as 1500 and returned.
            if (lastUpdate == 0)
                lastUpdate = Integer.valueOf(settings.getString(lastUpdateKey, "0"));

            upd = lastUpdate;
            Log.i("schoolapp", "getUpdated lastUpdateKey=" + lastUpdateKey + " lastUpdate=" + lastUpdate);
        }

        return  upd;
    }
    public void setUpdated(int update){
        if(lastUpdateKey.equals("")){
            Log.i("schoolapp", "setUpdated lastUpdateKey is empty");
        }
        else {
            // The watermark only moves forward: with a cache of 1500, 1400 is ignored, while 1600
            // is cached and committed as "1600". The check uses the cache alone, which is 0 until
            // getUpdated or an earlier call fills it, so before then any positive value is
            // written.
            if (update > lastUpdate) {
                lastUpdate = update;
                editor.putString(lastUpdateKey, String.valueOf(update)).commit();
                Log.i("schoolapp", "setUpdated lastUpdateKey=" + lastUpdateKey + " update=" + update);
            }
        }
    }

    public boolean update(String tableName, String[] attr, JSONObject jsonObj){
        boolean isUpdate = false;
        try {
            // This is the counterpart of insert: only an existing id is changed. An unknown id is
            // logged and returns false without inserting, so a new record has to go through
            // insert.
            if (!isExist(tableName, "id", jsonObj.getString("id"))) {
                Log.i(this.toString(), tableName + " update id=" + jsonObj.getString("id"));
            } else {
                ContentValues values = new ContentValues();
                for (String a : attr)
                    values.put(a, jsonObj.getString(a));

                // Only the columns named in attr are overwritten, and other columns keep their
                // values. As in insert, a key missing from jsonObj throws before db.update, and
                // the method returns false.
                db.update(tableName, values, "id = ?", new String[] {jsonObj.getString("id") } );
                if(jsonObj.has("updated"))
                    setUpdated(jsonObj.getInt("updated"));

                Log.i(this.toString(), tableName + " update success id=" + jsonObj.getString("id"));
                isUpdate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(this.toString(), tableName +" update Exception found");
            Log.i(this.toString(), e.getMessage() );
        }
        return  isUpdate;
    }

}
