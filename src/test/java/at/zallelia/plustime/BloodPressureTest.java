/*
 * Robolectric tests of the blood pressure screens, built on the helpers of BloodTestBase (host,
 * form, tab, row, pickers, count, report). Rows are either entered through the detail form or put
 * straight into the bloodpressures table with bp. The tests cover adding, editing and deleting
 * through the tab host's list, validation of the form, the time frame and time of day filter, the
 * chart tab, the mailed PDF report, and the removal of old entries when the app starts.
 */
package at.zallelia.plustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import at.zallelia.plustime.model.gui.BloodPressureDetailActivity;

import java.io.File;
import java.util.Calendar;

import org.achartengine.model.XYSeriesExtended;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Blood pressure entries, filter, chart, report and the purge at start. */
@RunWith(RobolectricTestRunner.class)
public class BloodPressureTest extends BloodTestBase {

	/**
	 * Inserts straight into the table for the base's person, with an empty description, bypassing
	 * the form.
	 */
	private void bp(Calendar when, int systolic, int diastolic, int puls) {
		insert("bloodpressures", "date", when.getTimeInMillis(), "systolic", systolic, "diastolic", diastolic, "puls", puls,
				"description", "", "personId", person.id);
	}

	@Test
	public void addEditAndDeleteEntries() {
		ActivityController<BloodPressureTabHost> host = host(BloodPressureTabHost.class);
		// No entry yet: the list opens the form at once.
		BloodPressureDetailActivity form = form(BloodPressureDetailActivity.class);
		assertEquals("Blutdruck eintragen", text(form, R.id.headerTitle));
		// The row later reads 121/85 59, so one plus step from a default of 120 gives 121, and one
		// minus step from 60 gives 59.
		click(form, R.id.plus_systolic);
		type(form, R.id.bp_diastolic, "85");
		click(form, R.id.minus_puls);
		type(form, R.id.bp_note, "nach dem Spaziergang");
		pickDate(form, R.id.bp_date, day(1, 0));
		pickTime(form, R.id.bp_time, 10, 15);
		assertEquals(day(1), text(form, R.id.bp_date));
		click(form, R.id.btn_save);
		assertTrue(form.isFinishing());
		// Going back to the list makes it show the newly saved entry.
		back(host);
		ListView list = list(host);
		assertEquals(1, list.getCount());
		// Row format is systolic/diastolic followed by the pulse.
		assertEquals("121/85 59", row(list, 0, R.id.bp_values));
		assertEquals("nach dem Spaziergang", row(list, 0, R.id.bp_description));

		// A row opens the entry for editing.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		form = form(BloodPressureDetailActivity.class);
		assertEquals("Blutdruck bearbeiten", text(form, R.id.headerTitle));
		type(form, R.id.bp_systolic, "140");
		// The header save button saves the same as btn_save.
		click(form, R.id.headerButtonSave);
		back(host);
		assertEquals("140/85 59", row(list, 0, R.id.bp_values));

		bp(day(2, 9), 150, 95, 80);
		bp(day(3, 9), 130, 80, 70);
		back(host);
		// The base helper gets the table, the value view and the row text 150/95 80 of the entry
		// it works on.
		deleteOneSelectedAndAll(host, "bloodpressures", R.id.bp_values, "150/95 80");
	}

	@Test
	public void uncheckedEntryStaysAfterScrolling() {
		for (int i = 0; i < 8; i++)
			bp(day(i % 4 + 1, 8 + i / 4), 120 + i, 80, 60);
		uncheckedAfterScrollingStays(host(BloodPressureTabHost.class), "bloodpressures");
	}

	@Test
	public void formRefusesWrongValuesAndFutureDates() {
		bp(day(1, 9), 120, 80, 60);
		ActivityController<BloodPressureTabHost> host = host(BloodPressureTabHost.class);
		click(host.get(), R.id.headerButtonNew);
		BloodPressureDetailActivity form = form(BloodPressureDetailActivity.class);
		EditText systolic = (EditText) form.findViewById(R.id.bp_systolic);
		systolic.requestFocus();
		systolic.setText("301");
		// 301 is refused and 300 below is accepted, so 300 is the highest systolic value.
		refused(form, systolic, "Systolisch ist ungültig");
		// Moving on to diastolic and typing there keeps Save disabled while the message shows.
		form.findViewById(R.id.bp_diastolic).requestFocus();
		refused(form, systolic, "Systolisch ist ungültig");
		type(form, R.id.bp_diastolic, "85");
		refused(form, systolic, "Systolisch ist ungültig");
		systolic.setText("300");
		accepted(form);
		// Once accepted, the error icon in the right compound drawable slot is gone.
		assertNull(systolic.getCompoundDrawables()[2]);
		refusedWhenEmptied(form, (EditText) form.findViewById(R.id.bp_puls), systolic, "Puls fehlt", "70");
		refusesFutureDate(form, R.id.bp_date);
		// Only the row inserted at the start exists, so none of the refused states were saved.
		assertEquals(1, count("bloodpressures"));
	}

