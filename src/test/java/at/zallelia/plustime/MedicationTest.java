/*
 * Drives the medication feature end to end under Robolectric. Each test starts real activities
 * from intents, presses views found by their label or id, and checks the outcome in the SQLite
 * tables, the shadow alarm and notification managers, toasts and dialogs. setUp stores one client
 * row and marks the EULA as accepted before any screen opens. Started screens are taken from the
 * application's record of started intents with next(), so starts a test does not check are cleared
 * first. Results of sub-screens are handed back by hand with receiveResult.
 */
package at.zallelia.plustime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import at.zallelia.plustime.model.util.DaytimeUtil;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drugs, picture, dose, day overview, reminders and the harmless mistakes, driven
 * through the screens. Each test makes a client and opens its day overview as the feature screen
 * does; reminders are checked in the alarm manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicationTest {

	/**
	 * Milliseconds in a day; alarm intervals and trigger times below are compared with multiples
	 * of it, such as 7 * DAY for a weekly alarm.
	 */
	static final long DAY = 86400000L;

	Application app;
	SQLiteDatabase db;
	/**
	 * Row id of the client stored in setUp; the overview gets it as the "_id" extra, and the
	 * reminder and refresh tests expect it back in the intents they check.
	 */
	long personId;

	@After
	public void closeDatabase() {
		// the database helper is a static singleton: close it so the next test opens its own
		PlustimeDatabase.getInstance(app).close();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Taken from the same singleton the app uses, so rows written or read here are the ones
		// the screens see.
		db = PlustimeDatabase.getInstance(app).getDatabase();
		// Written before any screen starts, so the main screen finds the EULA already accepted.
		PlustimePreferenes.getSharedPreferences(app).edit().putBoolean("eula_accepted", true).commit();
		// Each test gets exactly one client; executeInsert returns the new row id.
		personId = db.compileStatement("INSERT INTO persons (firstname, lastname, type) VALUES ('Anna', 'Muster', 1)").executeInsert();
	}

	static void idle() {
		// Runs the main looper's pending tasks, so clicks, dialogs and posted work have finished
		// before the next assertion.
		ShadowLooper.idleMainLooper();
	}

	/** The next screen started, which must be of this class. */
	Intent next(Class<?> c) {
		// Consumes one started intent; if nothing was started it is null and the next line throws
		// instead of failing an assertion.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() takes the activity through create, start, post-create and resume and makes it
		// visible, so views and adapters are ready on return.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	<T extends Activity> T openNext(Class<T> c) {
		return open(c, next(c));
	}

	/** The main screen (EULA accepted), with the screens it opened on its own cleared. */
	MainActivity main() {
		MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
		// Drops whatever the main screen started on its own, so a later next() sees only starts
		// caused by the test's clicks.
		shadowOf(app).clearNextStartedActivities();
		return main;
	}

	/** Clicks the visible view showing this text (buttons bound by android:onClick). */
	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		idle();
	}

	static View find(View v, String text) {
		// An invisible or gone view is skipped with all its children, so a hidden view with the
		// same label is never clicked.
		if (v.getVisibility() != View.VISIBLE) return null;
		// Buttons are TextViews, so they match too; contentEquals compares characters whatever
		// CharSequence type the text has.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		// Depth-first over the children in order; the first match wins, so with repeated labels
		// the earliest view in the tree is pressed.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	static void click(Activity a, int id, int times) {
		// All presses run before one idle; four presses of plus_morning make an amount of 1 in the
		// tests below, a quarter per press.
		for (int i = 0; i < times; i++) a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text directly with no key events; text watchers on the field still see the change.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
	}

	/**
	 * Looks the id up under the given view, so it works on detached list rows from row() as well
	 * as on a whole screen.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static boolean checked(View v, int id) {
		return ((CompoundButton) v.findViewById(id)).isChecked();
	}

	static boolean checked(Activity a, int id) {
		return checked(a.getWindow().getDecorView(), id);
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	static AlertDialog dialog() {
		// The alert dialog shown most recently anywhere in the app; each answer acts on whichever
		// dialog opened last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int button) {
		answer(dialog(), button);
	}

	static void answer(AlertDialog dialog, int button) {
		// The button is one of the DialogInterface.BUTTON_* constants; idling afterwards lets its
		// handler, and any dialog it opens, run.
		dialog.getButton(button).performClick();
		idle();
	}

	/** Sets the start of the every-N-days rhythm in the date picker. */
	static void startDate(DrugActivity d, Calendar c) {
		// Pressing the start field opens a DatePickerDialog, picked up as the latest dialog.
		click(d, R.id.periodical_start, 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Only year, month and day are copied; the time of day held in c plays no part.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		answer(picker, DialogInterface.BUTTON_POSITIVE);
	}

	static View row(ListView lv, int position) {
		// A fresh row view built without recycling and never attached to the list, so clicks on it
		// act only through listeners set on the row view itself.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Long press ▸ Delete ▸ Yes. */
	static void delete(View row) {
		// Long press opens a menu dialog; item 1 is taken as Delete, then the confirmation's
		// positive button answers Yes.
		row.performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	String query(String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			// Only the first column of the first row is read; null when the query yields no row.
			// The finally closes the cursor even if reading throws.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The columns of the table's first row, joined by "|". */
	String values(String table, String columns) {
		// Commas become SQL concatenation with '|' between, e.g. "drug_name,amylum,unit" turns
		// into drug_name || '|' || amylum || '|' || unit. In SQLite a NULL column makes the whole
		// string NULL; an expression such as "pic IS NOT NULL" yields "1" or "0".
		return query("SELECT " + columns.replace(",", " || '|' || ") + " FROM " + table);
	}

	int count(String table) {
		// COUNT(*) always yields one row, so parseInt never gets null here.
		return Integer.parseInt(query("SELECT COUNT(*) FROM " + table));
	}

	/** Main ▸ Drugs. */
	DrugMasterDataActivity drugList() {
		// Menu entries are found by their visible label.
		click(main(), "Medikamente");
		return openNext(DrugMasterDataActivity.class);
	}

	/** The client's day overview, as the feature screen opens it. */
	ActivityController<DayOverviewActivity> overview() {
		Intent i = new Intent(app, DayOverviewActivity.class).putExtra("_id", personId);
		ActivityController<DayOverviewActivity> ov = Robolectric.buildActivity(DayOverviewActivity.class, i).setup();
		// Drops any starts made while the overview set itself up, so next() sees only the screen
		// the test opens.
		shadowOf(app).clearNextStartedActivities();
		return ov;
	}

	/** A tab of the overview, started with the intent the host gave it. */
	static <T extends Activity> ActivityController<T> tab(ActivityController<DayOverviewActivity> ov, String tag, Class<T> c) {
		TabHost.TabSpec spec = shadowOf(ov.get().getTabHost()).getSpecByTag(tag);
		// The tab's activity is built on its own from the intent stored in the spec, so each call
		// gives a new instance; a test that changes data later pauses and resumes it to see the
		// change.
		return Robolectric.buildActivity(c, shadowOf(spec).getContentAsIntent()).setup();
	}

	/** Overview ▸ New: the dose screen for the client. */
	DrugActivity newDose(ActivityController<DayOverviewActivity> ov) {
		// The header's New button starts the dose screen, whose intent openNext then takes.
		ov.get().findViewById(R.id.headerButtonNew).performClick();
		return openNext(DrugActivity.class);
	}

	/**
	 * Adds "Aspirin 500 mg": 1 in the morning and ½ in the evening, before meals, with a note;
	 * daily, or weekly on Monday and Friday; optionally with the morning reminder. Saves.
	 */
	void addDose(ActivityController<DayOverviewActivity> ov, boolean weekly, boolean reminder) {
		DrugActivity d = newDose(ov);
		type(d, R.id.med_name_auto, "Aspirin");
		type(d, R.id.amylum, "500");
		// Four quarter steps make 1 in the morning and two make ½ in the evening, as the all-tab
		// test reads back.
		click(d, R.id.plus_morning, 4);
		click(d, R.id.plus_evening, 2);
		// Position 2 appears in the open tab as "vor dem Essen".
		select(d, R.id.tt_spinner, 2);
		type(d, R.id.additional_note, "mit Wasser");
		if (weekly) {
			// Switching to weekly shows the weekday table; Monday and Friday ticked with the
			// morning reminder give two alarms.
			click(d, R.id.rb_weekly, 1);
			click(d, R.id.weekly_reminder_mo, 1);
			click(d, R.id.weekly_reminder_fr, 1);
		}
		if (reminder) click(d, R.id.reminder_morning, 1);
		click(d, "Speichern");
	}

	/** Types a start of the name and picks the first suggestion in the drop-down list. */
	static void pick(AutoCompleteTextView name, String start) {
		name.setText(start);
		// Suggestions are filtered off the main thread, so this idles and sleeps up to 500 times,
		// about 5 s, until the adapter has an entry; if none comes, getView(0) below fails.
		for (int i = 0; i < 500 && name.getAdapter().getCount() == 0; i++) {
			idle();
			SystemClock.sleep(10);
		}
		name.showDropDown();
		// The drop-down list is reachable only through the view's private popup field, read by
		// reflection.
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(name, "mPopup")).getListView();
		// Clicking item 0 with its id fills the name and, as the dose test checks, the strength
		// from the stored drug.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		idle();
	}

	List<ScheduledAlarm> alarms() {
		// The alarms the shadow alarm manager holds now; a cancelled alarm is no longer listed.
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	SharedPreferences reminderPrefs() {
		// The same preferences the reminder screens write, so a test can set reminderOverall
		// before a dose is saved.
		return ExtendedReminderConfigActivity.getSharedPreferences(app);
	}

	// drug master data

	@Test
	public void drugMasterDataListAddEditDelete() {
		DrugMasterDataActivity list = drugList();
		list.findViewById(R.id.headerButtonNew).performClick();
		// The request intent is kept, because receiveResult needs it to match the result to the
		// list's request.
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		DrugEditActivity edit = open(DrugEditActivity.class, add);
		type(edit, R.id.med_name_auto, "Aspirin");
		type(edit, R.id.amylum, "500");
		click(edit, "Speichern");
		assertEquals("Medikament gespeichert", ShadowToast.getTextOfLatestToast());
		// Delivers the edit screen's result to the list the way the platform would after it
		// finishes.
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
		assertEquals("Aspirin 500 mg", text(row(list.getListView(), 0), R.id.drug_name));

		// a row opens the drug for editing
		row(list.getListView(), 0).performClick();
		edit = openNext(DrugEditActivity.class);
		assertEquals("500", text(edit, R.id.amylum));
		type(edit, R.id.amylum, "100");
		select(edit, R.id.unit, 1);
		click(edit, "Speichern");
		// Unit position 1 is stored as 1, and the strength 500 is replaced rather than a second
		// drug added, as the count confirms.
		assertEquals("Aspirin|100|1", values("drug", "drug_name,amylum,unit"));
		assertEquals(1, count("drug"));

		delete(row(list.getListView(), 0));
		assertEquals("Medikament gelöscht", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("drug"));
		assertEquals(0, list.getListView().getCount());
	}

	// drug picture

	/** Stands in for the media scanner, asked by the platform about a file handed to the camera. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call with a file Uri for the path passed as arg, under
			// Intent.EXTRA_STREAM; method and extras are ignored.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Returning true lets the provider register; the other members return nothing.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static void writePicture(File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// A blank 200 × 120 PNG; the camera test expects it shown 50 pixels wide, a quarter of
		// 200.
		Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The gallery app, started by the screen, hands back a picture, or an empty file. */
	void galleryPicks(Activity a, boolean picture) throws Exception {
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(app.getCacheDir(), "picked.png");
		// An empty file stands for the unreadable case; after camera() it decodes to nothing.
		if (picture) writePicture(picked); else new FileOutputStream(picked).close();
		// The file comes back as the result's data Uri, the way a gallery answers ACTION_PICK.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	/** A camera app is there, and a file that is no picture decodes to nothing, as on a device. */
	void camera() {
		// Otherwise Robolectric would decode any bytes to a bitmap; now an empty file decodes to
		// null, as on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the package manager resolve a
		// camera intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Binds MediaScanner to the media store authority, so calls made there reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** The camera app, started by the screen, ends with this result without writing a picture. */
	static void cameraEnds(Activity a, int result) {
		// No picture file is written and no data intent returned, so the screen has nothing new to
		// read.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, result, null);
	}

	@Test
	public void drugPictureByCameraOrGalleryShownAndRemoved() throws Exception {
		camera();
		DrugMasterDataActivity list = drugList();
		list.findViewById(R.id.headerButtonNew).performClick();
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		DrugEditActivity edit = open(DrugEditActivity.class, add);
		type(edit, R.id.med_name_auto, "Aspirin");

		// the camera writes into the given file
		click(edit, "Foto aufnehmen");
		IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The screen names its target file in EXTRA_OUTPUT; the test writes the picture there
		// itself and returns RESULT_OK with no data.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(output.getPath()));
		shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
		ImageView shown = edit.findViewById(R.id.selected_pic);
		assertEquals(View.VISIBLE, shown.getVisibility());
		// The 200-pixel picture is shown 50 wide.
		assertEquals(50, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		click(edit, "Speichern");
		// "1" while a picture is stored for the drug.
		assertEquals("1", values("drug", "pic IS NOT NULL"));
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
		assertTrue(((ImageView) row(list.getListView(), 0).findViewById(R.id.pic)).getDrawable() instanceof BitmapDrawable);

		// opened again: the camera writing nothing or cancelled, a gallery file that is no picture
		row(list.getListView(), 0).performClick();
		edit = openNext(DrugEditActivity.class);
		click(edit, "Foto aufnehmen");
		// RESULT_OK with nothing written gives the unreadable toast; the later cancel and the
		// empty gallery file leave the stored picture, as the save confirms.
		cameraEnds(edit, Activity.RESULT_OK);
		assertEquals("Bild nicht lesbar", ShadowToast.getTextOfLatestToast());
		click(edit, "Foto aufnehmen");
		cameraEnds(edit, Activity.RESULT_CANCELED);
		click(edit, "Foto auswählen");
		galleryPicks(edit, false);
		click(edit, "Speichern");
		assertEquals("1", values("drug", "pic IS NOT NULL"));

		// opened again: shown, removed
		row(list.getListView(), 0).performClick();
		edit = openNext(DrugEditActivity.class);
		assertEquals(View.VISIBLE, visibility(edit, R.id.selected_pic));
		click(edit, "Bild entfernen");
		assertEquals(View.GONE, visibility(edit, R.id.selected_pic));
		click(edit, "Speichern");
		// Removing the picture and saving sets pic back to NULL.
		assertEquals("0", values("drug", "pic IS NOT NULL"));

		// picked in the gallery
		row(list.getListView(), 0).performClick();
		edit = openNext(DrugEditActivity.class);
		click(edit, "Foto auswählen");
		galleryPicks(edit, true);
		assertEquals(View.VISIBLE, visibility(edit, R.id.selected_pic));
		click(edit, "Speichern");
		assertEquals("1", values("drug", "pic IS NOT NULL"));
	}

	// dose

	@Test
	public void doseAddEditDelete() throws Exception {
		// The drug is stored before the dose screen opens, so the name field can suggest it.
		long drugId = db.compileStatement("INSERT INTO drug (drug_name, amylum, unit) VALUES ('Aspirin', '500', 0)").executeInsert();
		camera();
		// With reminders on overall, saving a dose with a reminder sets alarms without first
		// asking to switch them on.
		reminderPrefs().edit().putBoolean("reminderOverall", true).commit();
		ActivityController<DayOverviewActivity> ov = overview();
		DrugActivity d = newDose(ov);

		// name completed from the stored drugs
		pick(d.findViewById(R.id.med_name_auto), "Asp");
		assertEquals("Aspirin", text(d, R.id.med_name_auto));
		assertEquals("500", text(d, R.id.amylum));
		click(d, R.id.plus_morning, 4);
		click(d, R.id.plus_evening, 2);
		// Four, two and one presses give 1 in the morning and ½ − ¼ = ¼ in the evening, as the
		// stored row shows.
		click(d, R.id.minus_evening, 1);
		select(d, R.id.tt_spinner, 2);
		// every 2nd day from 2 days ago
		select(d, R.id.daily_spinner, 1);
		Calendar start = Calendar.getInstance();
		// Two days back, so with a two-day rhythm the dose is due today.
		start.add(Calendar.DAY_OF_MONTH, -2);
		startDate(d, start);
		type(d, R.id.additional_note, "mit Wasser");
		click(d, "Speichern");
		assertTrue(d.isFinishing());
		assertEquals(drugId + "|1|0|¼|0|2|0|2|mit Wasser", values("doses",
				"drug_id,amount_morning,amount_noon,amount_evening,amount_night,taking_time,recurrence,recurrence_periodical_times,notes"));
		// The start is stored as the picked day normalized by DaytimeUtil, not with start's time
		// of day.
		assertEquals(String.valueOf(DaytimeUtil.getDateNormalized(start.getTime()).getTime()), values("doses", "recurrence_periodical_start"));

		// opened from the all tab: weekly on Monday and Friday
		ListView all = tab(ov, "all", DayOverviewAllActivity.class).get().getListView();
		row(all, 0).performClick();
		d = openNext(DrugActivity.class);
		assertEquals("¼", text(d, R.id.dose_evening));
		click(d, R.id.rb_weekly, 1);
		assertEquals(View.VISIBLE, visibility(d, R.id.tl_weekly));
		click(d, R.id.weekly_reminder_mo, 1);
		click(d, R.id.weekly_reminder_fr, 1);
		click(d, R.id.reminder_morning, 1);
		// a picture from the gallery
		click(d, R.id.pic, 1);
		// In the picture dialog item 1 is the gallery; item 0, used below, is the camera.
		shadowOf(dialog()).clickOnItem(1);
		galleryPicks(d, true);
		assertEquals(View.VISIBLE, visibility(d, R.id.drugButtonDeleteImage));
		click(d, "Speichern");
		assertEquals("1", values("drug", "pic IS NOT NULL"));
		assertEquals("1|1|0|1|0", values("doses",
				"recurrence,recurrence_monday_selected,recurrence_tuesday_selected,recurrence_friday_selected,recurrence_sunday_selected"));
		// Weekly on two days with the morning reminder gives two alarms.
		assertEquals(2, alarms().size());

		// back to every N days: the weekly reminders go; the camera cancelled and a gallery file
		// that is no picture leave the picture
		row(all, 0).performClick();
		d = openNext(DrugActivity.class);
		click(d, R.id.rb_daily, 1);
		click(d, R.id.pic, 1);
		shadowOf(dialog()).clickOnItem(0);
		cameraEnds(d, Activity.RESULT_CANCELED);
		click(d, R.id.pic, 1);
		shadowOf(dialog()).clickOnItem(1);
		galleryPicks(d, false);
		assertEquals("Bild nicht lesbar", ShadowToast.getTextOfLatestToast());
		click(d, "Speichern");
		// Each remaining alarm is checked, so no alarm keeps the weekly interval after the switch
		// back.
		for (ScheduledAlarm a : alarms()) assertNotEquals(7 * DAY, a.interval);
		assertEquals("1", values("drug", "pic IS NOT NULL"));

		// deleted after confirming
		row(all, 0).performClick();
		d = openNext(DrugActivity.class);
		d.findViewById(R.id.headerButtonDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		// Deleting a dose also removes its takings and alarms, while the drug stays in the master
		// data.
		assertEquals(0, count("doses"));
		assertEquals(0, count("takings"));
		assertEquals(1, count("drug"));
		assertEquals(0, alarms().size());
	}

	// open tab

	static String group(DayOverviewUnconfirmedActivity open, int position) {
		// Builds the group row on its own and reads its daytime label.
		ExpandableListView lv = open.getExpandableListView();
		return text(open.getExpandableListAdapter().getGroupView(position, true, null, lv), R.id.daytime_label);
	}

	static View child(DayOverviewUnconfirmedActivity open, int group, int position) {
		// Builds one child row detached from the list; its buttons act through listeners on the
		// row itself.
		return open.getExpandableListAdapter().getChildView(group, position, true, null, open.getExpandableListView());
	}

	@Test
	public void openTabListsTodaysDosesAndConfirmingDropsOne() {
		ActivityController<DayOverviewActivity> ov = overview();
		ActivityController<DayOverviewUnconfirmedActivity> tab = tab(ov, "unconfirmed", DayOverviewUnconfirmedActivity.class);
		DayOverviewUnconfirmedActivity open = tab.get();
		// Before any dose the empty view shows its text.
		assertEquals("Keine Medikamente", text(open, android.R.id.empty));
		addDose(ov, false, false);
		// Pausing and resuming the tab makes it read the dose added on the dose screen.
		tab.pause().resume();

		// Only morning and evening have amounts, so only those two daytime groups appear.
		assertEquals(2, open.getExpandableListAdapter().getGroupCount());
		assertEquals("Morgens", group(open, 0));
		assertEquals("Abends", group(open, 1));
		View child = child(open, 0, 0);
		assertEquals("Aspirin 500 mg", text(child, R.id.med_name));
		assertEquals("1", text(child, R.id.doses));
		assertEquals("vor dem Essen", text(child, R.id.taking_time));
		assertEquals("mit Wasser", text(child, R.id.dose_info));

		// Confirming the morning child drops that group and marks the takings row morning 1,
		// evening 0.
		child.findViewById(R.id.btn_confirm).performClick();
		assertEquals(1, open.getExpandableListAdapter().getGroupCount());
		assertEquals("Abends", group(open, 0));
		assertEquals("1|0", values("takings", "taken_morning,taken_evening"));
	}

	// all tab

	@Test
	public void allTabListsEveryDoseOpensEditsDeletes() {
		ActivityController<DayOverviewActivity> ov = overview();
		addDose(ov, true, false);
		// Switching to the second tab changes the header title.
		ov.get().getTabHost().setCurrentTab(1);
		assertEquals("Woche: Anna Muster", text(ov.get(), R.id.headerTitle));
		ListView lv = tab(ov, "all", DayOverviewAllActivity.class).get().getListView();
		View r = row(lv, 0);
		assertEquals("Aspirin 500 mg", text(r, R.id.med_name));
		assertEquals("1", text(r, R.id.dose_morning));
		assertEquals("½", text(r, R.id.dose_evening));
		assertTrue(checked(r, R.id.ds_mo));
		assertFalse(checked(r, R.id.ds_tu));

		// notes in a dialog
		r.findViewById(R.id.dose_info).performClick();
		assertEquals("mit Wasser", shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		// a row and long press ▸ edit open the dose
		r.performClick();
		Intent i = next(DrugActivity.class);
		// The row passes the dose's row id as "doses._id"; the default -1 would show it missing.
		assertEquals(values("doses", "_id"), String.valueOf(i.getLongExtra("doses._id", -1)));
		assertEquals("Medikament Aspirin 500 mg", text(open(DrugActivity.class, i), R.id.headerTitle));
		r.performLongClick();
		// Item 0 of the long-press menu edits, opening the same screen as a plain click.
		shadowOf(dialog()).clickOnItem(0);
		next(DrugActivity.class);

		delete(r);
		assertEquals(0, count("doses"));
		assertEquals(0, lv.getCount());
	}

	@Test
	public void everyNDaysAcrossASwitchToSummerTime() {
		// The default zone is put back in finally, so later tests run in the usual zone.
		TimeZone zone = TimeZone.getDefault();
		// summer time began 10 days ago at 02:00 and ends in 30 days
		Calendar begin = Calendar.getInstance(), end = Calendar.getInstance();
		begin.add(Calendar.DAY_OF_MONTH, -10);
		end.add(Calendar.DAY_OF_MONTH, 30);
		try {
			// Raw offset 0, one hour saved, both rules on an exact day of the month (day-of-week
			// 0) at 02:00. The 14 days from start to today then hold one 23-hour day: 335 hours
			// divided by DAY is 13.96, which rounds down to 13.
			TimeZone.setDefault(new SimpleTimeZone(0, "Test", begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH), 0, 7200000,
					end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7200000, 3600000));
			ActivityController<DayOverviewActivity> ov = overview();
			DrugActivity d = newDose(ov);
			type(d, R.id.med_name_auto, "Aspirin");
			click(d, R.id.plus_morning, 4);
			// every 7th day from two weeks ago: due today
			select(d, R.id.daily_spinner, 6);
			Calendar start = Calendar.getInstance();
			start.add(Calendar.DAY_OF_MONTH, -14);
			startDate(d, start);
			click(d, "Speichern");
			// One takings row, for today, shows the dose was found due.
			assertEquals(1, count("takings"));
			View r = row(tab(ov, "all", DayOverviewAllActivity.class).get().getListView(), 0);
			// Index is the Calendar day constant minus 1 (SUNDAY is 1); only the start's weekday
			// box may be ticked.
			int[] days = { R.id.ds_su, R.id.ds_mo, R.id.ds_tu, R.id.ds_we, R.id.ds_th, R.id.ds_fr, R.id.ds_sa };
			for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
				assertEquals(day == start.get(Calendar.DAY_OF_WEEK), checked(r, days[day - 1]));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	// refresh

	@Test
	public void refreshResetsTodaysConfirmations() {
		// The first dose is added through a separate overview, so the second one starts with it
		// already stored.
		addDose(overview(), false, false);
		ActivityController<DayOverviewActivity> ov = overview();
		DayOverviewUnconfirmedActivity open = tab(ov, "unconfirmed", DayOverviewUnconfirmedActivity.class).get();
		child(open, 0, 0).findViewById(R.id.btn_confirm).performClick();
		// a second dose added while the overview is open
		addDose(ov, false, false);

		// Refresh finishes the overview and starts it again for the same client.
		ov.get().findViewById(R.id.headerButtonRefresh).performClick();
		assertTrue(ov.get().isFinishing());
		Intent again = next(DayOverviewActivity.class);
		assertEquals(personId, again.getLongExtra("_id", -1));
		// The restarted overview is built from the intent Refresh sent.
		ActivityController<DayOverviewActivity> ov2 = Robolectric.buildActivity(DayOverviewActivity.class, again).setup();
		open = tab(ov2, "unconfirmed", DayOverviewUnconfirmedActivity.class).get();
		// Both doses fall in the morning group, and today's confirmation is cleared, so takings
		// read 0|0.
		assertEquals(2, open.getExpandableListAdapter().getGroupCount());
		assertEquals(2, open.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("0|0", values("takings", "taken_morning,taken_evening"));
	}

	@Test
	public void onANewDayConfirmationsStayWhenTheOverviewStartsAgain() {
		addDose(overview(), false, false);
		// Moves every stored day back by one, as if the overview had last run yesterday.
		db.execSQL("UPDATE days SET date = date - " + DAY);
		ActivityController<DayOverviewActivity> ov = overview();
		child(tab(ov, "unconfirmed", DayOverviewUnconfirmedActivity.class).get(), 0, 0).findViewById(R.id.btn_confirm).performClick();
		// another screen opened and closed
		ov.pause().stop().restart().resume();
		assertEquals("1|0", values("takings", "taken_morning,taken_evening"));
	}

	// reminder settings for all doses

	/** Main ▸ Reminders: switches the overall reminder and saves. */
	ReminderActivity switchReminders(MainActivity main) {
		click(main, "Erinnerungen");
		// Started for a result; after Save, the result code and intent are forwarded to the main
		// screen by hand.
		IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ReminderActivity r = open(ReminderActivity.class, req.intent);
		// Each call flips the overall switch: the first call turns reminders on and the second
		// turns them off.
		click(r, R.id.reminder_overall, 1);
		click(r, "Speichern");
		shadowOf(main).receiveResult(req.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		return r;
	}

	@Test
	public void reminderSettingsForAllDosesSetOrRemoveAlarms() {
		addDose(overview(), true, true);
		// reminders are off overall: switch them on? no
		assertEquals("Erinnerungen sind aus. Einschalten?", shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, alarms().size());

		MainActivity main = main();
		ReminderActivity r = switchReminders(main);
		assertEquals(View.VISIBLE, visibility(r, R.id.alarm_detail));
		assertTrue(reminderPrefs().getBoolean("reminderOverall", false));
		// The morning time defaults to 08:00.
		assertEquals("08:00", reminderPrefs().getString("reminderMorning", null));
		// the morning reminder on Monday and Friday, weekly
		assertEquals(2, alarms().size());
		for (ScheduledAlarm a : alarms()) {
			assertEquals(7 * DAY, a.interval);
			// Trigger minus today's normalized start, modulo a day, is 8 × 3,600,000 ms, so each
			// alarm fires at 08:00 whatever its day.
			assertEquals(8 * 3600000L, (a.triggerAtTime - DaytimeUtil.getCurrentDateNormalized().getTime()) % DAY);
		}

		r = switchReminders(main);
		assertEquals(View.GONE, visibility(r, R.id.alarm_detail));
		assertFalse(reminderPrefs().getBoolean("reminderOverall", true));
		assertEquals(0, alarms().size());
	}

	// reminder settings of one dose, alarm on and off

	@Test
	public void doseReminderSettingsAndAlarmButtons() {
		DrugActivity d = newDose(overview());
		type(d, R.id.med_name_auto, "Aspirin");
		click(d, R.id.plus_morning, 4);
		// every 7th day from the coming Sunday (today on a Sunday)
		Calendar sunday = Calendar.getInstance();
		// Days until Sunday, 0 to 6: on a Wednesday (4) it is (1 − 4 + 7) % 7 = 4; on a Sunday it
		// is 0.
		int toSunday = (Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		sunday.add(Calendar.DAY_OF_MONTH, toSunday);
		select(d, R.id.daily_spinner, 6);
		startDate(d, sunday);

		// "alarm off" shows and switches all on
		click(d, R.id.footerButtonAlarmOff, 1);
		assertTrue(checked(d, R.id.reminder_night));
		assertEquals(View.VISIBLE, visibility(d, R.id.footerButtonAlarmOn));

		// this dose's times: morning at 23:59
		click(d, R.id.footerButtonAlarmSettings, 1);
		// The per-dose reminder screen, started for a result from the dose screen.
		IntentForResult req = shadowOf(d).getNextStartedActivityForResult();
		ReminderActivity r = open(ReminderActivity.class, req.intent);
		assertTrue(checked(r, R.id.reminder_overall));
		click(r, R.id.reminder_time_morning, 1);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(23, 59);
		answer(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals("23:59", text(r, R.id.reminder_time_morning));
		click(r, "Speichern");
		shadowOf(d).receiveResult(req.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		// stored at once; reminders are off overall: switch them on? yes
		answer(DialogInterface.BUTTON_POSITIVE);
		// The dose screen stays open because the time was stored without pressing Save.
		assertFalse(d.isFinishing());
		assertEquals("23:59|1", values("doses", "reminder_morning,reminder_morning_enabled"));
		assertTrue(reminderPrefs().getBoolean("reminderOverall", false));
		// one alarm (only the morning has an amount): the coming Sunday, every 7 days
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		long today = DaytimeUtil.getCurrentDateNormalized().getTime();
		// On a Wednesday this is today + 4 × 86,400,000 + 1,439 × 60,000 ms, that is today +
		// 345,600,000 + 86,340,000.
		assertEquals(today + toSunday * DAY + (23 * 60 + 59) * 60000L, alarm.triggerAtTime);
		assertEquals(7 * DAY, alarm.interval);

		// "alarm on" switches all off; saved: no alarm
		click(d, R.id.footerButtonAlarmOn, 1);
		assertFalse(checked(d, R.id.reminder_morning));
		click(d, "Speichern");
		assertTrue(d.isFinishing());
		assertEquals("0", values("doses", "reminder_morning_enabled"));
		assertEquals(0, alarms().size());
	}

	// a reminder fires

	@Test
	public void firedReminderShowsNotificationAndDialog() {
		reminderPrefs().edit().putBoolean("reminderOverall", true).commit();
		addDose(overview(), true, true);
		// Delivers the first alarm's pending intent; idling lets the broadcast run and start the
		// dialog screen.
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
		idle();
		Intent fired = next(AlarmDialogActivity.class);
		AlarmDialogActivity a = open(AlarmDialogActivity.class, fired);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.alarm_clock_small, n.icon);
		assertEquals("Aspirin für Anna Muster", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Aspirin für Anna Muster", shadowOf(dialog()).getMessage());

		// Show opens the day overview
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(personId, next(DayOverviewActivity.class).getLongExtra("_id", -1));
		assertEquals(0, shadowOf(nm).size());
		assertTrue(a.isFinishing());

		// Close only closes
		a = open(AlarmDialogActivity.class, fired);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		// Negative starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// after a reboot

	@Test
	public void afterRebootEveryReminderIsSetAgain() {
		reminderPrefs().edit().putBoolean("reminderOverall", true).commit();
		addDose(overview(), true, true);
		assertEquals(2, alarms().size());
		// a reboot clears the alarms
		for (ScheduledAlarm a : alarms()) app.getSystemService(AlarmManager.class).cancel(a.operation);
		assertEquals(0, alarms().size());

		// The boot broadcast starts the dialog screen with bootCompleted set; that screen finishes
		// at once and sets every reminder again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent boot = next(AlarmDialogActivity.class);
		assertTrue(boot.getBooleanExtra("bootCompleted", false));
		assertTrue(open(AlarmDialogActivity.class, boot).isFinishing());
		assertEquals(2, alarms().size());
	}

	// harmless mistakes

	@Test
	public void doseWithoutNameAndDeletingADrugInUseAreRefused() {
		DrugActivity d = newDose(overview());
		click(d, R.id.plus_morning, 4);
		click(d, "Speichern");
		// Without a name the save is refused with a toast, the screen stays open and no row is
		// written.
		assertEquals("Name fehlt", ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());
		assertEquals(0, count("doses"));
		type(d, R.id.med_name_auto, "Aspirin");
		click(d, "Speichern");
		// Saving the dose also stored its drug, which the drug list then shows.
		assertEquals(1, count("doses"));

		DrugMasterDataActivity list = drugList();
		delete(row(list.getListView(), 0));
		// A drug that a dose still uses is not deleted, and the list keeps its row.
		assertEquals("Medikament wird noch verwendet", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("drug"));
		assertEquals(1, list.getListView().getCount());
	}
}
