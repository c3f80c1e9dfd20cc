/*
 * Drives the person screens under Robolectric. Each test seeds the persons table straight through
 * the app's database singleton, starts activities from explicit intents and clicks views found by
 * label or id. It then checks what the shadows record: the latest dialog, the latest toast, the
 * started intents and the database rows. That record is global, so the order matters: act, idle
 * the main looper, then check. before() marks the EULA accepted and after() closes the database.
 */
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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Client list, person form, delete, doctors and call persons, dial and map, feature screen. */
@RunWith(RobolectricTestRunner.class)
public class PersonsTest {

	/**
	 * Every helper reaches the database, the preferences and the alarm service through this one
	 * application object.
	 */
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Goes through the same PlustimeDatabase singleton the activities use, so rows inserted here
	 * are the rows the screens read.
	 */
	static SQLiteDatabase db() {
		return PlustimeDatabase.getInstance(ctx()).getDatabase();
	}

	@Before
	public void before() {
		// Without the flag, MainActivity shows the EULA dialog and starts no list, as StartTest
		// shows; every test here expects the list to open directly.
		acceptEula();
	}

	@After
	public void after() {
		closeDatabase();
	}

	static void acceptEula() {
		// commit() writes synchronously, so the flag is stored before the first activity reads it.
		PlustimePreferenes.getSharedPreferences(ctx()).edit().putBoolean("eula_accepted", true).commit();
	}

	/** The helper is process-wide; the next test starts on a new database. */
	static void closeDatabase() {
		PlustimeDatabase.getInstance(ctx()).close();
	}

	/** Stores a person; link and address arguments may be null. */
	static long insert(String first, String last, int type, String phone, Long docId, Long callPersonId, String street,
			String notes) {
		ContentValues v = new ContentValues();
		v.put("firstname", first);
		v.put("lastname", last);
		v.put("type", type);
		v.put("phone", phone);
		v.put("docId", docId);
		v.put("callPersonId", callPersonId);
		v.put("street", street);
		// Zip and city are filled only when a street is given, so a seeded address is either
		// complete (street, 1010, Wien) or absent; dialAndMap expects exactly "street 1010 Wien"
		// in the map query.
		v.put("zip", street == null ? null : "1010");
		v.put("city", street == null ? null : "Wien");
		v.put("notes", notes);
		v.put("sex", "female");
		// insertOrThrow turns a constraint failure into an exception, so a bad row fails the test
		// here instead of returning -1 as an id.
		return db().insertOrThrow("persons", null, v);
	}

	static ActivityController<? extends Activity> controller(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() runs create, start, postCreate, resume and makes the window visible; window
			// focus is added on top of that.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
			// shown as on a device, so that the name fields can drop down their suggestions
			c.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
			return c;
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded becomes a test failure, so callers need no throws
			// clause.
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		// Unchecked cast: the caller's target type decides T, and a wrong guess only shows as a
		// ClassCastException at the call site.
		return (T) controller(intent).get();
	}

	static Intent intent(Class<?> cls) {
		return new Intent(ctx(), cls);
	}

