/*
 * Robolectric tests of the blood sugar screens. Rows are written straight into the bloodsugars
 * table through bs, and the person's diabetes type is stored through diabetesType before any
 * screen is built. Each test then drives the tab host, its entry form, list and chart with the
 * steps inherited from BloodTestBase. It checks shown text, drawn line colours and database
 * counts. Type 2 keeps the value during the meal on screen; type 1 hides it.
 */
package at.zallelia.plustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.gui.BloodSugarChartActivity;
import at.zallelia.plustime.model.gui.BloodSugarDetailActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Blood sugar entries and diabetes type, filter, chart with its help, report. */
@RunWith(RobolectricTestRunner.class)
public class BloodSugarTest extends BloodTestBase {

	/**
	 * Every value is stored as a string, and the date is stored as epoch milliseconds. A zero
	 * shows as "-": for type 1, the row before 100, after 0 lists as "100/- mg/dl", which the
	 * delete check in the first test expects.
	 */
	private void bs(Calendar when, int before, int after, int during, float hba1c) {
		insert("bloodsugars", "date", when.getTimeInMillis(), "before", before, "after", after, "during", during,
				"hba1c", hba1c, "personId", person.id);
	}

	/**
	 * Saved through the person, so screens built afterwards with this person see the new type.
	 */
	private void diabetesType(int type) {
		person.diabetesType = type;
		person.save();
	}

	@Test
	public void addEditDeleteEntriesAndChangeType() {
		// Type 2 keeps the during field visible, as the next lines check.
		diabetesType(2);
		Activity features = Robolectric.buildActivity(FeatureSelectionActivity.class,
				new Intent(app, FeatureSelectionActivity.class).putExtra(Person.EXTRA_PERSON, person)).setup().get();
		click(features, "Blutzucker");
		// Builds the host from the intent the feature screen started, after a Parcel round trip,
		// so the person extra has to survive parceling.
		ActivityController<BloodSugarTabHost> host = opened(BloodSugarTabHost.class);
		// On opening, the host has already started the entry form; form builds that form from its
		// intent.
		BloodSugarDetailActivity form = form(BloodSugarDetailActivity.class);
		assertEquals("Blutzucker eintragen", text(form, R.id.headerTitle));
		assertEquals(View.VISIBLE, form.findViewById(R.id.bs_during).getVisibility());
		// On an empty field the first plus gives 90 (see the refusal test) and the second gives
		// 91, which the row shows.
		click(form, R.id.plus_before);
		click(form, R.id.plus_before);
		type(form, R.id.bs_after, "140");
		// Minus on the empty during field also gives 90, the third value in the row.
		click(form, R.id.minus_during);
		// HbA1c uses a decimal comma and is listed with two decimals, as "6,50 %".
		type(form, R.id.bs_hba1c, "6,5");
		pickDate(form, R.id.bs_date, day(1, 0));
		click(form, R.id.btn_save);
		assertTrue(form.isFinishing());
		// Pausing and resuming the host reloads the list the saved entry goes to.
		back(host);
		ListView list = list(host);
		assertEquals("91/140/90 mg/dl", row(list, 0, R.id.bs_values));
		assertEquals("6,50 %", row(list, 0, R.id.bs_values_hba1c));

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		form = form(BloodSugarDetailActivity.class);
		assertEquals("Blutzucker bearbeiten", text(form, R.id.headerTitle));
		assertEquals("6,50", text(form, R.id.bs_hba1c));
		type(form, R.id.bs_after, "150");
		// Plus, then "-": no value during the meal.
		click(form, R.id.plus_during);
		type(form, R.id.bs_during, "-");
		// The header save button saves the form as btn_save does.
		click(form, R.id.headerButtonSave);
		back(host);
		assertEquals("91/150/- mg/dl", row(list, 0, R.id.bs_values));

		// "Typ": type 1 has no value during the meal.
		click(host.get(), R.id.footerButtonChangeType);
		// The first dialog item sets type 1 in the persons table, and the list drops the during
		// value at once.
		choose(0);
		assertEquals(1, number("SELECT diabetesType FROM persons WHERE _id = " + person.id));
		assertEquals("91/150 mg/dl", row(list, 0, R.id.bs_values));
		// Back on the feature screen, "Blutzucker" opens with the new type.
		click(features, "Blutzucker");
		assertEquals("91/150 mg/dl", row(list(opened(BloodSugarTabHost.class)), 0, R.id.bs_values));

		// Together with the edited row, these two give the three rows deleteOneSelectedAndAll
		// needs.
		bs(day(2, 9), 100, 0, 0, 0f);
		bs(day(3, 9), 110, 0, 0, 0f);
		back(host);
		// With newest first, the long press removes yesterday's row and the checked second row
		// removes day 3. Only the day 2 row stays.
		deleteOneSelectedAndAll(host, "bloodsugars", R.id.bs_values, "100/- mg/dl");
	}

	@Test
	public void uncheckedEntryStaysAfterScrolling() {
		// Eight rows, two per day over days 1 to 4 at 8 and 9 o'clock, with values 100 to 107, so
		// the list runs past the screen.
		for (int i = 0; i < 8; i++)
			bs(day(i % 4 + 1, 8 + i / 4), 100 + i, 0, 0, 0f);
		uncheckedAfterScrollingStays(host(BloodSugarTabHost.class), "bloodsugars");
	}

