/*
 * Keeps the signed-in teacher as a map of the teacher table's columns, loaded from the first row
 * whose status is 1. setProfile takes a JSON profile, fills the map from it, inserts the teacher
 * when its id is new or else writes a changed groupsInCharge, and then marks the user active with
 * updateStatus(1). Getters read the map, and updateStatus changes status in both the map and the
 * row.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class UserMgr extends SchoolAppDBHelper {
	private String tableName = "teacher";
	private String attr[] = new String[] { "id", "schoolId", "name", "areaCode", "tel", "title", "email",
			"groupsInCharge", "status" };

	private HashMap<String, String> map;
	private JSONObject userProfile;

	public UserMgr(Context ctx) {
		super(ctx);
		lastUpdateKey = "lastUpdateAll";
		lastUpdate = getUpdated();
		init();
	}

	public void dump() {
		super.dump(tableName, attr);
	}

	public HashMap<String, String> getProfile() {
		return map;
	}

	public String getSchoolId() {
		return map.get("schoolId");
	}

	/**
	 * Joins id and tel with a colon before hashing, so id 12 with tel 98765432 hashes the text
	 * 12:98765432.
	 */
	public String getHash() {
		return Config.getMD5(map.get("id") + ":" + map.get("tel"));
	}

	public String getTel() {
		return map.get("tel");
	}

	public String getId() {
		return map.get("id");
	}

	public String getUserId() {
		String str;
		if (map == null) {
			Log.i(this.toString(), "user map is null, call init()");
			init();
		}
		if (map == null) {
			Log.i(this.toString(), "user map is still null, return 0");
			str = "0";
		} else {
			// With no active teacher the map is empty rather than null, so this returns null, not
			// 0.
			str = map.get("id");
		}
		return str;
	}

	private void init() {
		Log.i(this.toString(), "UserManager init");
		map = new HashMap<String, String>();
		// Only one row with status 1 is taken; with none the map is left empty, and isGuest then
		// reports true.
		Cursor cursor = db.rawQuery("select * from teacher where `status`=1 limit 1", null);
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				for (String s : attr) {
					map.put(s, cursor.getString(cursor.getColumnIndex(s)));
				}
			}
		} else {
			Log.i(this.toString(), "User not found");
		}

		cursor.close();
		Log.i(this.toString(), "user map=" + map.toString());
	}

	public void setProfile(String profile) {
		Log.i(this.toString(), "setProfile profile=" + profile);
		ContentValues values = new ContentValues();
		try {
			userProfile = new JSONObject(profile);
			// The stored groups, kept to tell below whether they change.
			String groupsInCharge = map.get("groupsInCharge");
			for (String s : attr) {
				// The map is filled before the database write; a profile that lacks a field
				// reloads it from the stored user below.
				map.put(s, userProfile.getString(s));
			}
			if (!isExist(tableName, "id", userProfile.getString("id"))) {

				for (String s : attr) {
					values.put(s, userProfile.getString(s));
				}
				// The new user is the current one, so it is stored with status 1.
				values.put("status", "1");
				db.insert(tableName, null, values);

				init();

			} else {

				// For an existing user only groupsInCharge is written to the row, and only when it
				// differs from the value held before this call; other fields change in the map
				// only.
				if (!userProfile.getString("groupsInCharge").equals(groupsInCharge)) {
					map.put("groupsInCharge", userProfile.getString("groupsInCharge"));
					ContentValues values1 = new ContentValues();
					values1.put("groupsInCharge", userProfile.getString("groupsInCharge"));
					db.update(tableName, values1, "id = ?", new String[] { map.get("id") });
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(this.toString(), e.getMessage() + "  Exception on setProfile");
			init();
		}

		// Runs even after an exception, setting status 1 on the stored user that init() reloaded.
		updateStatus(1);

	}

	/**
	 * A user counts as a guest when none is loaded or its status is 4.
	 */
	public boolean isGuest() {
		return !map.containsKey("id") || map.get("status").equals("4");
	}

	public void logout() {
		cleanData();
	}

	public void updateStatus(int s) {
		// The map is changed before the row, so the status is already updated in memory if the row
		// write fails.
		map.put("status", "" + s);
		String sql = "UPDATE " + tableName + " set status=? where id=?;";
		Log.i(this.toString(), "updateStatus SQL: " + sql);
		db.execSQL(sql, new Object[] { "" + s, map.get("id") });

	}

}
