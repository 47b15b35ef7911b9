/*
 * Holds one school's row from the school table as a map of strings keyed by the names in attr, and
 * every getter reads that map rather than the database. The constructor loads whichever row the
 * table returns first, and init(id) swaps in the row with that id. addSchool stores a JSON school
 * record, inserting it when its id is new or rewriting it when its updated value is higher, then
 * downloads its picture and calendar files. When no school is loaded yet, the first school added
 * becomes the loaded one.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolMgr extends SchoolAppDBHelper {
	/**
	 * The columns copied between the table and the map; addSchool also reads each of them as a key
	 * of the incoming JSON.
	 */
	private String tableName = "school";
	private String schoolId;
	private String attr[] = new String[] { "id", "name", "enName", "areaCode", "tel", "link", "address",
			"attachmentPath", "schoolPic", "calendar", "schoolCalendar", "updated", "homeworkSignature", "modules",
			"teacherCalendar", "schoolTeacherCalendar" };

	/**
	 * Stays empty when the table has no rows, so getSchoolId, getSchoolName and the other lookups
	 * then return null.
	 */
	private HashMap<String, String> mapSchool = new HashMap<String, String>();
	private ArrayList<HashMap<String, String>> subjects;

	public SchoolMgr(Context ctx) {
		super(ctx);
		// Takes the first row only, with no id filter; init(id) later replaces it with a chosen
		// school.
		Cursor cursor = db.rawQuery("select * from school limit 1", null);
		if (cursor.getCount() == 0) {
			Log.i("schoolapp", "school not found, return ...");
		} else {
			while (cursor.moveToNext()) {
				for (String s : attr) {
					mapSchool.put(s, cursor.getString(cursor.getColumnIndex(s)));
				}
			}
			Log.i("schoolapp", "mapSchool=" + mapSchool.toString());
		}
		cursor.close();
	}

	/*
	 * fetch school info from db
	 */
	public void init(String id) {
		schoolId = id;
		// A fresh map, so an unknown id leaves it empty rather than keeping the previous school.
		mapSchool = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("select * from school where id=?", new String[] { id });
		while (cursor.moveToNext()) {
			for (String s : attr) {
				mapSchool.put(s, cursor.getString(cursor.getColumnIndex(s)));
			}
		}

		cursor.close();

		Log.i("schoolapp", "SchoolMgr init id=" + id + " mapSchool=" + mapSchool.toString());
	}

	public void addSchool(JSONObject jsonObj) {
		try {
			// Every attr key is read with getString before the insert, so a record missing any of
			// them throws, is caught below, and inserts nothing.
			if (!isExist(tableName, "id", jsonObj.getString("id"))) {
				ContentValues values = new ContentValues();
				Log.i(this.toString(), "addSchool jsonObj=" + jsonObj);
				for (String s : attr) {
					values.put(s, jsonObj.getString(s));
				}

				db.insert(tableName, null, values);

				// Makes the first added school the loaded one when none was loaded, as with an
				// empty table at construction.
				if (getSchoolId() == null) {
					init(jsonObj.getString("id"));
				}

			} else {

				Log.i(this.toString(), "schoolMgr addNew isExist id=" + jsonObj.getString("id"));

				// Both values are compared as integers, and the row is rewritten only when the
				// incoming value is strictly greater than this school's stored one: stored 5 with
				// incoming 7 updates, while incoming 5 changes nothing.
				Cursor cursor = db.rawQuery("select updated from school where id=?", new String[] { jsonObj.getString("id") });
				cursor.moveToFirst();
				int updated = cursor.getInt(0);
				cursor.close();
				if (jsonObj.getInt("updated") > updated) {
					Log.i("schoolapp", "mapSchool existing updated=" + updated + " new="
							+ jsonObj.getInt("updated") + " going to update");
					this.update(jsonObj);
					// Only the loaded school is reloaded, so another school's update does not switch it.
					if (jsonObj.getString("id").equals(getSchoolId()))
						init(jsonObj.getString("id"));
				}
			}

			// Each non-empty file name is downloaded with the school's attachmentPath; these run
			// after the insert or the update, and also when the record was unchanged.
			if (!jsonObj.getString("schoolPic").equals("")) {
				Config.download(jsonObj.getString("schoolPic"), jsonObj.getString("attachmentPath"));
			}

			if (!jsonObj.getString("schoolCalendar").equals("")) {
				Config.download(jsonObj.getString("schoolCalendar"), jsonObj.getString("attachmentPath"));
			}

			if (!jsonObj.getString("schoolTeacherCalendar").equals("")) {
				Config.download(jsonObj.getString("schoolTeacherCalendar"), jsonObj.getString("attachmentPath"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception on addSchool");
		}
	}

	/**
	 * Splits the modules column on commas, falling back to the four default modules when it is
	 * null; an empty string gives a list holding one empty entry.
	 */
	public ArrayList getModules() {
		String[] arrMod;
		if (getSchool().get("modules") == null) {
			arrMod = "message,notice,homework,leave".split(",");
		} else {
			arrMod = getSchool().get("modules").split(",");
		}
		return new ArrayList<String>(Arrays.asList(arrMod));
	}

	public boolean enabledModule(String m) {
		String str;
		if (getSchool().get("modules") == null) {
			str = "message,notice,homework,leave";
		} else {
			str = getSchool().get("modules");
		}
		// Each name in the comma list is matched whole, so "work" is not enabled by "homework".
		return Arrays.asList(str.split(",")).contains(m);
	}

	public HashMap<String, String> getSchool() {
		return mapSchool;
	}

	public String getSchoolName() {
		return mapSchool.get("name");
	}

	public HashMap<String, String> getSchoolById(String id) {
		return mapSchool;
	}

	public String getSchoolId() {
		return mapSchool.get("id");
	}

	public JSONObject getSubject(String subjectId) {
		try {
			// Subjects are parsed as a JSON array from the map's sjt entry; a parse failure is
			// logged and null returned, as is an id that no entry matches.
			JSONArray subjects = new JSONArray(mapSchool.get("sjt"));
			for (int i = 0; i < subjects.length(); i++) {
				JSONObject jsonSubject = subjects.getJSONObject(i);
				if (jsonSubject.getString("id").equals(subjectId)) {
					Log.i("schoolapp", "getSubject  jsonSubject=" + jsonSubject);
					return jsonSubject;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception on get subjects info");
		}
		return null;
	}

	public boolean checkSubscription() {

		// Starts true, so a subscription value or end date that cannot be parsed leaves the method
		// returning true.
		boolean letgo = true;

		JSONObject json;
		Date endDate;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();

		// today's date as a day-only string
		String strDate = sdf.format(c.getTime());
		try {

			json = new JSONObject(mapSchool.get("subscription"));
			endDate = sdf.parse(json.getString("endDate"));

			Date today = sdf.parse(strDate);
			// Both sides are day-only dates, so on the end day itself today is not before endDate
			// and the result is false.
			letgo = today.before(endDate);
			if (!letgo)
				Log.i("schoolapp", "subscription expired id=" + json.getString("id") + " endDate=" + endDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return letgo;

	}

	/**
	 * Builds the teacher calendar file's path from appDir, attachmentPath and the stored
	 * teacherCalendar name, or returns an empty string when that value is absent or empty.
	 */
	public String getCalendarPath() {
		String path = "";
		String strKey = "teacherCalendar";
		if (mapSchool.containsKey(strKey)) {
			if (mapSchool.get(strKey) != null && !mapSchool.get(strKey).equals(""))
				path = Config.appDir + mapSchool.get("attachmentPath") + "/"
						+ mapSchool.get(strKey);
		}
		return path;
	}

	public String getPicPath() {
		String path = "";
		// schoolPic is the picture's link, and download() keeps the file under its last part.
		String pic = mapSchool.get("schoolPic");
		if (!pic.equals("")) {
			// For example, a pic ending in /img/logo.png gives appDir, then attachmentPath, then
			// /logo.png.
			path = Config.appDir + mapSchool.get("attachmentPath") + "/" + pic.substring(pic.lastIndexOf("/") + 1);
		}
		return path;
	}

	public void update(JSONObject jsonObj) {
		update(tableName, attr, jsonObj);
	}
}
