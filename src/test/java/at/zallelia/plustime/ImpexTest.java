/*
 * Robolectric tests of export, import and clean import, each opened from the main screen's Import
 * / Export dialog through open. Async tasks queue on a paused executor installed in setUp.
 * finishBackground drains the main looper, runs the queued tasks, then drains again so the results
 * posted back to the UI appear. Exported files land in a temporary folder named through a system
 * property. Tests seed and check the database directly through insert, number and text. Export
 * yields a four-character code; import takes that code back together with a tag that names the
 * import.
 */
package at.zallelia.plustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import at.zallelia.plustime.impex.Cipher;
import at.zallelia.plustime.impex.CleanImportActivity;
import at.zallelia.plustime.impex.ExportActivity;
import at.zallelia.plustime.impex.ImportActivity;
import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Export, import and clean import, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ImpexTest {
	/**
	 * A new folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private SQLiteDatabase db;
	private File storage;
	/**
	 * The one queue for every async task in a test. Tasks run only when runAll is called, so each
	 * test chooses when background work happens.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("dropbox");
		// Points the storage stub at the temporary folder. tearDown clears the property so it does
		// not reach other tests.
		System.setProperty("dropbox.stub.dir", storage.getPath());
		// Set before any screen is built, so every task those screens start is queued here.
		ShadowPausedAsyncTask.overrideExecutor(background);
		app = RuntimeEnvironment.getApplication();
		// The main screen is built later with its EULA already accepted.
		PlustimePreferenes.getSharedPreferences(app).edit().putBoolean("eula_accepted", true).commit();
		db = PlustimeDatabase.getInstance(app).getDatabase();
	}

	@After
	public void tearDown() {
		// Closing the shared helper lets the next test begin from a new database.
		PlustimeDatabase.getInstance(app).close();
		background.shutdown();
		System.clearProperty("dropbox.stub.dir");
	}

	/** All clients checked, select all toggles, export stores the file and shows the code, Info shows it again. */
	@Test
	public void exportStoresFileAndShowsCode() {
		makeClients();
		// The second dialog entry opens export.
		ExportActivity export = (ExportActivity) open(1, ExportActivity.class);
		ListView list = export.findViewById(android.R.id.list);
		// Four persons exist, but only the two type 1 persons are listed, and both start checked.
		assertEquals(2, list.getCount());
		assertEquals(2, list.getCheckedItemCount());
		// Select all toggles: pressed with all checked, it unchecks all; pressed again, it checks
		// all.
		export.findViewById(R.id.footerButtonSelectAll).performClick();
		assertEquals(0, list.getCheckedItemCount());
		export.findViewById(R.id.footerButtonSelectAll).performClick();
		assertEquals(2, list.getCheckedItemCount());
		// Info is hidden until an export has been made.
		assertEquals(View.GONE, export.findViewById(R.id.footerButtonInfo).getVisibility());

		String code = export(export);
		assertTrue(code.matches("[A-Z0-9]{4}"));
		// The export file is in storage, and nothing is left in the app's own files folder.
		assertEquals(1, storage.list().length);
		assertEquals(0, export.getFilesDir().list().length);
		assertTrue(export.isFinishing());

		// A new export screen now shows Info with the same code, so the code outlives the screen
		// that made it.
		ExportActivity again = Robolectric.buildActivity(ExportActivity.class).setup().get();
		again.findViewById(R.id.footerButtonInfo).performClick();
		assertEquals("Code: " + code, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** When the storage cannot be written, export shows its error dialog. */
	@Test
	public void exportShowsErrorWhenStorageFails() throws Exception {
		makeClients();
		// The folder would lie beneath a plain file, so it cannot be created and storing fails.
		System.setProperty("dropbox.stub.dir", new File(tmp.newFile("plain"), "dropbox").getPath());
		ExportActivity export = (ExportActivity) open(1, ExportActivity.class);
		export.findViewById(R.id.button_export).performClick();
		// the upload runs on a worker thread, as on a device
		Thread worker = new Thread(background::runAll);
		worker.start();
		worker.join();
		// Delivers the error dialog the worker posted back to the main thread.
		ShadowLooper.idleMainLooper();
		assertEquals("Export fehlgeschlagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(export.isFinishing());
	}

	/**
	 * What was exported comes back with its links, doses and reminders after the database is cleared; a client
	 * of the same name asks first and is renamed.
	 */
	@Test
	public void importRestoresExportedClients() {
		makeClients();
		// With reminders on overall, the imported dose's reminders end up scheduled; the seven
		// alarms below show it.
		ExtendedReminderConfigActivity.getSharedPreferences(app).edit().putBoolean("reminderOverall", true).commit();
		String code = export((ExportActivity) open(1, ExportActivity.class));
		// Doses, drugs and persons are deleted in that order. A client with a clashing name is
		// then added.
		db.execSQL(Dose.SQL_DELETE);
		db.execSQL(Drug.SQL_DELETE);
		db.execSQL(Person.SQL_DELETE);
		insert("persons", "firstname", "Bert", "lastname", "Berg", "type", 1);

		ImportActivity imp = (ImportActivity) open(0, ImportActivity.class);
		// A lower-case code is accepted.
		importWith(imp, code.toLowerCase(), "Station 1");
		AlertDialog duplicate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bert Berg gibt es schon", shadowOf(duplicate).getMessage().toString());
		// Back does not close the name question; it has to be answered.
		duplicate.onBackPressed();
		assertTrue(duplicate.isShowing());
		// Confirming renames the imported client, who appears as Berg_1 below.
		duplicate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		finishBackground();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Import Station 1 fertig", shadowOf(done).getMessage().toString());
		// The imported file is removed from storage.
		assertEquals(0, storage.list().length);

		long importId = number("SELECT _id FROM imports WHERE tag = 'Station 1'");
		// All four exported persons carry the new import's id, sorted by last name.
		assertEquals("Alt,Arzt,Berg_1,Ruf", text("SELECT group_concat(lastname) FROM (SELECT lastname FROM persons"
				+ " WHERE import_id = " + importId + " ORDER BY lastname)"));
		// Doctor and call person links point to the new ids of the imported persons, not to the
		// exported ones.
		assertEquals(number("SELECT _id FROM persons WHERE lastname = 'Arzt'"),
				number("SELECT docId FROM persons WHERE lastname = 'Alt'"));
		assertEquals(number("SELECT _id FROM persons WHERE lastname = 'Ruf'"),
				number("SELECT callPersonId FROM persons WHERE lastname = 'Alt'"));
		// One joined row, fields in query order: drug name, amylum, unit, morning and evening
		// amounts, morning reminder time, recurrence, and the dose's import id.
		assertEquals("Aspirin|100|0|1|2|08:00|1|" + importId,
				text("SELECT d.drug_name || '|' || d.amylum || '|' || d.unit || '|' || amount_morning || '|' || amount_evening"
						+ " || '|' || reminder_morning || '|' || recurrence || '|' || doses.import_id FROM doses"
						+ " JOIN drug d ON d._id = drug_id JOIN persons p ON p._id = person_id WHERE p.lastname = 'Alt'"));
		// weekly on all seven days, reminded in the morning only
		assertEquals(7, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// Confirming the done dialog closes the import screen.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(imp.isFinishing());
	}

	/** A file that fails is rolled back, and a good file then comes in under the same tag. */
	@Test
	public void failedImportIsRolledBack() throws Exception {
		makeClients();
		String code = export((ExportActivity) open(1, ExportActivity.class));
		db.execSQL(Person.SQL_DELETE);
		// A file named as the cipher derives from code BAD1, encrypted so it opens but holds
		// content the import rejects.
		Cipher cipher = Cipher.getInstance("BAD1");
		Files.write(new File(storage, cipher.simpleEncrypt("BAD1")).toPath(), cipher.encrypt("UNKNOWN;1]\n".getBytes()));

		ImportActivity imp = (ImportActivity) open(0, ImportActivity.class);
		importWith(imp, "BAD1", "Station 1");
		assertEquals("Import fehlgeschlagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failure leaves no open transaction and no imports row, so the same tag can be used
		// again.
		assertFalse(db.inTransaction());
		assertEquals(0, number("SELECT count(*) FROM imports"));
		importWith(imp, code, "Station 1");
		assertEquals("Import Station 1 fertig", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Harmless mistakes: a missing or short code, a missing tag, an unknown code and a tag in use are refused. */
	@Test
	public void importRefusesBadCodeOrTag() {
		// The third dialog entry would be clean import; the first opens import.
		ImportActivity imp = (ImportActivity) open(0, ImportActivity.class);
		importWith(imp, "", "Station 1");
		assertEquals("Code fehlt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		importWith(imp, "ABC", "Station 1");
		assertEquals("Code muss 4 Zeichen haben", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		importWith(imp, "ABCD", "");
		assertEquals("Bezeichnung fehlt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The storage is empty, so any code is unknown.
		importWith(imp, "ZZZZ", "Station 1");
		assertEquals("Code unbekannt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, number("SELECT count(*) FROM imports"));
		insert("imports", "tag", "Station 1", "date", 0);
		// ABCD is unknown as well, yet the tag in use is reported, so the tag is checked before
		// the file is looked up.
		importWith(imp, "ABCD", "Station 1");
		assertEquals("Bezeichnung gibt es schon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The chosen import's persons and doses go, local data stays. */
	@Test
	public void cleanImportRemovesItsPersons() {
		// One import with one person and one dose, beside a local person who has no import id.
		long importId = insert("imports", "tag", "Station 1", "date", 0);
		long client = insert("persons", "firstname", "Ida", "lastname", "Imp", "type", 1, "import_id", importId);
		insert("persons", "firstname", "Lea", "lastname", "Lokal", "type", 1);
		long drug = insert("drug", "drug_name", "Aspirin", "amylum", "100", "unit", 0);
		insert("doses", "person_id", client, "drug_id", drug, "amount_morning", "1", "import_id", importId);

		// The third dialog entry opens clean import; its list shows imports, here just one.
		CleanImportActivity clean = (CleanImportActivity) open(2, CleanImportActivity.class);
		ListView list = clean.getListView();
		assertEquals(1, list.getCount());
		// Choose the import, clean it, and let the removal run.
		shadowOf(list).performItemClick(0);
		clean.findViewById(R.id.button_clean).performClick();
		finishBackground();

		assertEquals("Import entfernt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Only the local person remains; the dose and the import row are gone.
		assertEquals("Lokal", text("SELECT group_concat(lastname) FROM persons"));
		assertEquals(0, number("SELECT count(*) FROM doses") + number("SELECT count(*) FROM imports"));
		// The list empties and shows its empty view.
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, clean.findViewById(android.R.id.empty).getVisibility());
	}

	/** Doctor and call person on the first client, who takes one drug morning and evening; the second client is plain. */
	private void makeClients() {
		// The doctor and call person are linked from the first client through docId and
		// callPersonId.
		long doc = insert("persons", "firstname", "Dora", "lastname", "Arzt", "phone", "0664 1", "type", 2);
		long call = insert("persons", "firstname", "Carl", "lastname", "Ruf", "type", 4);
		long anna = insert("persons", "firstname", "Anna", "lastname", "Alt", "street", "Gasse 1", "type", 1, "docId", doc,
				"callPersonId", call);
		insert("persons", "firstname", "Bert", "lastname", "Berg", "type", 1);
		long drug = insert("drug", "drug_name", "Aspirin", "amylum", "100", "unit", 0);
		// Only the morning reminder is on, and all seven weekdays are selected. Each other column
		// is set explicitly.
		insert("doses", "person_id", anna, "drug_id", drug, "amount_morning", "1", "amount_noon", "0", "amount_evening",
				"2", "amount_night", "0", "reminder_morning", "08:00", "reminder_noon", "12:00", "reminder_evening", "17:00",
				"reminder_night", "21:00", "reminder_morning_enabled", 1, "reminder_noon_enabled", 0,
				"reminder_evening_enabled", 0, "reminder_night_enabled", 0, "recurrence", 1, "recurrence_periodical_times", 1,
				"recurrence_periodical_start", 0, "recurrence_monday_selected", 1, "recurrence_tuesday_selected", 1,
				"recurrence_wednesday_selected", 1, "recurrence_thursday_selected", 1, "recurrence_friday_selected", 1,
				"recurrence_saturday_selected", 1, "recurrence_sunday_selected", 1, "taking_time", 0, "notes", "");
	}

	/** Main screen, Import/Export button, then the chosen entry of the impex_options dialog. */
	private Activity open(int option, Class<? extends Activity> screen) {
		// A new main screen each time; the dialog item chooses which screen it starts.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		button(main, "Import / Export").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Runs the main screen's startup tasks before the chosen screen is built.
		finishBackground();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Presses Export and returns the code the dialog shows. */
	private String export(ExportActivity export) {
		export.findViewById(R.id.button_export).performClick();
		finishBackground();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog must be gone; the dialog read here ends with the code.
		assertFalse(shown instanceof ProgressDialog);
		String message = shadowOf(shown).getMessage().toString();
		// Confirming closes the dialog, which finishes the export screen.
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The code is the last four characters of the message.
		return message.substring(message.length() - 4);
	}

	private void importWith(ImportActivity imp, String code, String tag) {
		((EditText) imp.findViewById(R.id.impex_import_code)).setText(code);
		((EditText) imp.findViewById(R.id.impex_import_tag)).setText(tag);
		// Found by its label; the tasks then run so the result dialog shows.
		button(imp, "Importieren").performClick();
		finishBackground();
	}

	private void finishBackground() {
		// Before runAll so posted starts queue their tasks; after it so results reach the UI.
		ShadowLooper.idleMainLooper();
		background.runAll();
		ShadowLooper.idleMainLooper();
	}

	private static Button button(Activity activity, String label) {
		Button found = find(activity.getWindow().getDecorView(), label);
		// Fails with the label as message when no button has that text.
		assertNotNull(label, found);
		return found;
	}

	/**
	 * Depth first in child order: the first button whose text equals the label wins. Returns null
	 * if none does.
	 */
	private static Button find(View view, String label) {
		if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private long insert(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			// Each value is stored as a string, so numbers are stored as their text.
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		// Throws on a failed insert, so a bad seed fails the test at once.
		return db.insertOrThrow(table, null, values);
	}

	private long number(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			// Gives -1 when the query returns no row.
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	private String text(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			// Gives null when the query returns no row.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
