/*
 * Drives CalAty against the server's calendar. The list first shows this month, with the school
 * holiday dated today. The date picker then moves forty days forward and back, and the other
 * months' events must appear.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.teacher.R;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends SchoolAppRun {

	/**
	 * Opens the picker through the datePick menu item, sets the day and presses OK, then waits for
	 * the title, which showMonth sets before it redraws the list.
	 */
	private static void pick(CalAty calendar, Calendar day) throws Exception {
		shadowOf(calendar).clickMenuItem(R.id.datePick);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> Config.getYearAndMonth(day).equals(calendar.getTitle().toString()));
	}

	@Test
	public void theMonthsEventsOfTheSchoolAndAnotherMonthFromThePicker() throws Exception {
		CalAty calendar = openModule(login(TEL, PASSWORD), R.string.calendar);
		ListView list = calendar.findViewById(R.id.list);
		waitUntil(() -> titles(list).contains("Holiday: School holiday"));
		Calendar today = Calendar.getInstance();
		assertEquals(Config.getYearAndMonth(today), calendar.getTitle().toString());
		// The formatter pads month and day with zeros, which matches the yyyy-MM-dd form of
		// ItemDate.
		String date = String.format("%1$tY-%1$tm-%1$td", today);
		assertEquals(date, ((Map<?, ?>) list.getAdapter().getItem(titles(list).indexOf("Holiday: School holiday"))).get("ItemDate"));
		assertTrue(!titles(list).contains("Open day"));

		Calendar later = Calendar.getInstance();
		// Forty days always lands in a different month whatever today is, since no month has forty
		// days.
		later.add(Calendar.DATE, 40);
		pick(calendar, later);
		assertTrue(titles((ListView) calendar.findViewById(R.id.list)).contains("Activity: Parents' day"));
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.DATE, -40);
		pick(calendar, earlier);
		assertTrue(titles((ListView) calendar.findViewById(R.id.list)).contains("Staff development day"));
	}
}
