package at.zallelia.plustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.zallelia.plustime.model.util.DaytimeUtil;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 12 to 21 (drugs, picture, dose, day overview, reminders) and the harmless mistakes, driven
 * through the screens; reminders are checked in the alarm manager. A client is made in each test; the overview is opened as the feature screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicationTest {

	Application app;
	SQLiteDatabase db;
	long personId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The database helper is a static singleton: reopen it on this test's fresh data folder.
		PlustimeDatabase.getInstance(app).close();
		db = PlustimeDatabase.getInstance(app).getDatabase();
		PlustimePreferenes.getSharedPreferences(app).edit().putBoolean("eula_accepted", true).commit();
		ContentValues v = new ContentValues();
		v.put("firstname", "Anna");
		v.put("lastname", "Muster");
		v.put("type", 1);
		personId = db.insert("persons", null, v);
	}

	// ---- helpers -------------------------------------------------------------------------------

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The main screen (EULA accepted), with the screens it opened on its own cleared. */
	MainActivity main() {
		MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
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
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	static void click(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int button) {
		answer(dialog(), button);
	}

	static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	String query(String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	int count(String table) {
		return Integer.parseInt(query("SELECT COUNT(*) FROM " + table));
	}

	long insertDrug(String name) {
		ContentValues v = new ContentValues();
		v.put("drug_name", name);
		v.put("amylum", "500");
		v.put("unit", 0);
		return db.insert("drug", null, v);
	}

	/** The client's day overview, as the feature screen opens it. */
	ActivityController<DayOverviewActivity> overview() {
		Intent i = new Intent(app, DayOverviewActivity.class).putExtra("_id", personId);
		ActivityController<DayOverviewActivity> ov = Robolectric.buildActivity(DayOverviewActivity.class, i).setup();
		shadowOf(app).clearNextStartedActivities();
		return ov;
	}

	/** Overview ▸ New: the dose screen for the client. */
	DrugActivity newDose(ActivityController<DayOverviewActivity> ov) {
		ov.get().findViewById(R.id.headerButtonNew).performClick();
		Intent i = next();
		assertEquals(DrugActivity.class.getName(), i.getComponent().getClassName());
		return open(DrugActivity.class, i);
	}

	/**
	 * Adds "Aspirin 500 mg": 1 in the morning and ½ in the evening, before meals, with a note;
	 * daily, or weekly on Monday and Friday; optionally the morning reminder. Saves and returns to
	 * the overview.
	 */
	DrugActivity addDose(ActivityController<DayOverviewActivity> ov, boolean weekly, boolean reminder) {
		DrugActivity d = newDose(ov);
		type(d, R.id.med_name_auto, "Aspirin");
		type(d, R.id.amylum, "500");
		((Spinner) d.findViewById(R.id.unit)).setSelection(0);
		click(d, R.id.plus_morning, 4);
		click(d, R.id.plus_evening, 2);
		((Spinner) d.findViewById(R.id.tt_spinner)).setSelection(2);
		type(d, R.id.additional_note, "mit Wasser");
		if (weekly) {
			click(d, R.id.rb_weekly, 1);
			click(d, R.id.weekly_reminder_mo, 1);
			click(d, R.id.weekly_reminder_fr, 1);
		}
		if (reminder) click(d, R.id.reminder_morning, 1);
		click(d, "Speichern");
		return d;
	}

	/** A tab of the overview, started with the intent the host gave it. */
	static <T extends Activity> ActivityController<T> tab(ActivityController<DayOverviewActivity> ov, String tag, Class<T> c) {
		TabHost.TabSpec spec = shadowOf(ov.get().getTabHost()).getSpecByTag(tag);
		return Robolectric.buildActivity(c, shadowOf(spec).getContentAsIntent()).setup();
	}

	/** Types a start of the name and picks the first suggestion in the drop-down list. */
	static void pick(AutoCompleteTextView name, String start) {
		name.setText(start);
		for (int i = 0; i < 200 && name.getAdapter().getCount() == 0; i++) {
			idle();
			Thread.yield();
		}
		name.showDropDown();
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(name, "mPopup")).getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		idle();
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	void reminderOverall(boolean on) {
		ExtendedReminderConfigActivity.getSharedPreferences(app).edit().putBoolean("reminderOverall", on).commit();
	}

	// ---- job 12: drug master data ---------------------------------------------------------------

	@Test
	public void drugMasterDataListAddEditDelete() {
		MainActivity main = main();
		click(main, "Medikamente");
		DrugMasterDataActivity list = open(DrugMasterDataActivity.class, next());
		assertEquals(0, list.getListView().getCount());

		list.findViewById(R.id.headerButtonNew).performClick();
		IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
		DrugEditActivity edit = open(DrugEditActivity.class, add.intent);
		type(edit, R.id.med_name_auto, "Aspirin");
		type(edit, R.id.amylum, "500");
		((Spinner) edit.findViewById(R.id.unit)).setSelection(0);
		click(edit, "Speichern");
		assertTrue(edit.isFinishing());
		assertEquals("Medikament gespeichert", ShadowToast.getTextOfLatestToast());
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null);
		assertEquals("Aspirin 500 mg", text(row(list.getListView(), 0), R.id.drug_name));

		// a row opens the drug for editing
		row(list.getListView(), 0).performClick();
		edit = open(DrugEditActivity.class, next());
		assertEquals("500", text(edit.getWindow().getDecorView(), R.id.amylum));
		type(edit, R.id.amylum, "100");
		((Spinner) edit.findViewById(R.id.unit)).setSelection(1);
		click(edit, "Speichern");
		assertEquals("Aspirin|100|1", query("SELECT drug_name || '|' || amylum || '|' || unit FROM drug"));
		assertEquals(1, count("drug"));

		// long press: delete after confirming
		row(list.getListView(), 0).performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Medikament gelöscht", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("drug"));
		assertEquals(0, list.getListView().getCount());
	}

	// ---- job 13: drug picture -------------------------------------------------------------------

	/** Stands in for the media scanner, which the platform asks about a file given to the camera. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void writePicture(File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void drugPictureByCameraOrGalleryShownAndRemoved() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		MainActivity main = main();
		click(main, "Medikamente");
		DrugMasterDataActivity list = open(DrugMasterDataActivity.class, next());
		list.findViewById(R.id.headerButtonNew).performClick();
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		DrugEditActivity edit = open(DrugEditActivity.class, add);
		type(edit, R.id.med_name_auto, "Aspirin");

		// the camera app writes the photo into the file it was given
		click(edit, "Foto aufnehmen");
		IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(output.getPath()));
		shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
		ImageView shown = edit.findViewById(R.id.selected_pic);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(50, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		click(edit, "Speichern");
		assertEquals("1", query("SELECT pic IS NOT NULL FROM drug"));
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
		ImageView thumb = row(list.getListView(), 0).findViewById(R.id.pic);
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

		// opened again: shown; removed; then one picked in the gallery app
		row(list.getListView(), 0).performClick();
		edit = open(DrugEditActivity.class, next());
		shown = edit.findViewById(R.id.selected_pic);
		assertEquals(View.VISIBLE, shown.getVisibility());
		click(edit, "Bild entfernen");
		assertEquals(View.GONE, shown.getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.drugEditButtonDeleteImage).getVisibility());
		click(edit, "Speichern");
		assertEquals("0", query("SELECT pic IS NOT NULL FROM drug"));

		row(list.getListView(), 0).performClick();
		edit = open(DrugEditActivity.class, next());
		click(edit, "Foto auswählen");
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(app.getCacheDir(), "picked.png");
		writePicture(picked);
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.selected_pic).getVisibility());
		click(edit, "Speichern");
		assertEquals("1", query("SELECT pic IS NOT NULL FROM drug"));
	}

	// ---- job 14: dose ---------------------------------------------------------------------------

	@Test
	public void doseAddEditDelete() {
		long drugId = insertDrug("Aspirin");
		ActivityController<DayOverviewActivity> ov = overview();
		DrugActivity d = newDose(ov);

		// the name is completed from the stored drugs
		AutoCompleteTextView name = d.findViewById(R.id.med_name_auto);
		pick(name, "Asp");
		assertEquals("Aspirin", name.getText().toString());
		assertEquals("500", text(d.getWindow().getDecorView(), R.id.amylum));

		click(d, R.id.plus_morning, 4);
		assertEquals("1", text(d.getWindow().getDecorView(), R.id.dose_morning));
		click(d, R.id.plus_evening, 2);
		click(d, R.id.minus_evening, 1);
		((Spinner) d.findViewById(R.id.tt_spinner)).setSelection(2);
		((Spinner) d.findViewById(R.id.daily_spinner)).setSelection(1);
		// every second day, from the day before yesterday: due today
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -2);
		click(d, R.id.periodical_start, 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		answer(picker, DialogInterface.BUTTON_POSITIVE);
		type(d, R.id.additional_note, "mit Wasser");
		click(d, "Speichern");
		assertTrue(d.isFinishing());

		assertEquals(1, count("drug"));
		assertEquals(drugId + "|1|0|¼|0|2|0|2|mit Wasser", query("SELECT drug_id || '|' || amount_morning || '|' || amount_noon"
				+ " || '|' || amount_evening || '|' || amount_night || '|' || taking_time || '|' || recurrence || '|'"
				+ " || recurrence_periodical_times || '|' || notes FROM doses"));
		assertEquals(String.valueOf(DaytimeUtil.getDateNormalized(start.getTime()).getTime()),
				query("SELECT recurrence_periodical_start FROM doses"));
		assertEquals(1, count("takings"));

		// edit: weekly on Monday and Friday
		String doseId = query("SELECT _id FROM doses");
		Intent edit = new Intent(app, DrugActivity.class).putExtra("_id", personId).putExtra("doses._id", Long.parseLong(doseId));
		d = open(DrugActivity.class, edit);
		assertEquals("¼", text(d.getWindow().getDecorView(), R.id.dose_evening));
		assertEquals("vor dem Essen", ((Spinner) d.findViewById(R.id.tt_spinner)).getSelectedItem());
		click(d, R.id.rb_weekly, 1);
		assertEquals(View.VISIBLE, d.findViewById(R.id.tl_weekly).getVisibility());
		click(d, R.id.weekly_reminder_mo, 1);
		click(d, R.id.weekly_reminder_fr, 1);
		click(d, "Speichern");
		assertEquals("1|1|0|1|0", query("SELECT recurrence || '|' || recurrence_monday_selected || '|' || recurrence_tuesday_selected"
				+ " || '|' || recurrence_friday_selected || '|' || recurrence_sunday_selected FROM doses"));

		// delete after confirming
		d = open(DrugActivity.class, edit);
		d.findViewById(R.id.headerButtonDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		assertEquals(0, count("doses"));
		assertEquals(0, count("takings"));
		assertEquals(1, count("drug"));
	}

	// ---- job 15: open tab -----------------------------------------------------------------------

	@Test
	public void openTabListsTodaysDosesAndConfirmingDropsOne() {
		ActivityController<DayOverviewActivity> ov = overview();
		assertEquals("Offen", text(shadowOf(shadowOf(ov.get().getTabHost()).getSpecByTag("unconfirmed")).getIndicatorAsView(), R.id.tab_text));
		ActivityController<DayOverviewUnconfirmedActivity> tab = tab(ov, "unconfirmed", DayOverviewUnconfirmedActivity.class);
		DayOverviewUnconfirmedActivity open = tab.get();
		assertEquals("Keine Medikamente", text(open.getWindow().getDecorView(), android.R.id.empty));
		addDose(ov, false, false);
		tab.pause().resume();

		ExpandableListAdapter a = open.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		assertEquals("Morgens", text(a.getGroupView(0, true, null, open.getExpandableListView()), R.id.daytime_label));
		assertEquals("Abends", text(a.getGroupView(1, true, null, open.getExpandableListView()), R.id.daytime_label));
		View child = a.getChildView(0, 0, true, null, open.getExpandableListView());
		assertEquals("Aspirin 500 mg", text(child, R.id.med_name));
		assertEquals("1", text(child, R.id.doses));
		assertEquals("vor dem Essen", text(child, R.id.taking_time));
		assertEquals("mit Wasser", text(child, R.id.dose_info));

		child.findViewById(R.id.btn_confirm).performClick();
		a = open.getExpandableListAdapter();
		assertEquals(1, a.getGroupCount());
		assertEquals("Abends", text(a.getGroupView(0, true, null, open.getExpandableListView()), R.id.daytime_label));
		assertEquals("1|0", query("SELECT taken_morning || '|' || taken_evening FROM takings"));
	}

	// ---- job 16: all tab ------------------------------------------------------------------------

	@Test
	public void allTabListsEveryDoseOpensEditsDeletes() {
		ActivityController<DayOverviewActivity> ov = overview();
		addDose(ov, true, false);
		ov.get().getTabHost().setCurrentTab(1);
		assertEquals("Woche: Anna Muster", text(ov.get().getWindow().getDecorView(), R.id.headerTitle));
		DayOverviewAllActivity all = tab(ov, "all", DayOverviewAllActivity.class).get();
		ListView lv = all.getListView();
		assertEquals(1, lv.getCount());

		View r = row(lv, 0);
		assertEquals("Aspirin 500 mg", text(r, R.id.med_name));
		assertEquals("1", text(r, R.id.dose_morning));
		assertEquals("½", text(r, R.id.dose_evening));
		assertTrue(((CheckBox) r.findViewById(R.id.ds_mo)).isChecked());
		assertFalse(((CheckBox) r.findViewById(R.id.ds_tu)).isChecked());
		assertTrue(((CheckBox) r.findViewById(R.id.ds_fr)).isChecked());

		// notes in a dialog
		r.findViewById(R.id.dose_info).performClick();
		assertEquals("mit Wasser", shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		// a row and long press ▸ edit open the dose
		String doseId = query("SELECT _id FROM doses");
		r.performClick();
		Intent i = next();
		assertEquals(DrugActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(doseId, String.valueOf(i.getLongExtra("doses._id", -1)));
		DrugActivity d = open(DrugActivity.class, i);
		assertEquals("Medikament Aspirin 500 mg", text(d.getWindow().getDecorView(), R.id.headerTitle));
		r.performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(DrugActivity.class.getName(), next().getComponent().getClassName());

		// long press ▸ delete
		r.performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count("doses"));
		assertEquals(0, lv.getCount());
	}

	// ---- job 17: refresh ------------------------------------------------------------------------

	@Test
	public void refreshResetsTodaysConfirmations() {
		ActivityController<DayOverviewActivity> ov = overview();
		addDose(ov, false, false);
		DayOverviewUnconfirmedActivity open = tab(ov, "unconfirmed", DayOverviewUnconfirmedActivity.class).get();
		open.getExpandableListAdapter().getChildView(0, 0, true, null, open.getExpandableListView())
				.findViewById(R.id.btn_confirm).performClick();
		assertEquals("1", query("SELECT taken_morning FROM takings"));

		ov.get().findViewById(R.id.headerButtonRefresh).performClick();
		assertTrue(ov.get().isFinishing());
		Intent again = next();
		assertEquals(personId, again.getLongExtra("_id", -1));
		open = tab(Robolectric.buildActivity(DayOverviewActivity.class, again).setup(), "unconfirmed", DayOverviewUnconfirmedActivity.class).get();
		assertEquals(2, open.getExpandableListAdapter().getGroupCount());
		assertEquals("0|0", query("SELECT taken_morning || '|' || taken_evening FROM takings"));
		assertEquals(1, count("takings"));
	}

	// ---- job 18: reminder settings for all doses ----------------------------------------------

	/** Main ▸ Reminders: switches the overall reminder and saves. */
	ReminderActivity switchReminders(MainActivity main) {
		click(main, "Erinnerungen");
		IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ReminderActivity r = open(ReminderActivity.class, req.intent);
		click(r, R.id.reminder_overall, 1);
		click(r, "Speichern");
		shadowOf(main).receiveResult(req.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		return r;
	}

	@Test
	public void reminderSettingsForAllDosesSetOrRemoveAlarms() {
		ActivityController<DayOverviewActivity> ov = overview();
		addDose(ov, true, true);
		// reminders are off overall, so saving the dose asks to switch them on: no
		assertEquals("Erinnerungen sind aus. Einschalten?", shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, alarms().size());

		MainActivity main = main();
		ReminderActivity r = switchReminders(main);
		assertEquals(View.VISIBLE, r.findViewById(R.id.alarm_detail).getVisibility());
		assertTrue(((ToggleButton) r.findViewById(R.id.reminder_night)).isChecked());
		SharedPreferences prefs = ExtendedReminderConfigActivity.getSharedPreferences(app);
		assertTrue(prefs.getBoolean("reminderOverall", false));
		assertTrue(prefs.getBoolean("reminderNoonSelected", false));
		assertEquals("08:00", prefs.getString("reminderMorning", null));
		// the morning reminder of the dose, on Monday and Friday, every week
		assertEquals(2, alarms().size());
		for (ScheduledAlarm a : alarms()) {
			assertEquals(7 * 86400000L, a.interval);
			assertEquals(8 * 3600000L, (a.triggerAtTime - DaytimeUtil.getCurrentDateNormalized().getTime()) % 86400000L);
		}

		r = switchReminders(main);
		assertEquals(View.GONE, r.findViewById(R.id.alarm_detail).getVisibility());
		assertFalse(prefs.getBoolean("reminderOverall", true));
		assertEquals(0, alarms().size());
	}

	// ---- job 19: reminder settings of one dose, alarm on and off ---------------------------------

	@Test
	public void doseReminderSettingsAndAlarmButtons() {
		ActivityController<DayOverviewActivity> ov = overview();
		DrugActivity d = newDose(ov);
		type(d, R.id.med_name_auto, "Aspirin");
		click(d, R.id.plus_morning, 4);
		// every 7th day from the coming Sunday (today on a Sunday)
		Calendar sunday = Calendar.getInstance();
		int toSunday = (Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		sunday.add(Calendar.DAY_OF_MONTH, toSunday);
		((Spinner) d.findViewById(R.id.daily_spinner)).setSelection(6);
		click(d, R.id.periodical_start, 1);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(sunday.get(Calendar.YEAR), sunday.get(Calendar.MONTH), sunday.get(Calendar.DAY_OF_MONTH));
		answer(date, DialogInterface.BUTTON_POSITIVE);

		// all reminders are off, so "alarm off" shows; it switches them all on
		View alarmOn = d.findViewById(R.id.footerButtonAlarmOn);
		View alarmOff = d.findViewById(R.id.footerButtonAlarmOff);
		assertEquals(View.GONE, alarmOn.getVisibility());
		alarmOff.performClick();
		assertTrue(((ToggleButton) d.findViewById(R.id.reminder_night)).isChecked());
		assertEquals(View.VISIBLE, alarmOn.getVisibility());
		assertEquals(View.GONE, alarmOff.getVisibility());

		// this dose's times: the morning one at 23:59
		d.findViewById(R.id.footerButtonAlarmSettings).performClick();
		IntentForResult req = shadowOf(d).getNextStartedActivityForResult();
		ReminderActivity r = open(ReminderActivity.class, req.intent);
		assertTrue(((ToggleButton) r.findViewById(R.id.reminder_overall)).isChecked());
		click(r, R.id.reminder_time_morning, 1);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(23, 59);
		answer(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals("23:59", text(r.getWindow().getDecorView(), R.id.reminder_time_morning));
		click(r, "Speichern");
		shadowOf(d).receiveResult(req.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		// stored at once; reminders are off overall, so it asks to switch them on: yes
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isFinishing());
		assertEquals("23:59|1", query("SELECT reminder_morning || '|' || reminder_morning_enabled FROM doses"));
		assertTrue(ExtendedReminderConfigActivity.getSharedPreferences(app).getBoolean("reminderOverall", false));
		// one alarm (only the morning has an amount), on the coming Sunday, every 7 days
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(DaytimeUtil.getCurrentDateNormalized().getTime() + toSunday * 86400000L + (23 * 60 + 59) * 60000L, alarm.triggerAtTime);
		assertEquals(7 * 86400000L, alarm.interval);

		// "alarm on" switches all off; saved, the alarm is gone
		alarmOn.performClick();
		assertFalse(((ToggleButton) d.findViewById(R.id.reminder_morning)).isChecked());
		click(d, "Speichern");
		assertTrue(d.isFinishing());
		assertEquals("0", query("SELECT reminder_morning_enabled FROM doses"));
		assertEquals(0, alarms().size());
	}

	// ---- job 20: a reminder fires ---------------------------------------------------------------

	@Test
	public void firedReminderShowsNotificationAndDialog() {
		reminderOverall(true);
		addDose(overview(), true, true);
		ScheduledAlarm alarm = alarms().get(0);
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
		idle();
		Intent fired = next();
		assertEquals(AlarmDialogActivity.class.getName(), fired.getComponent().getClassName());

		AlarmDialogActivity a = open(AlarmDialogActivity.class, fired);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.alarm_clock_small, n.icon);
		assertEquals("Aspirin für Anna Muster", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Aspirin für Anna Muster", shadowOf(dialog()).getMessage());
		// Show opens the day overview
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent show = next();
		assertEquals(DayOverviewActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(personId, show.getLongExtra("_id", -1));
		assertEquals(0, shadowOf(nm).size());
		assertTrue(a.isFinishing());

		// Close only closes
		a = open(AlarmDialogActivity.class, fired);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(next());
		assertEquals(0, shadowOf(nm).size());
	}

	// ---- job 21: after a reboot -----------------------------------------------------------------

	@Test
	public void afterRebootEveryReminderIsSetAgain() {
		reminderOverall(true);
		addDose(overview(), true, true);
		assertEquals(2, alarms().size());
		// a reboot clears the alarms
		for (ScheduledAlarm a : alarms()) app.getSystemService(AlarmManager.class).cancel(a.operation);
		assertEquals(0, alarms().size());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent boot = next();
		assertEquals(AlarmDialogActivity.class.getName(), boot.getComponent().getClassName());
		assertTrue(boot.getBooleanExtra("bootCompleted", false));
		assertTrue(open(AlarmDialogActivity.class, boot).isFinishing());
		assertEquals(2, alarms().size());
	}

	// ---- harmless mistakes ----------------------------------------------------------------------

	@Test
	public void doseWithoutNameAndDeletingADrugInUseAreRefused() {
		ActivityController<DayOverviewActivity> ov = overview();
		DrugActivity d = newDose(ov);
		click(d, R.id.plus_morning, 4);
		click(d, "Speichern");
		assertEquals("Name fehlt", ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());
		assertEquals(0, count("doses"));
		assertEquals(0, count("drug"));
		type(d, R.id.med_name_auto, "Aspirin");
		click(d, "Speichern");
		assertEquals(1, count("doses"));

		MainActivity main = main();
		click(main, "Medikamente");
		DrugMasterDataActivity list = open(DrugMasterDataActivity.class, next());
		row(list.getListView(), 0).performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Medikament wird noch verwendet", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("drug"));
		assertEquals(1, list.getListView().getCount());
	}
}
