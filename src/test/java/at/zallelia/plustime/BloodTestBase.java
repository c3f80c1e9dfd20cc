package at.zallelia.plustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.gui.BloodPressureChartActivity;
import at.zallelia.plustime.model.gui.BloodSugarChartActivity;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the blood pressure and blood sugar tests share: a fresh database with a client whose
 * doctor has a mail address, the tab host started as the feature screen starts it, and the
 * steps a user takes on these screens.
 */
@Config(shadows = { TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Group.class, TabShadows.Tabs.class,
		TabShadows.Children.class })
public abstract class BloodTestBase {
	static final SimpleDateFormat DAY = new SimpleDateFormat("dd.MM.yyyy");

	final Application app = RuntimeEnvironment.getApplication();
	SQLiteDatabase db;
	Person person;

	@After
	public void closeDatabase() {
		// The database helper is a static singleton: close it so the next test opens its own.
		PlustimeDatabase.getInstance(app).close();
	}

	@Before
	public void freshDatabase() {
		db = PlustimeDatabase.getInstance(app).getDatabase();
		BloodPressureChartActivity._self = null;
		BloodSugarChartActivity._self = null;
		long doc = insert("persons", "firstname", "Karl", "lastname", "Huber", "type", Person.TYPE_DOC, "mail",
				"huber@example.at");
		long id = insert("persons", "firstname", "Anna", "lastname", "Berger", "type", Person.TYPE_CLIENT, "docId", doc,
				"sex", Person.FEMALE);
		Cursor c = db.query("persons", Person.ALL_COLUMNS, "_id = " + id, null, null, null, null);
		c.moveToFirst();
		person = new Person(c);
		c.close();
	}

	long insert(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		return db.insert(table, null, values);
	}

	long count(String table) {
		return DatabaseUtils.queryNumEntries(db, table);
	}

	long number(String sql) {
		return DatabaseUtils.longForQuery(db, sql, null);
	}