	@Test
	public void formRefusesWrongValuesAndFutureDates() {
		diabetesType(1);
		host(BloodSugarTabHost.class);
		BloodSugarDetailActivity form = form(BloodSugarDetailActivity.class);
		assertEquals(View.GONE, form.findViewById(R.id.bs_during).getVisibility());
		EditText before = (EditText) form.findViewById(R.id.bs_before);
		// A number beyond int range is refused like any other bad value.
		before.setText("35000000000");
		refused(form, before, "Vor dem Essen ist ungültig");
		// Plus on a refused value starts again from 90.
		click(form, R.id.plus_before);
		assertEquals("90", before.getText().toString());
		before.setText("350");
		refused(form, before, "Vor dem Essen ist ungültig");
		type(form, R.id.bs_hba1c, "100,5");
		// Errors are listed one per line in field order.
		assertEquals("Vor dem Essen ist ungültig\nHbA1c ist ungültig\n", text(form, R.id.txt_error));
		type(form, R.id.bs_hba1c, "7,1");
		refused(form, before, "Vor dem Essen ist ungültig");
		before.setText("120");
		accepted(form);
		// An after value of "-" counts as a value, so the form is accepted again.
		refusedWhenEmptied(form, (EditText) form.findViewById(R.id.bs_after), before, "Nach dem Essen fehlt", "-");
		refusesFutureDate(form, R.id.bs_date);
		// No row is saved, because each attempt was refused or kept open.
		assertEquals(0, count("bloodsugars"));
	}

	@Test
	public void filterByTimeFrame() {
		bs(day(2, 9), 100, 0, 0, 0f);
		bs(day(20, 9), 110, 0, 0, 0f);
		bs(day(50, 9), 120, 0, 0, 0f);
		bs(day(125, 9), 130, 0, 0, 0f);
		// The start's background tasks remove old rows. The 125-day row goes, leaving three.
		appStarted();
		assertEquals(3, count("bloodsugars"));
		ActivityController<BloodSugarTabHost> host = host(BloodSugarTabHost.class);
		BloodSugarTabHost screen = host.get();
		ListView list = list(host);
		// The week frame holds only the row from 2 days ago.
		assertEquals("Letzte Woche", text(screen, R.id.time_frame));
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.clearFiltered).getVisibility());
		click(screen, R.id.time_frame);
		// The second item, a month, adds the row from 20 days ago.
		choose(1);
		assertEquals("Letzter Monat", text(screen, R.id.time_frame));
		assertEquals(2, list.getCount());
		// Clearing shows the widest frame, all three rows, and hides the clear button.
		click(screen, R.id.clearFiltered);
		assertEquals("Letzte 3 Monate", text(screen, R.id.time_frame));
		assertEquals(3, list.getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.clearFiltered).getVisibility());
	}

	@Test
	public void chartWithBackForwardAndItsHelp() {
		diabetesType(2);
		bs(day(1, 9), 95, 140, 120, 6.5f);
		bs(day(2, 9), 100, 150, 125, 6.6f);
		ActivityController<BloodSugarTabHost> host = host(BloodSugarTabHost.class);
		Activity chart = tab(host, 1);
		// With type 2 and two days of values, lines in blue, green and yellow are all drawn.
		assertTrue(drawsLine(chart, Color.BLUE) && drawsLine(chart, Color.GREEN) && drawsLine(chart, Color.YELLOW));
		weekBackAndForward(chart);

		click(host.get(), R.id.footerButtonHelp);
		assertEquals("file:///android_asset/help/2/blood_sugar.html", started().getStringExtra("EXTRA_FILE"));
	}

	@Test
	public void chartKeepsItsLinesWhenRecreated() {
		diabetesType(2);
		bs(day(1, 9), 95, 140, 120, 6.5f);
		bs(day(2, 9), 100, 150, 125, 6.6f);
		host(BloodSugarTabHost.class);
		// A chart built and recreated on its own, outside the host; the base resets _self before
		// each test.
		ActivityController<BloodSugarChartActivity> chart = Robolectric.buildActivity(BloodSugarChartActivity.class,
				new Intent(app, BloodSugarChartActivity.class).putExtra(Person.EXTRA_PERSON, person)).setup().recreate();
		// Lets work posted during recreation finish before drawing is checked.
		idle();
		assertTrue(drawsLine(chart.get(), Color.GREEN) && drawsLine(chart.get(), Color.YELLOW));
	}

	@Test
	public void sendReportToDoctor() throws Exception {
		diabetesType(2);
		bs(day(1, 9), 95, 140, 120, 6.5f);
		ActivityController<BloodSugarTabHost> host = host(BloodSugarTabHost.class);
		tab(host, 1);
		click(host.get(), R.id.headerButtonSend);
		// report checks the chooser and mail and returns the PDF's first page text, which must
		// name the person, the type and the HbA1c.
		String pdf = report(started(), "Blutzucker von Anna Berger");
		assertTrue(pdf, pdf.contains("Anna Berger") && pdf.contains("Diabetes-Typ: Typ 2") && pdf.contains("6,50"));
	}
}