	/** The next screen or outside app the activity started; for a screen, checks its class. */
	static Intent next(Activity a, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns, so each start can be read only
		// once; a second next() for the same start fails with "nothing started".
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		// Pass null for outside apps, whose implicit intents have no component to compare.
		if (expected != null) assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static View find(View v, String text) {
		// Depth-first search for the first shown TextView, which includes buttons, whose text
		// equals the label exactly; isShown() also requires every ancestor to be visible, so a
		// hidden match is skipped and the search goes on.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Clicks the visible button (or text) that shows this label. */
	static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no view '" + text + "'", v);
		click(v);
	}

	static void click(View v) {
		v.performClick();
		// Runs the work the click posted, so dialogs, toasts and started intents exist before the
		// next check.
		ShadowLooper.idleMainLooper();
	}

	static void click(Activity a, int id) {
		// performClick() also works on hidden views, so visibility is asserted first to keep the
		// test honest to what a user can reach.
		assertTrue("not shown", a.findViewById(id).isShown());
		click(a.findViewById(id));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Checks the intent that left for an outside app (dialer, map). */
	static void left(Activity a, String action, String data) {
		Intent i = next(a, null);
		assertEquals(action, i.getAction());
		assertEquals(data, i.getData().toString());
	}

	/**
	 * Sets the text directly, with no key events and no looper idling; listeners that react to
	 * typing see one change.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks an entry of the latest item dialog (long-press menu). */
	static void choose(int item) {
		// Item positions count from 0, so choose(1) picks the second entry of the menu.
		shadowOf(dialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	static void yes() {
		// Needs a dialog with a positive button to be the latest one shown.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String toast() {
		// Null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	static View row(Activity list, int position) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Builds a fresh row from the adapter with no view to reuse, so it reflects the adapter's
		// data now, not the child the ListView happens to show.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String name(View row) {
		return ((TextView) row.findViewById(R.id.person_name)).getText().toString();
	}

	static Cursor person(long id) {
		// The id is bound as a string argument and matched against the persons table's own _id.
		Cursor c = db().query("persons", Person.ALL_COLUMNS, "persons._id = ?", new String[] { "" + id }, null, null, null);
		// Null when the row is gone, which the delete checks rely on.
		return c.moveToFirst() ? c : null;
	}

	static String column(long id, String column) {
		Cursor c = person(id);
		// Values are read as strings whatever their stored type, so type 4 compares as "4".
		return c.getString(c.getColumnIndex(column));
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf(ctx().getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	static int count(String where) {
		// A null where clause counts every row of the table.
		return (int) android.database.DatabaseUtils.queryNumEntries(db(), "persons", where);
	}

	@Test
	public void clientList() {
		// With the EULA accepted, MainActivity starts PersonListActivity right away.
		Activity main = start(intent(MainActivity.class));
		ActivityController<? extends Activity> c = controller(next(main, PersonListActivity.class));
		Activity list = c.get();
		// no client yet: the person form opens by itself
		next(list, PersonEditActivity2.class);

		// Types seen here: 2 for the doctor, 4 for the call person and 1 for the two clients.
		long doc = insert("Eva", "Huber", 2, null, null, null, null, null);
		long callPerson = insert("Paul", "Zauner", 4, null, null, null, null, null);
		insert("Otto", "Berger", 1, null, doc, callPerson, null, null);
		insert("Anna", "Ärger", 1, null, null, null, null, "Allergie gegen Penicillin");
		// The rows were added after the list was built; pausing and resuming makes it read them.
		c.pause().resume();

		ListAdapter adapter = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
		// Only the two type-1 rows of the four are listed.
		assertEquals(2, adapter.getCount());
		// Sorted by last name with Ärger before Berger, an order a plain byte comparison of the
		// UTF-8 names would not give.
		assertEquals("Ärger, Anna", name(row(list, 0)));
		assertEquals("Berger, Otto", name(row(list, 1)));
		// The row's Person carries its linked doctor and call person as loaded objects.
		Person otto = (Person) adapter.getItem(1);
		assertEquals("Huber", otto.doc.lastname);
		assertEquals("Zauner", otto.callPerson.lastname);
		// a refresh keeps no cursor open for the rows it has read
		int open = shadowOf(list).getManagedCursors().size();
		c.pause().resume();
		assertEquals(open, shadowOf(list).getManagedCursors().size());

		// notes dialog
		TextView info = (TextView) row(list, 0).findViewById(R.id.person_info);
		// Only the row with notes shows the info view; the other hides it with GONE.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.person_info).getVisibility());
		click(info);
		assertEquals("Allergie gegen Penicillin", shadowOf(dialog()).getMessage());

		// a row opens the client's feature screen
		click(row(list, 1));
		// The whole client travels as a serialized Person under EXTRA_PERSON.
		assertEquals("Otto", ((Person) next(list, FeatureSelectionActivity.class).getSerializableExtra(Person.EXTRA_PERSON)).firstname);

		click(list, R.id.headerButtonNew);
		// The form learns which screen opened it from the fromActivity extra.
		assertEquals("PersonListActivity", next(list, PersonEditActivity2.class).getStringExtra("fromActivity"));
	}

	@Test
	public void personForm() throws Exception {
		long doc = insert("Eva", "Huber", 2, "01 234", null, null, null, null);
		ActivityController<? extends Activity> c = controller(next(start(intent(MainActivity.class)), PersonListActivity.class));
		Activity list = c.get();
		// The form the list opened because there are no clients is started by hand.
		Intent formIntent = next(list, PersonEditActivity2.class);
		Activity form = start(formIntent);

		// missing last names are refused
		type(form, R.id.firstname_auto, "Otto");
		type(form, R.id.doc_firstname_auto, "Eva");
		click(form, R.id.headerButtonSave);
		// Both missing names are reported in one toast, joined by a newline, and the doctor's row
		// stays the only one.
		assertEquals("Person: Nachname fehlt\nArzt: Nachname fehlt", toast());
		assertFalse(form.isFinishing());
		assertEquals(1, count(null));

		type(form, R.id.lastname_auto, "Zach");
		type(form, R.id.street, "Hauptstraße 1");
		type(form, R.id.zip, "1010");
		type(form, R.id.city, "Wien");
		type(form, R.id.phone, "0664 111");
		type(form, R.id.notes, "Allergie");
		type(form, R.id.weight, "70");
		type(form, R.id.age, "81");
		type(form, R.id.height, "172");
		click(form, R.id.male);
		// the doctor's name is completed from the stored persons
		AutoCompleteTextView docLast = (AutoCompleteTextView) form.findViewById(R.id.doc_lastname_auto);
		// The drop-down is only offered for the focused field.
		docLast.requestFocus();
		docLast.setText("Hu");
		// Filtering runs off the main thread, so this polls up to 250 times 20 ms, about 5 s,
		// idling the looper to deliver the results.
		for (int i = 0; i < 250 && !docLast.isPopupShowing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(docLast.isPopupShowing());
		// tap the first suggestion
		ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		ListAdapter names = suggestions.getAdapter();
		// A suggestion shows first and last name, so "Hu" matched the seeded doctor.
		assertEquals("Eva Huber", ((TextView) names.getView(0, null, suggestions)).getText().toString());
		suggestions.performItemClick(names.getView(0, null, suggestions), 0, names.getItemId(0));
		ShadowLooper.idleMainLooper();
		assertEquals("Huber", docLast.getText().toString());
		// Picking the suggestion also fills the doctor's phone from the stored row.
		assertEquals("01 234", text(form, R.id.doc_phone));
		// the suggestions closed no cursor that the screen requeries when the user comes back
		for (Cursor managed : shadowOf(form).getManagedCursors()) assertFalse(managed.isClosed());
		type(form, R.id.call_person_firstname_auto, "Paul");
		type(form, R.id.call_person_lastname_auto, "Zauner");
		type(form, R.id.call_person_phone, "0676 222");
		click(form, "Speichern");

		assertEquals(ctx().getString(R.string.personSaveSuccess), toast());
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Three rows: the doctor, Otto and a new call person built from the typed fields; the
		// doctor was linked, not stored twice.
		assertEquals(3, count(null));
		// Otto is the only row of type 1.
		Cursor otto = db().query("persons", Person.ALL_COLUMNS, "type = 1", null, null, null, null);
		otto.moveToFirst();
		Person p = new Person(otto);
		assertEquals("Zach", p.lastname);
		assertEquals("Hauptstraße 1", p.street);
		assertEquals("Allergie", p.notes);
		assertEquals(70, p.weight);
		assertEquals(81, p.age);
		assertEquals(172, p.height);
		assertEquals("male", p.sex);
		assertEquals(doc, p.doc.id);
		assertEquals("Paul", column(p.callPerson.id, "firstname"));
		// The call person is stored as its own row with type 4.
		assertEquals("4", column(p.callPerson.id, "type"));

		// edit from the list's long-press menu
		c.pause().resume();
		assertTrue(row(list, 0).performLongClick());
		// Second entry of the client list's long-press menu: edit.
		choose(1);
		form = start(next(list, PersonEditActivity2.class));
		assertEquals("Otto Zach", text(form, R.id.headerTitle));
		assertEquals("Huber", text(form, R.id.doc_lastname_auto));
		type(form, R.id.city, "Graz");
		click(form, R.id.headerButtonSave);
		assertTrue(form.isFinishing());
		assertEquals("Graz", column(p.id, "city"));
		// Still three rows, so saving an existing person updates it in place.
		assertEquals(3, count(null));
	}

	@Test
	public void deletePerson() {
		long doc = insert("Eva", "Huber", 2, null, null, null, null, null);
		long otto = insert("Otto", "Zach", 1, null, doc, null, null, null);
		long anna = insert("Anna", "Berger", 1, null, null, null, null, null);
		// Otto takes a drug on Mondays with a morning reminder, and has a day
		ExtendedReminderConfigActivity.getSharedPreferences(ctx()).edit().putBoolean("reminderOverall", true).commit();
		// In the new database this drug gets id 1, which the dose refers to.
		db().execSQL("INSERT INTO drug (drug_name, amylum, unit) VALUES ('Aspirin', '500', 0)");
		db().execSQL("INSERT INTO doses (person_id, drug_id, amount_morning, reminder_morning, reminder_morning_enabled, recurrence,"
				+ " recurrence_monday_selected, taking_time) VALUES (?, 1, '1', '08:00', 1, 1, 1, 0)", new Object[] { otto });
		db().execSQL("INSERT INTO days (clientId, date) VALUES (?, 0)", new Object[] { otto });

		// a doctor still linked to a client is refused
		Activity master = start(intent(PersonMasterDataActivity.class).putExtra("extra_type", Person.TYPE_DOC));
		assertTrue(row(master, 0).performLongClick());
		// In this menu the second entry deletes; the client list below needs the third.
		choose(1);
		yes();
		assertEquals(ctx().getString(R.string.delete_person_error_doc), toast());
		assertNotNull(person(doc));
		// The refused delete leaves Otto's link to the doctor intact.
		assertEquals("" + doc, column(otto, "docId"));

		// from the list: long press, delete, confirm
		Activity list = start(intent(PersonListActivity.class));
		AlarmDialogActivity.insertAllAlarms(list);
		// One alarm: the dose's morning reminder.
		assertEquals(1, alarms().size());
		// Berger sorts before Zach, so Otto is row 1.
		assertEquals("Zach, Otto", name(row(list, 1)));
		assertTrue(row(list, 1).performLongClick());
		choose(2);
		yes();
		assertEquals(ctx().getString(R.string.delete_contact_successfully), toast());
		assertNull(person(otto));
		// Deleting a client also cancels its alarm and removes its day rows, and the list drops to
		// one client.
		assertEquals(0, alarms().size());
		assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db(), "days"));
		assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());

		// now unlinked, the doctor can go
		assertTrue(row(master, 0).performLongClick());
		choose(1);
		yes();
		assertNull(person(doc));

		// from the form
		Activity form = start(intent(PersonEditActivity2.class).putExtra("_id", anna));
		click(form, R.id.headerButtonDelete);
		yes();
		assertTrue(form.isFinishing());
		// The form reports RESULT_OK to its caller after a delete, as after a save.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(0, count(null));
	}

	@Test
	public void doctorsAndCallPersons() {
		Activity main = start(intent(MainActivity.class));
		// Main started the client list when it was created; clearing that record lets next() see
		// the click's intent.
		shadowOf(main).clearNextStartedActivities();
		click(main, "Ärzte");
		Intent docsIntent = next(main, PersonMasterDataActivity.class);
		// The type arrives as a byte extra; the default 0 would show it missing.
		assertEquals(Person.TYPE_DOC, docsIntent.getByteExtra("extra_type", (byte) 0));
		Activity docs = start(docsIntent);
		assertEquals("Ärzte", text(docs, R.id.headerTitle));

		// add
		click(docs, R.id.headerButtonNew);
		Intent formIntent = next(docs, PersonEditActivity2.class);
		Activity form = start(formIntent);
		// Doctors get a mail field and no address fields.
		assertEquals(View.VISIBLE, form.findViewById(R.id.mail).getVisibility());
		assertFalse(form.findViewById(R.id.street).isShown());
		type(form, R.id.firstname_auto, "Eva");
		type(form, R.id.lastname_auto, "Huber");
		type(form, R.id.phone, "01 234");
		type(form, R.id.mail, "huber@example.com");
		click(form, R.id.headerButtonSave);
		// The form and the list are separate controllers, so the result is handed over by hand,
		// which makes the list reload.
		shadowOf(docs).receiveResult(formIntent, Activity.RESULT_OK, new Intent());
		assertEquals("Huber, Eva", name(row(docs, 0)));
		// The adapter's item id is the row's _id.
		long id = ((ListView) docs.findViewById(android.R.id.list)).getAdapter().getItemId(0);
		assertEquals("2", column(id, "type"));
		assertEquals("huber@example.com", column(id, "mail"));

		// edit by a row click
		click(row(docs, 0));
		form = start(next(docs, PersonEditActivity2.class));
		assertEquals("huber@example.com", text(form, R.id.mail));
		type(form, R.id.phone, "01 999");
		click(form, R.id.headerButtonSave);
		assertEquals("01 999", column(id, "phone"));
		assertEquals("2", column(id, "type"));

		// call persons: list, add, delete
		click(main, "Kontaktpersonen");
		Activity callPersons = start(next(main, PersonMasterDataActivity.class));
		// With no call persons the list shows its empty text.
		assertEquals("Keine Kontaktpersonen", text(callPersons, android.R.id.empty));
		click(callPersons, R.id.headerButtonNew);
		formIntent = next(callPersons, PersonEditActivity2.class);
		form = start(formIntent);
		// Call persons get no mail field.
		assertFalse(form.findViewById(R.id.mail).isShown());
		type(form, R.id.firstname_auto, "Paul");
		type(form, R.id.lastname_auto, "Zauner");
		click(form, R.id.headerButtonSave);
		assertEquals(1, count("type = 4"));
		shadowOf(callPersons).receiveResult(formIntent, Activity.RESULT_OK, new Intent());
		assertEquals("Zauner, Paul", name(row(callPersons, 0)));
		assertTrue(row(callPersons, 0).performLongClick());
		choose(1);
		yes();
		assertEquals(0, count("type = 4"));
		// Only the doctor remains after the call person's delete.
		assertEquals(1, count(null));
	}

	@Test
	public void dialAndMap() {
		long doc = insert("Eva", "Huber", 2, "01 234", null, null, "Spitalgasse 2", null);
		long callPerson = insert("Paul", "Zauner", 4, "0676 222", null, null, null, null);
		long otto = insert("Otto", "Zach", 1, "0664 111", doc, callPerson, "Hauptstraße 1", null);
		String dial = Intent.ACTION_DIAL, map = Intent.ACTION_VIEW;

		Activity list = start(intent(PersonListActivity.class));
		click(row(list, 0).findViewById(R.id.phone));
		// The number goes into a tel: URI with its space percent-encoded.
		left(list, dial, "tel:0664%20111");
		click(row(list, 0).findViewById(R.id.go_map));
		// Street, zip and city are joined by spaces and percent-encoded as UTF-8, so ß becomes
		// %C3%9F.
		left(list, map, "geo:0,0?q=Hauptstra%C3%9Fe%201%201010%20Wien");

		Activity docs = start(intent(PersonMasterDataActivity.class).putExtra("extra_type", Person.TYPE_DOC));
		click(row(docs, 0).findViewById(R.id.phone));
		left(docs, dial, "tel:01%20234");
		click(row(docs, 0).findViewById(R.id.go_map));
		left(docs, map, "geo:0,0?q=Spitalgasse%202%201010%20Wien");
		Activity callPersons = start(intent(PersonMasterDataActivity.class).putExtra("extra_type", Person.TYPE_CALL_PERSON));
		// Without an address the map button is INVISIBLE, keeping its place in the row.
		assertEquals(View.INVISIBLE, row(callPersons, 0).findViewById(R.id.go_map).getVisibility());

		Activity form = start(intent(PersonEditActivity2.class).putExtra("_id", otto));
		// The form has one dial button each for the client, the doctor and the call person, found
		// by their labels.
		click(form, "Person anrufen");
		left(form, dial, "tel:0664%20111");
		click(form, "Arzt anrufen");
		left(form, dial, "tel:01%20234");
		click(form, "Kontaktperson anrufen");
		left(form, dial, "tel:0676%20222");
		click(form, R.id.footerButtonPlace);
		left(form, map, "geo:0,0?q=Hauptstra%C3%9Fe%201%201010%20Wien");
	}

	@Test
	public void featureScreen() {
		long otto = insert("Otto", "Zach", 1, null, null, null, null, null);
		Activity list = start(intent(PersonListActivity.class));
		click(row(list, 0));
		Activity features = start(next(list, FeatureSelectionActivity.class));
		assertEquals("Otto Zach", text(features, R.id.headerTitle));

		click(features, "Medikation");
		// Medication gets only the client's id, as a long extra.
		assertEquals(otto, next(features, DayOverviewActivity.class).getLongExtra("_id", 0));
		click(features, "Blutdruck");
		Person p = (Person) next(features, BloodPressureTabHost.class).getSerializableExtra(Person.EXTRA_PERSON);
		assertEquals(otto, p.id);

		// the first time, the diabetes type is chosen and stored
		click(features, "Blutzucker");
		// The first blood sugar tap starts nothing and asks for the diabetes type instead.
		assertNull(shadowOf(features).getNextStartedActivity());
		AlertDialog types = dialog();
		assertEquals(2, types.getListView().getAdapter().getCount());
		assertEquals("Typ 2", ((TextView) types.getListView().getAdapter().getView(1, null, types.getListView())
				.findViewById(android.R.id.text1)).getText().toString());
		// Entry 1 is "Typ 2", stored as "2".
		choose(1);
		assertEquals("2", column(otto, "diabetesType"));
		next(features, BloodSugarTabHost.class);
		// With the type stored, the next tap goes straight to the tab host, passing the type in
		// the Person.
		click(features, "Blutzucker");
		assertEquals(2, ((Person) next(features, BloodSugarTabHost.class).getSerializableExtra(Person.EXTRA_PERSON)).diabetesType);

		click(features, R.id.headerButtonHome);
		// Home returns to MainActivity with the home flag set.
		assertTrue(next(features, MainActivity.class).getBooleanExtra("home", false));
	}
}