	/** The given hour of the day so many days ago. */
	static Calendar day(int daysAgo, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	static String day(int daysAgo) {
		return DAY.format(day(daysAgo, 12).getTime());
	}

	<T extends Activity> ActivityController<T> host(Class<T> tabHost) {
		ActivityController<T> host = Robolectric.buildActivity(tabHost,
				new Intent(app, tabHost).putExtra(Person.EXTRA_PERSON, person)).setup();
		idle();
		return host;
	}

	/** The host comes back to the front, as after a form is closed. */
	static void back(ActivityController<?> host) {
		host.pause().resume();
		idle();
	}

	static Activity tab(ActivityController<? extends TabActivity> host, int index) {
		host.get().getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		return host.get().getCurrentActivity();
	}

	static ListView list(ActivityController<? extends TabActivity> host) {
		return (ListView) host.get().getCurrentActivity().findViewById(android.R.id.list);
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The screen last started, its intent handed through a Parcel as the system does. */
	<T extends Activity> ActivityController<T> opened(Class<T> cls) {
		Parcel parcel = Parcel.obtain();
		started().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return screen;
	}

	/** The app starts with its EULA accepted, and its background tasks run. */
	void appStarted() {
		PlustimePreferenes.getSharedPreferences(app).edit().putBoolean("eula_accepted", true).commit();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Robolectric.buildActivity(MainActivity.class).setup();
		background.runAll();
	}

	<T extends Activity> T form(Class<T> cls) {
		Intent intent = started();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void click(Activity a, String label) {
		ArrayList<View> views = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void pickDate(Activity a, int id, Calendar c) {
		click(a, id);
		((DatePickerDialog) dialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		ok();
	}

	static void pickTime(Activity a, int id, int hour, int minute) {
		click(a, id);
		((TimePickerDialog) dialog()).updateTime(hour, minute);
		ok();
	}

	/** Touch a row, hold it for a long press and let go. */
	static void longPress(ListView list, int position) {
		View row = list.getChildAt(position);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * On a list of three: a long press shows the menu only (no entry opens as well) and "Löschen"
	 * removes that entry; "Alle" shows check boxes and the checked one goes; Delete removes all.
	 */
	void deleteOneSelectedAndAll(ActivityController<? extends TabActivity> host, String table, int valuesId, String left) {
		ListView list = list(host);
		longPress(list, 0);
		assertNull(started());
		choose(1);
		ok();
		assertEquals(2, count(table));
		click(host.get(), R.id.footerButtonSelectAll);
		list.getChildAt(1).findViewById(R.id.delete_check).performClick();
		click(host.get().getCurrentActivity(), R.id.delete_confirm);
		ok();
		assertEquals(1, list.getCount());
		assertEquals(left, row(list, 0, valuesId));
		click(host.get(), R.id.headerButtonDelete);
		ok();
		assertEquals(0, count(table));
	}

	/**
	 * On a list longer than the screen: the first entry is checked, scrolled out of view and back,
	 * then unchecked; deleting the selection keeps it.
	 */
	void uncheckedAfterScrollingStays(ActivityController<? extends TabActivity> host, String table) {
		ListView list = list(host);
		long entries = count(table);
		click(host.get(), R.id.footerButtonSelectAll);
		list.getChildAt(0).findViewById(R.id.delete_check).performClick();
		for (int i = 0; i < 4; i++)
			list.scrollListBy(list.getHeight());
		idle();
		for (int i = 0; i < 4; i++)
			list.scrollListBy(-list.getHeight());
		idle();
		list.getChildAt(0).findViewById(R.id.delete_check).performClick();
		click(host.get().getCurrentActivity(), R.id.delete_confirm);
		ok();
		assertEquals(entries, count(table));
	}

	/** The first error shown, with Save disabled and the field marked. */
	static void refused(Activity form, EditText field, String message) {
		assertEquals(message + "\n", text(form, R.id.txt_error));
		assertFalse(form.findViewById(R.id.btn_save).isEnabled());
		assertNotNull(field.getCompoundDrawables()[2]);
	}

	static void accepted(Activity form) {
		assertEquals(View.GONE, form.findViewById(R.id.txt_error).getVisibility());
		assertTrue(form.findViewById(R.id.btn_save).isEnabled());
	}

	/** An emptied field is refused as the focus moves on, and accepted once filled again. */
	static void refusedWhenEmptied(Activity form, EditText field, View next, String message, String again) {
		field.requestFocus();
		field.setText("");
		next.requestFocus();
		refused(form, field, message);
		field.requestFocus();
		field.setText(again);
		next.requestFocus();
		accepted(form);
	}

	/** A date after today is refused with a dialog and set back to today; the form stays open. */
	static void refusesFutureDate(Activity form, int dateId) {
		pickDate(form, dateId, day(-1, 0));
		click(form, R.id.btn_save);
		assertEquals("Ungültiges Datum", shadowOf(dialog()).getTitle());
		assertEquals(day(0), text(form, dateId));
		assertFalse(form.isFinishing());
	}

	/** With values yesterday and the day before: lines this week, none a week back, then forward. */
	static void weekBackAndForward(Activity chart) {
		assertEquals(day(6) + " - " + day(0), text(chart, R.id.nav_date));
		assertEquals(View.GONE, chart.findViewById(R.id.forward).getVisibility());
		click(chart, R.id.backward);
		assertEquals(day(13) + " - " + day(7), text(chart, R.id.nav_date));
		assertFalse(drawsLine(chart, Color.RED));
		click(chart, R.id.forward);
		assertEquals(day(6) + " - " + day(0), text(chart, R.id.nav_date));
		assertTrue(drawsLine(chart, Color.RED));
	}

	/** Whether the chart, as drawn now, joins two values by a line of this colour. */
	static boolean drawsLine(Activity chart, int color) {
		View view = ((ViewGroup) chart.findViewById(R.id.chart)).getChildAt(0);
		final List<Integer> colours = new ArrayList<Integer>();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				colours.add(paint.getColor());
			}
		});
		return colours.contains(color);
	}

	/** Checks the mail handed to the chooser (to the doctor, with the PDF) and reads the PDF. */
	static String report(Intent chooser, String subject) throws Exception {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("huber@example.at", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Guten Tag Karl Huber,"));
		File pdf = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "plustime/Anna_Berger.pdf"), pdf);
		PdfReader reader = new PdfReader(pdf.getPath());
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		return text;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
