package at.zallelia.plustime;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import at.zallelia.plustime.model.Day;
import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.Taking;
import at.zallelia.plustime.model.util.DaytimeUtil;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.util.ArrayList;

import org.apache.commons.lang.time.DateUtils;

/**
 * Tab host for one person's day. onStart makes sure a days row for today and its takings exist
 * before the tabs show them.
 */
public class DayOverviewActivity extends BaseTabActivity {

	private static final boolean D = false;
	private static final String TAG = DayOverviewActivity.class.getSimpleName();
	private static final String TAB_ID_UNCONFIRMED = "unconfirmed";
	private static final String TAB_ID_ALL = "all";

	private Person person;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_host);

		// -1 when the extra is absent. If no person loads, the activity finishes without building
		// tabs.
		long id = getIntent().getLongExtra("_id", -1);
		person = Person.loadPerson(id, this);
		if (person == null) {
			finish();
		} else {
			setTitle(getString(R.string.do_title, person.firstname, person.lastname));
			enableBack(false);
			enableNew(true);
			enableRefresh(true);
			enableHeaderHome(true);

			// Mit der Methode getTabHost erhalten wir den TabHost
			TabHost tabHost = getTabHost();

			// Ab hier wird jeder Tab einzeln konfiguriert

			// Den Titel für Tab
			View tabActive = LayoutInflater.from(this).inflate(R.layout.tab_template, null);
			TextView activeText = (TextView) tabActive.findViewById(R.id.tab_text);
			activeText.setText(R.string.do_active);

			// Das Icon für Tab
			View tabUnconfirmed = LayoutInflater.from(this).inflate(R.layout.tab_template, null);
			ImageView unconfirmedPic = (ImageView) tabUnconfirmed.findViewById(R.id.pic);
			unconfirmedPic.setImageResource(android.R.drawable.ic_menu_agenda);
			TextView unconfirmedText = (TextView) tabUnconfirmed.findViewById(R.id.tab_text);
			unconfirmedText.setText(R.string.do_unconfirmed);

			View tabAll = LayoutInflater.from(this).inflate(R.layout.tab_template, null);
			ImageView allPic = (ImageView) tabAll.findViewById(R.id.pic);
			allPic.setImageResource(R.drawable.ic_tab_do_all);
			TextView allText = (TextView) tabAll.findViewById(R.id.tab_text);
			allText.setText(R.string.do_all);

			// Dann wird ein Intent für die View erzeugt und zugeordnet
			Intent intentUnconfirmed = new Intent().setClass(this, DayOverviewUnconfirmedActivity.class);
			intentUnconfirmed.putExtra("_id", person.id);
			TabHost.TabSpec tabSpecUnconfirmed = tabHost.newTabSpec(TAB_ID_UNCONFIRMED).setIndicator(tabUnconfirmed)
					.setContent(intentUnconfirmed);
			tabHost.addTab(tabSpecUnconfirmed);

			// Nun kommt die zweite View, genau so wird auch der nächste Tab konfiguriert
			Intent intentAll = new Intent().setClass(this, DayOverviewAllActivity.class);
			intentAll.putExtra("_id", person.id);
			TabHost.TabSpec tabSpecAll = tabHost.newTabSpec(TAB_ID_ALL).setIndicator(tabAll)
					.setContent(intentAll);
			tabHost.addTab(tabSpecAll);

			// Titel je nach aktivem Tab setzen
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {

					// The title follows the active tab. Other tab ids leave it unchanged.
					if (TAB_ID_ALL.equals(tabId)) {
						setTitle(getString(R.string.do_title_week, person.firstname, person.lastname));
					} else if (TAB_ID_UNCONFIRMED.equals(tabId)) {
						setTitle(getString(R.string.do_title, person.firstname, person.lastname));
					}

				}
			});
			tabHost.setCurrentTab(0);
		}

	}

	@Override
	public void onHome(View v) {
		MainActivity.show(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Ersten Start des Tages abspeichern
		SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();

		// Keine Taking's zum Tag darstellen
		// wenn der aktueller Tag bereits vergangen ist und heute noch nicht im DB abgespeichert wurde.
		if (person.day == null
				|| !DateUtils.isSameDay(DaytimeUtil.getCurrentDateNormalized(), person.day.date)) {

			// The person's existing days row is reused. Its takings are deleted and its date moved
			// to today, so each person keeps a single day row.
			if (person.day != null) {
				// Reset takings
				db.delete(Taking.TABLE_NAME, Taking.WHERE_DAY_ID, person.day.getWhereArgsId());
				// Cleared so that createAllTakings rebuilds the takings for the new day.
				person.day.takings = new ArrayList<Taking>();

				// Aktualisierung des Dates vom letzten tag welches heute ist und noch nicht in der DB eingetragen worden
				// ist.
				ContentValues values = new ContentValues();
				// Stored as the millisecond value of today's normalized date, which the isSameDay
				// check compares against.
				person.day.date = DaytimeUtil.getCurrentDateNormalized();
				values.put("date", person.day.date.getTime());
				db.update("days", values, "days._id = ?", person.day.getWhereArgsId());
			} else {
				// Erster initial Start der Day Activity!
				// Abspeichern des Erste Tages
				ContentValues values = new ContentValues();
				values.put("date", DaytimeUtil.getCurrentDateNormalized().getTime());
				values.put("clientId", person.id);
				// insert returns the new row id, or -1 on failure. That value becomes the Day's
				// id.
				long tagId = db.insert("days", null, values);
				Day today = new Day(tagId, person);
				person.day = today;
			}
		}

		// Runs on every start. Takings are created only when the list is empty, so repeated starts
		// on the same day add no duplicates.
		createAllTakings(db);
	}

	private void createAllTakings(SQLiteDatabase db) {
		// Abspeichern der 'Takings' um spätere Status zu ändern bzw. um Informationen des tages diesess Patienten
		// abzuspeichern
		if (person.day.takings.isEmpty()) {
			// Abspeichern alles Dosen in das akuelle Taking.
			for (Dose dose : person.doses) {
				// A dose gets a taking only if it is due today and has an amount for at least one
				// daytime.
				if (AlarmDialogActivity.hasDoseToday(this, person, dose)
						&& (dose.hasDoseForDaytime(DaytimeUtil.Daytime.MORNING)
								|| dose.hasDoseForDaytime(DaytimeUtil.Daytime.NOON)
								|| dose.hasDoseForDaytime(DaytimeUtil.Daytime.EVENING)
								|| dose.hasDoseForDaytime(DaytimeUtil.Daytime.NIGHT))) {
					person.day.takings.add(createTaking(person.day, dose, db));
				}
			}
		}
	}

	/**
	 * Inserts a taking row with all four daytimes unconfirmed. The Taking object carries the new
	 * row id.
	 */
	private Taking createTaking(Day day, Dose dose, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(Taking.DAY_ID, day.id);
		values.put(Taking.DOSE_ID, dose.id);
		values.put(Taking.TAKEN_MORNING, false);
		values.put(Taking.TAKEN_NOON, false);
		values.put(Taking.TAKEN_EVENING, false);
		values.put(Taking.TAKEN_NIGHT, false);
		long takingId = db.insert(Taking.TABLE_NAME, null, values);
		return new Taking(takingId, day, dose);
	}

	private void addMedication() {
		Intent i = new Intent(this, DrugActivity.class);
		i.putExtra("_id", person.id);
		startActivity(i);
	}

	@Override
	public void onNew(View v) {
		addMedication();
	}
	@Override
	public void onRefresh(View v) {
		restoreTakings();
	}

	@Override
	public void onHelp(View v) {
		HelpWebViewActivity.startHelpDayOverviewActivity(this);
	}

	/**
	 * Deletes all takings of the current day, creates them anew and restarts the activity.
	 */
	private void restoreTakings() {
		SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
		db.delete(Taking.TABLE_NAME, Taking.WHERE_DAY_ID, new String[] { person.day.idAsString() });
		// Reloaded without takings, so that doses added since this screen opened get theirs too.
		person = Person.loadPerson(person.id, this);

		createAllTakings(db);

		// A fresh instance reloads the person, so both tabs show the rebuilt takings.
		finish();
		Intent i = new Intent(this, DayOverviewActivity.class);
		i.putExtra("_id", person.id);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Access is checked again on every resume, not just on creation.
		PlustimeApplication.checkAccess(this);
	}
}
