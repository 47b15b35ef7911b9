/*
 * Tests of the messages watermark, the updated value a sync starts from, and of what a restart
 * keeps once the server's data changes: the test logs in, changes data on the server side or in
 * the manager, restarts and reads the state back.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.MsgMgr;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SchoolAppRun {

	@Test
	public void theWatermarkOnlyMovesForwardAndOutlivesTheProcess() throws Exception {
		login(TEL, PASSWORD);
		MsgMgr msgMgr = Config.getConfig().getMsgMgr();
		int mark = msgMgr.getUpdated();
		assertTrue(mark > 0);
		// A lower value is ignored, so the watermark can only move forward.
		msgMgr.setUpdated(mark - 100);
		assertEquals(mark, msgMgr.getUpdated());
		assertEquals(0, msgMgr.getNew());

		// The new message must raise the unread count to 1 and move the watermark past its earlier
		// value.
		post("12", "message/add", "groupId=102&content=Choir");
		assertEquals(1, msgMgr.getNew());
		int newer = msgMgr.getUpdated();
		assertTrue(newer > mark);
		// After a restart the manager reads the watermark back from storage, so it must still
		// equal the newer value.
		restartApp();
		assertEquals(newer, Config.getConfig().getMsgMgr().getUpdated());
	}

	@Test
	public void theSyncKeepsTheTeachersNewGroupsAndTheSchoolPicture() throws Exception {
		login(TEL, PASSWORD);
		File picture = new File(Config.getConfig().getSchoolMgr().getPicPath());
		waitUntil(() -> picture.length() > 0);
		// The teacher now has only group 101, so the next sync must shrink groupsInCharge to 1A.
		server.data.getJSONArray("teachers").getJSONObject(0).put("groups", new JSONArray().put("101"));
		restartApp();
		Robolectric.buildActivity(MainActivity.class).setup();
		// isPopulated is a private static int, read by reflection with a null target; the test
		// waits until it is 1.
		Field populated = MainActivity.class.getDeclaredField("isPopulated");
		populated.setAccessible(true);
		waitUntil(() -> populated.getInt(null) == 1);
		// A second restart makes the profile come from what the sync saved, not from memory.
		restartApp();
		assertEquals("1A", Config.getConfig().getUserMgr().getProfile().get("groupsInCharge"));
	}
}
