/*
 * Checks the leave module. Rows built from the server's leaves show the type name, student and
 * status icon, and they open LveDetailAty with its fields. An empty list shows the noRecord row
 * until a pull brings in a new leave.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import hk.dorlatra.teacher.R;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaveTest extends SchoolAppRun {

	@Test
	public void rowsShowTypeDatesStudentAndStatusAndOpenTheDetail() throws Exception {
		LveAty leaves = openModule(login(TEL, PASSWORD), R.string.leave);
		LveFragment fragment = (LveFragment) leaves.getFragmentManager().findFragmentById(R.id.msg_container);
		ListView list = fragment.getListView();
		// leaveType is an index into aryLeaveType, so a title reads as the type name, a colon,
		// then the content.
		String[] types = leaves.getResources().getStringArray(R.array.aryLeaveType);
		assertEquals(Arrays.asList(types[0] + ": Fever", types[2] + ": Family trip"), titles(list));
		Map<?, ?> pending = (Map<?, ?>) list.getAdapter().getItem(0), active = (Map<?, ?>) list.getAdapter().getItem(1);
		// Icons are held as the drawable id in string form, which is how SimpleAdapter takes an
		// image resource.
		assertEquals(String.valueOf(R.drawable.leave_pending), pending.get("icon"));
		assertEquals(String.valueOf(R.drawable.leave_active), active.get("icon"));
		assertEquals("Lam Wing Sze", pending.get("subTitle"));

		clickRow(list, 1);
		Intent intent = shadowOf(leaves).getNextStartedActivity();
		LveDetailAty detail = start(intent);
		assertEquals("Family trip", text(detail, R.id.content));
		assertEquals("Ng Tsz Hin", text(detail, R.id.from));
		assertEquals(types[2], text(detail, R.id.leaveType));
		// On the detail screen, the start and end dates carry their AM or PM half-day suffix.
		assertEquals(active.get("startDate") + " AM", text(detail, R.id.startDate));
		assertEquals(active.get("endDate") + " PM", text(detail, R.id.endDate));
		assertEquals("Approved by the class teacher", text(detail, R.id.remark));
	}

	@Test
	public void aPullIntoTheEmptyListShowsTheNewLeaveThatThenOpens() throws Exception {
		// Emptying the server's leaves before login makes the fragment open on the single noRecord
		// row.
		server.data.put("leaves", new JSONArray());
		LveAty leaves = openModule(login(TEL, PASSWORD), R.string.leave);
		LveFragment fragment = (LveFragment) leaves.getFragmentManager().findFragmentById(R.id.msg_container);
		assertEquals(Arrays.asList(leaves.getString(R.string.noRecord)), titles(fragment.getListView()));
		// updated is Unix seconds set 100 seconds ahead of now; the other fields match the seeded
		// leaves' shape.
		server.data.getJSONArray("leaves").put(new JSONObject().put("id", "4").put("groupId", "101").put("studentName", "Tsang Ka Ho")
				.put("content", "Flu").put("startDate", "2030-01-02").put("ampmStartDate", "AM").put("endDate", "2030-01-03")
				.put("ampmEndDate", "PM").put("remark", "").put("leaveType", "0").put("created", "2030-01-01")
				.put("status", "Pending").put("updated", System.currentTimeMillis() / 1000 + 100));
		fragment.onRefresh();
		String[] types = leaves.getResources().getStringArray(R.array.aryLeaveType);
		waitUntil(() -> titles(fragment.getListView()).contains(types[0] + ": Flu"));
		// The new row must open a detail screen just like the seeded rows do.
		clickRow(fragment.getListView(), types[0] + ": Flu");
		assertEquals(LveDetailAty.class.getName(), shadowOf(leaves).getNextStartedActivity().getComponent().getClassName());
		// Ends by checking that a pull without network is handled on both the activity and its
		// fragment.
		pullWithoutNetwork(leaves, fragment);
	}
}
