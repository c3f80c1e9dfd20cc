/*
 * Home screen of the app: it shows today's date and the app version, gates entry behind an access
 * check and EULA confirmation, and offers buttons to the other management screens. Once access and
 * the EULA are cleared, either directly in onCreate or later through the onEulaAgreedTo and
 * onPasswordAccepted callbacks, doResuming opens the person list and, when exactly one matching
 * person exists, goes on to that person's feature screen. Reminder settings come back as activity
 * result extras, which are copied into shared preferences before alarms are inserted or removed.
 * Each onCreate also calls deleteOldEntries for blood pressure and blood sugar on a background
 * thread.
 */
package at.zallelia.plustime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import at.zallelia.plustime.impex.CleanImportActivity;
import at.zallelia.plustime.impex.ExportActivity;
import at.zallelia.plustime.impex.ImportActivity;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseActivity implements
		Eula.OnEulaAgreedTo,
		PlustimeApplication.OnPasswordAccepted {
	private static final String TAG = MainActivity.class.getSimpleName();

	private static final boolean D = false;

	/**
	 * Request code matched in onActivityResult to recognise the reminder settings result.
	 */
	private static final int REQUEST_CODE_PREFERENCES = 2;

	private static final int DIALOG_IMPORT_EXPORT = 1;

	/**
	 * Full date style in Austrian German, used for the date line on this screen.
	 */
	public static final DateFormat DATE_FORMAT_FULL = SimpleDateFormat
			.getDateInstance(SimpleDateFormat.FULL, new Locale("de", "at"));

	/**
	 * NEW_TASK lets callers start this from a non-activity context, and CLEAR_TOP closes
	 * activities stacked above an existing home screen. The home extra tells doResuming not to
	 * reopen the person list.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("home", true);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		setTitle(R.string.app_name);
		enableInfo(true);

		TextView tvCurDate = (TextView) findViewById(R.id.cur_date);
		tvCurDate.setText(DATE_FORMAT_FULL.format(new Date()));

		// doResuming runs here only when access is not restricted and the EULA is already
		// confirmed; otherwise the onPasswordAccepted or onEulaAgreedTo callbacks below call it.
		boolean restricted = PlustimeApplication.checkAccess(this);
		if (!restricted) {
			boolean confirmed = Eula.showConfirm(this);
			if (confirmed) {
				doResuming();
			}
		}
		// Runs whatever the access state, and onCreate does not wait for it to finish.
		deleteOldBloodPressureEntries();

        TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(PlustimeApplication.getAppVersion(this));
    }

    @Override
	protected void onResume() {
        super.onResume();
		// Checked on every resume, so the secure button reflects a password just set or removed in
		// PasswordConfigActivity.
		enableSecure(PlustimePreferenes.isPasswordSet(this));
	}

	public void onSecure(View v) {
		PlustimeApplication.restrict();
		finish();
	}

	private void startPasswordConfiguration() {
		Intent pwIntent = new Intent(this, PasswordConfigActivity.class);
		startActivity(pwIntent);
	}

	public void onHelp(View v) {
		HelpWebViewActivity.startHelpMainActivity(this);
	}

	public void onInfo(View v) {
		Eula.show(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The managed-dialog mechanism builds this once and reuses it on later showDialog calls.
		// The which index follows the order of R.array.impex_options: 0 import, 1 export, 2 clean
		// import.
		case DIALOG_IMPORT_EXPORT: {
			final Context activity = this;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setItems(R.array.impex_options,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0: {
										Intent importIntent = new Intent(
												activity, ImportActivity.class);
										startActivity(importIntent);
									}
										break;
									case 1: {
										Intent exportIntent = new Intent(
												activity, ExportActivity.class);
										startActivity(exportIntent);
									}
										break;
                                    case 2: {
                                        Intent cleanImportIntent = new Intent(
                                                activity, CleanImportActivity.class);
                                        startActivity(cleanImportIntent);
                                    }
                                        break;
									default:
										break;
									}
								}
							}).setTitle(R.string.actions);
			dialog = builder.create();
			break;
		}
		default:
			break;
		}

		return dialog;
	}

	private void showPrefs() {
		Intent intent = new Intent(this, ReminderActivity.class);
		intent.putExtra("fromActivity", MainActivity.class.getSimpleName());
		startActivityForResult(intent, REQUEST_CODE_PREFERENCES);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PREFERENCES:
			if (resultCode == Activity.RESULT_OK) {
				handlePreferences(data);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies each reminder extra from the settings screen into shared preferences under the same
	 * key. A missing boolean extra becomes false; a missing string extra gives null, which
	 * putString treats as removing that key.
	 */
	private void handlePreferences(Intent data) {
		SharedPreferences settings = ExtendedReminderConfigActivity
				.getSharedPreferences(this);

		SharedPreferences.Editor editor = settings.edit();

		boolean reminderOverall = data.getBooleanExtra("reminderOverall",
				false);
		editor.putBoolean("reminderOverall", reminderOverall);

		boolean isReminderMorningSelected = data.getBooleanExtra(
				"reminderMorningSelected", false);
		editor.putBoolean("reminderMorningSelected", isReminderMorningSelected);

		boolean isReminderNoonSelected = data.getBooleanExtra(
				"reminderNoonSelected", false);
		editor.putBoolean("reminderNoonSelected", isReminderNoonSelected);

		boolean isReminderEveningSelected = data.getBooleanExtra(
				"reminderEveningSelected", false);
		editor.putBoolean("reminderEveningSelected", isReminderEveningSelected);

		boolean isReminderNightSelected = data.getBooleanExtra(
				"reminderNightSelected", false);
		editor.putBoolean("reminderNightSelected", isReminderNightSelected);

		String reminderMorning = data.getStringExtra("reminderMorning");
		editor.putString("reminderMorning", reminderMorning);

		String reminderNoon = data.getStringExtra("reminderNoon");
		editor.putString("reminderNoon", reminderNoon);

		String reminderEvening = data.getStringExtra("reminderEvening");
		editor.putString("reminderEvening", reminderEvening);

		String reminderNight = data.getStringExtra("reminderNight");
		editor.putString("reminderNight", reminderNight);

		// commit writes synchronously and reports failure; the toast is the only reaction, and the
		// alarms below are still updated.
		if (!editor.commit()) {
			Toast.makeText(this, "Could not store shared preferences!!!",
					Toast.LENGTH_LONG).show();
		}
		// Only now is the new reminderOverall committed, which the alarm code reads.
		if (reminderOverall) {
			AlarmDialogActivity.insertAllAlarms(this);
		} else {
			AlarmDialogActivity.removeAllAlarms(this);
		}
	}

	private void doResuming() {
		boolean isHome = getIntent().getBooleanExtra("home", false);

		// The person list starts first, so it lies beneath the feature screen and back returns to
		// it.
		if (!isHome) {
			Intent intent = new Intent(this, PersonListActivity.class);
			startActivity(intent);

			SQLiteDatabase db = PlustimeDatabase.getInstance(this)
					.getDatabase();
			// SQLite binds & tighter than >, so this selects persons whose type has its lowest bit
			// set.
			Cursor c = db.query("persons", Person.ALL_COLUMNS,
					"1 & type > 0", null, null, null, null);
			// The activity ties the cursor to its own lifecycle.
			startManagingCursor(c);

			// Only with exactly one such person does the app skip the list; moveToNext puts the
			// cursor on that row before Person reads it.
			if (c.getCount() == 1 && c.moveToNext()) {
				Person person = new Person(c);
				Intent nextIntent = new Intent(this,
						FeatureSelectionActivity.class);
				nextIntent.putExtra(Person.EXTRA_PERSON, person);
				startActivity(nextIntent);
			}
		}
	}

	public void onClickPatients(View v) {
		Intent intent = new Intent(this, PersonListActivity.class);
		startActivity(intent);
	}

	public void onClickDocs(View v) {
		Intent intent = new Intent(this, PersonMasterDataActivity.class);
		intent.putExtra("extra_type", Person.TYPE_DOC);
		startActivity(intent);
	}

	public void onClickCallPersons(View v) {
		Intent intent = new Intent(this, PersonMasterDataActivity.class);
		intent.putExtra("extra_type", Person.TYPE_CALL_PERSON);
		startActivity(intent);
	}

	public void onClickDrugs(View v) {
		Intent intent = new Intent(this, DrugMasterDataActivity.class);
		startActivity(intent);
	}

	public void onClickReminderSettings(View v) {
		showPrefs();
	}

	public void onClickImportExport(View v) {
		showDialog(DIALOG_IMPORT_EXPORT);
	}

	public void onClickPasswordConfiguration(View v) {
		startPasswordConfiguration();
	}

	public void onEulaAgreedTo() {
		doResuming();
	}

	public void onPasswordAccepted() {
		doResuming();
	}

	private static void deleteOldBloodPressureEntries() {
		DeleteOldBloodPressuresAsyncTask task = new DeleteOldBloodPressuresAsyncTask();
		task.execute();
	}

	/**
	 * A static nested class holds no reference to the activity, and both deletions run off the
	 * main thread.
	 */
	private static class DeleteOldBloodPressuresAsyncTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			at.zallelia.plustime.model.entities.BloodPressure
					.deleteOldEntries();
			at.zallelia.plustime.model.entities.BloodSugar
					.deleteOldEntries();
			return null;
		}
	}
}
