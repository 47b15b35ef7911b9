/*
 * Checks the homework module against the server: the tabs with their row counts, a row's subject
 * colour and code, and the detail screen with its downloaded attachment. It also checks the order
 * of the manager's filters and adding homework through AddHwkAty, then pulling to see it. The
 * helpers and seeded data come from SchoolAppRun and the server.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.teacher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeworkTest extends SchoolAppRun {

	/**
	 * Keeps each row's id in list order, so the asserts check order as well as membership.
	 */
	private static List<String> ids(List<HashMap<String, String>> rows) {
		List<String> ids = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	@Test
	public void tabsByGroupThenSubjectAndRowsWithTheSubjectsColourAndCode() throws Exception {
		HwkAty homework = openModule(login(TEL, PASSWORD), R.string.homework);
		// Tabs run All, then the groups, then the subjects. Counts pair with tabs by index, and
		// All's 4 equals both the groups' 3+1 and the subjects' 2+2.
		String[] tabs = { homework.getString(R.string.all), "1A", "1B", "Mathematics", "English" };
		int[] counts = { 4, 3, 1, 2, 2 };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], homework.getActionBar().getTabAt(i).getText());
			assertEquals(counts[i], tab(homework, i).getAdapter().getCount());
		}
		ListView maths = tab(homework, 3);
		View row = maths.getAdapter().getView(titles(maths).indexOf("Worksheet 5: fractions"), null, maths);
		// SchoolAppAdapter paints the bgColor view with the row's colour instead of showing it as
		// text.
		assertEquals(Color.parseColor("#6D3131"), ((ColorDrawable) row.findViewById(R.id.bgColor).getBackground()).getColor());
		assertEquals("MA", ((TextView) row.findViewById(R.id.code)).getText().toString());
		clickRow(maths, "Worksheet 5: fractions");
		Intent intent = shadowOf(homework).getNextStartedActivity();
		assertEquals(HwkDetailAty.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("id"));
	}

	@Test
	public void theDetailShowsTheSubjectDatesAndAttachmentAndOpensIt() throws Exception {
		login(TEL, PASSWORD);
		HwkDetailAty detail = Robolectric.buildActivity(HwkDetailAty.class, new Intent().putExtra("id", "1")).setup().get();
		HashMap<String, String> hwk = Config.getConfig().getHwkMgr().getHomework("1");
		assertEquals("Mathematics", text(detail, R.id.subjectName));
		assertEquals("MA", text(detail, R.id.code));
		assertEquals(hwk.get("publishDate"), text(detail, R.id.publishDate));
		assertEquals(hwk.get("handinDate"), text(detail, R.id.handinDate));
		assertEquals("worksheet5.txt", text(detail, R.id.attachment));
		File file = new File(Config.appDir + "school1/worksheet5.txt");
		// The attachment is downloaded in the background, so the test waits for a non-empty file
		// before clicking it open.
		waitUntil(() -> file.length() > 0);
		click(detail, R.id.attachment);
		assertEquals(file.getPath(), shadowOf(detail).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void theListsFilterBySubjectDueDateAndGroup() throws Exception {
		login(TEL, PASSWORD);
		HwkMgr hwkMgr = Config.getConfig().getHwkMgr();
		// Order matters: argument 0 returns the same four ids in a different order from group 0,
		// so each query sorts in its own way.
		assertEquals(Arrays.asList("4", "1"), ids(hwkMgr.getHomeworksBySubject(1)));
		assertEquals(Arrays.asList("1", "2", "3"), ids(hwkMgr.getHomeworksBySubject(-1)));
		assertEquals(Arrays.asList("2", "3", "1", "4"), ids(hwkMgr.getHomeworksBySubject(0)));
		assertEquals(Arrays.asList("4", "2", "1"), ids(hwkMgr.getHomeworksByGroup(101)));
		assertEquals(Arrays.asList("4", "3", "2", "1"), ids(hwkMgr.getHomeworksByGroup(0)));
	}

	@Test
	public void aPullShowsTheNewHomeworkAndTheAddFormGivesSome() throws Exception {
		HwkAty homework = openModule(login(TEL, PASSWORD), R.string.homework);
		// This homework is posted straight to the server, so only the refresh can bring it into
		// tab 2.
		post("12", "homework/add", "groupId=102&subjectId=2&title=Spelling+list&handinDate=2030-01-01");
		homework.onRefresh();
		waitUntil(() -> titles(tab(homework, 2)).contains("Spelling list"));

		shadowOf(homework).clickMenuItem(R.id.add);
		AddHwkAty add = next(homework);
		// Submitting with an empty title must stop at the title toast; the spinners already hold a
		// first choice, so group and subject pass.
		click(add, R.id.submit);
		assertEquals(add.getString(R.string.title) + " " + add.getString(R.string.isRequired), ShadowToast.getTextOfLatestToast());
		type(add, R.id.title, "Times tables");
		type(add, R.id.handinDate, "2030-02-01");
		click(add, R.id.submit);
		waitUntil(add::isFinishing);
		assertEquals("The homework is given", ShadowToast.getTextOfLatestToast());
		homework.onRefresh();
		// The new homework must show under both group tabs, because the default group choice
		// reaches both groups.
		waitUntil(() -> titles(tab(homework, 1)).contains("Times tables") && titles(tab(homework, 2)).contains("Times tables"));
		// Last, a pull without network is checked on the same screen.
		pullWithoutNetwork(homework, homework);
	}
}