	@Test
	public void filterByTimeFrameAndTimeOfDay() {
		bp(day(1, 10), 120, 80, 60);
		bp(day(1, 7), 125, 82, 62);
		bp(day(20, 10), 130, 85, 65);
		BloodPressureTabHost screen = host(BloodPressureTabHost.class).get();
		ListView list = (ListView) screen.getCurrentActivity().findViewById(android.R.id.list);
		assertEquals("Letzte Woche 08:00 16:00", filter(screen));
		// With last week and 08:00-16:00, only the day 1 entry at 10:00 matches; the 07:00 one and
		// the day 20 one are outside.
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.clearFiltered).getVisibility());

		click(screen, R.id.time_frame);
		// The second time frame, last month, adds the day 20 entry: 2 rows.
		choose(1);
		assertEquals(2, list.getCount());
		pickTime(screen, R.id.day_period_start, 6, 30);
		assertEquals("Letzter Monat 06:30 16:00", filter(screen));
		// A start of 06:30 lets the 07:00 entry in: 3 rows.
		assertEquals(3, list.getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.clearFiltered).getVisibility());
		pickTime(screen, R.id.day_period_end, 9, 0);
		// An end of 09:00 leaves only the 07:00 entry, 125/82 62.
		assertEquals(1, list.getCount());
		assertEquals("125/82 62", row(list, 0, R.id.bp_values));

		click(screen, R.id.clearFiltered);
		// Clearing resets to the last three months over the whole day.
		assertEquals("Letzte 3 Monate 00:00 23:59", filter(screen));
		assertEquals(3, list.getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.clearFiltered).getVisibility());
	}

	private static String filter(Activity screen) {
		return text(screen, R.id.time_frame) + " " + text(screen, R.id.day_period_start) + " "
				+ text(screen, R.id.day_period_end);
	}

	@Test
	public void chartWithBackAndForward() {
		bp(day(1, 10), 140, 90, 75);
		bp(day(2, 10), 130, 85, 70);
		ActivityController<BloodPressureTabHost> host = host(BloodPressureTabHost.class);
		// Tab 1 is the chart; the send button is visible there.
		Activity chart = tab(host, 1);
		assertEquals(View.VISIBLE, host.get().findViewById(R.id.headerButtonSend).getVisibility());
		assertTrue(drawsLine(chart, Color.BLUE) && drawsLine(chart, Color.GREEN));
		weekBackAndForward(chart);
	}

	@Test
	public void chartSeriesKeepOneVisibilityPerPoint() {
		// Visibility is kept per point: remove(0) shifts the flags with the points, and clear()
		// drops them, so the new point's false is its own.
		XYSeriesExtended series = new XYSeriesExtended("Puls");
		series.add(0, 60, false);
		series.add(1, 62);
		assertTrue(series.getVisible(1));
		series.remove(0);
		assertTrue(series.getVisible(0));
		series.clear();
		series.add(0, 61, false);
		assertFalse(series.getVisible(0));
	}

	@Test
	public void sendReportToDoctor() throws Exception {
		bp(day(1, 10), 135, 88, 72);
		ActivityController<BloodPressureTabHost> host = host(BloodPressureTabHost.class);
		tab(host, 1);
		// A file where the report's folder belongs: no report is written, and no mail goes.
		File folder = new File(Environment.getExternalStorageDirectory(), "plustime");
		assertTrue(folder.createNewFile());
		click(host.get(), R.id.headerButtonSend);
		assertNull(started());
		assertTrue(folder.delete());
		click(host.get(), R.id.headerButtonSend);
		// Once the file is gone, the mail intent carries a PDF holding the person's name and the
		// value 135.
		String pdf = report(started(), "Blutdruck von Anna Berger");
		assertTrue(pdf, pdf.contains("Anna Berger") && pdf.contains("135"));
	}

	@Test
	public void entriesOlderThanThreeMonthsGoAtStart() {
		bp(day(125, 10), 120, 80, 60);
		bp(day(60, 10), 130, 85, 65);
		// The entry 125 days back is older than three months and is removed; the one 60 days back
		// stays, so 130 remains.
		appStarted();
		assertEquals(1, count("bloodpressures"));
		assertEquals(130, number("SELECT systolic FROM bloodpressures"));
	}
}
