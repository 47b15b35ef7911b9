/*
 * Robolectric test of the schedule module. It shows one tab per day of the month, selects today's
 * tab, and lists on each day's page the homework set, the homework handed in and the notices.
 * Confirming the date picker switches the tabs to the chosen month, selects the chosen day and
 * titles the screen with Config.getYearAndMonth. Reopening the module after a homework is added on
 * the server toasts the count of new homework.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends SchoolAppRun {

	@Test
	public void todaysTabListsItsHomeworkAndNoticesAndNewHomeworkIsCounted() throws Exception {
		MainActivity main = login(TEL, PASSWORD);
		SduAty schedule = openModule(main, R.string.schedule);
		Calendar today = Calendar.getInstance();
		// The tab count equals the month's length, e.g. 30 tabs in a 30-day month.
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), schedule.getActionBar().getTabCount());
		// Tabs are zero-based while days start at 1, so day 15 is tab 14.
		int day = today.get(Calendar.DATE) - 1;
		assertEquals(day, schedule.getActionBar().getSelectedNavigationIndex());
		View page = page(schedule, day);
		assertEquals(Arrays.asList("Write a diary"), titles((ListView) page.findViewById(R.id.listHomework)));
		assertEquals(Arrays.asList("Worksheet 5: fractions"), titles((ListView) page.findViewById(R.id.listHomeworkHandin)));
		assertEquals(Arrays.asList("School closed for the holiday"), titles((ListView) page.findViewById(R.id.listNotice)));

		shadowOf(schedule).clickMenuItem(R.id.datePick);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MONTH, 1);
		// later feeds the expected title and tab count, so its day is set to match the day picked
		// below.
		later.set(Calendar.DATE, 3);
		picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), 3);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> Config.getYearAndMonth(later).equals(schedule.getTitle().toString()));
		assertEquals(later.getActualMaximum(Calendar.DAY_OF_MONTH), schedule.getActionBar().getTabCount());
		// Day 3 is tab index 2.
		assertEquals(2, schedule.getActionBar().getSelectedNavigationIndex());

		post("12", "homework/add", "groupId=102&subjectId=2&title=Spelling+list&handinDate=2030-01-01");
		SduAty again = openModule(main, R.string.schedule);
		// The toast is the count of new homework followed by the newHomeworks string, "1" here.
		waitUntil(() -> ("1" + again.getString(R.string.newHomeworks)).equals(ShadowToast.getTextOfLatestToast()));
	}
}
