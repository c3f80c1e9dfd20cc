/*
 * Lets the user create or edit one dose of a drug for a person and stores it in the SQLite
 * database. onCreate loads the person named by the intent and wires the form. fillFields then
 * either takes the matching stored dose or builds a new one from the reminder preferences, and
 * onResume rebuilds the drug-name suggestions from the drug table. The fields person, drug and
 * dose are shared by all handlers, while most form values stay in the views until save copies them
 * into drug and dose. save writes the drug row (reusing one with the same name, amylum and unit),
 * cancels the dose's stored alarms, writes the dose row, renews today's taking and then inserts
 * reminders.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.Taking;
import at.zallelia.plustime.model.TakingTime;
import at.zallelia.plustime.model.util.DaytimeUtil;
import at.zallelia.plustime.model.util.FileUtil;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * Reads two intent extras: "_id" for the person and "doses." + Dose.ID for the dose to edit; a
 * missing dose extra means a new dose. Pictures and the start date are written into drug and dose
 * as soon as they are chosen, unlike the other form values, which save copies from the views.
 */
public class DrugActivity extends BaseActivity {

	private static final boolean D = false;

	@SuppressWarnings("unused")
	private static final String TAG = DrugActivity.class.getSimpleName();

	// Dialog IDs
	private static final int RECURRENCE_PERIODICAL_START_DATE_DIALOG_ID = 0;

	// Request Codes
	private static final int REQUEST_CODE_TAKE_PHOTO = 0;
	/**
	 * Request codes told apart in onActivityResult; each launch in this class uses one of the
	 * three.
	 */
	private static final int REQUEST_CODE_REMINDER = 1;
	private static final int REQUEST_CODE_PICK_PHOTO = 2;

	// Data
	private Person person;
	/**
	 * Drug edited by the form; replaced by a suggestion chosen in the name field and, in save, by
	 * an existing row with the same name, amylum and unit.
	 */
	private Drug drug;
	/**
	 * Dose being edited, set once by fillFields to either one of person.doses or a new Dose; save
	 * inserts it when its id is 0 and updates it otherwise.
	 */
	private Dose dose;

	// Unit-Spinner
	private Spinner spUnit;

	// Drug name
	private AutoCompleteTextView actvDrugName;

	// Image
	private ImageButton ibPic;

	// Reminder
	private ToggleButton tbReminderMorning;
	private ToggleButton tbReminderNoon;
	private ToggleButton tbReminderEvening;
	private ToggleButton tbReminderNight;

	// The dose-textviews
	private TextView tvDoseMorning;
	private TextView tvDoseNoon;
	private TextView tvDoseEvening;
	private TextView tvDoseNight;
	/**
	 * Ordered steps the plus and minus buttons move through; a dose text is only ever changed to a
	 * neighbouring entry by index, and save stores whatever text the dose views show.
	 */
	static final String[] POSSIBLE_DOSES = new String[] { "0", "\u00bc", "\u00bd", "\u00be", "1", "1\u00bc", "1\u00bd", "2", "3", "4", "5", "6", "7", "8", "9", "10" };

	// Taking-Spinner
	private Spinner ttSpinner;

	// Taking rhythm
	private RadioButton rbDaily;
	private LinearLayout llDaily;
	private RadioButton rbWeekly;
	private TableLayout tlWeekly;
	private CheckBox cbWeeklyMo;
	private CheckBox cbWeeklyTu;
	private CheckBox cbWeeklyWe;
	private CheckBox cbWeeklyTh;
	private CheckBox cbWeeklyFr;
	private CheckBox cbWeeklySa;
	private CheckBox cbWeeklySu;
	private EditText etPeriodicalStart;
	private EditText etAmylum;
	private EditText etNotes;
	private ScrollView sv;
	private Spinner dailySpinner;
	/**
	 * Long date style in the fixed de-AT locale, used to show today's date and the chosen start
	 * date in the start field; the field's text is not parsed back, dose.recurrencePeriodicalStart
	 * holds the value.
	 */
	private static final DateFormat DATE_FORMAT_LONG = SimpleDateFormat.getDateInstance(DateFormat.LONG, new Locale("de", "at"));

	/**
	 * Quits straight away when no person is found for the "_id" extra (missing gives -1), before
	 * any view is wired. The listeners are set up before fillFields so they react to the values it
	 * fills in, and enableDelete follows fillFields because dose is only known then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drug);

		long id = getIntent().getLongExtra("_id", -1);
		person = Person.loadPerson(id, this);
		if (person == null) {
			finish();
			return;
		}

		setTitle(R.string.new_dose);

		enableBack(false);

		actvDrugName = (AutoCompleteTextView) findViewById(R.id.med_name_auto);

		// Image
		ibPic = (ImageButton) findViewById(R.id.pic);

		// Reminder
		tbReminderMorning = (ToggleButton) findViewById(R.id.reminder_morning);
		tbReminderNoon = (ToggleButton) findViewById(R.id.reminder_noon);
		tbReminderEvening = (ToggleButton) findViewById(R.id.reminder_evening);
		tbReminderNight = (ToggleButton) findViewById(R.id.reminder_night);
		// One listener for all four toggles: every check change, by the user or by setChecked in
		// code, re-evaluates the alarm on/off buttons.
		CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onReminderSettingsChange();
			}
		};
		tbReminderMorning.setOnCheckedChangeListener(checkChangeListener);
		tbReminderNoon.setOnCheckedChangeListener(checkChangeListener);
		tbReminderEvening.setOnCheckedChangeListener(checkChangeListener);
		tbReminderNight.setOnCheckedChangeListener(checkChangeListener);

		// Morning
		tvDoseMorning = (TextView) findViewById(R.id.dose_morning);
		// Each plus and minus pair gets listeners bound to its own dose text view, so the four
		// daytimes step independently.
		OnPlusClickListener onPlusClickListenerMorning = new OnPlusClickListener(tvDoseMorning);
		ImageButton ibPlusMorning = (ImageButton) findViewById(R.id.plus_morning);
		ibPlusMorning.setOnClickListener(onPlusClickListenerMorning);
		OnMinusClickListener onMinusClickListenerMorning = new OnMinusClickListener(tvDoseMorning);
		ImageButton ibMinusMorning = (ImageButton) findViewById(R.id.minus_morning);
		ibMinusMorning.setOnClickListener(onMinusClickListenerMorning);
		((ImageView) findViewById(R.id.dose_morning_background)).getBackground().setAlpha(127);

		// Noon
		tvDoseNoon = (TextView) findViewById(R.id.dose_noon);
		OnPlusClickListener onPlusClickListenerNoon = new OnPlusClickListener(tvDoseNoon);
		ImageButton ibPlusNoon = (ImageButton) findViewById(R.id.plus_noon);
		ibPlusNoon.setOnClickListener(onPlusClickListenerNoon);
		OnMinusClickListener onMinusClickListenerNoon = new OnMinusClickListener(tvDoseNoon);
		ImageButton ibMinusNoon = (ImageButton) findViewById(R.id.minus_noon);
		ibMinusNoon.setOnClickListener(onMinusClickListenerNoon);
		((ImageView) findViewById(R.id.dose_noon_background)).getBackground().setAlpha(127);

		// Evening
		tvDoseEvening = (TextView) findViewById(R.id.dose_evening);
		OnPlusClickListener onPlusClickListenerEvening = new OnPlusClickListener(tvDoseEvening);
		ImageButton ibPlusEvening = (ImageButton) findViewById(R.id.plus_evening);
		ibPlusEvening.setOnClickListener(onPlusClickListenerEvening);
		OnMinusClickListener onMinusClickListenerEvening = new OnMinusClickListener(tvDoseEvening);
		ImageButton ibMinusEvening = (ImageButton) findViewById(R.id.minus_evening);
		ibMinusEvening.setOnClickListener(onMinusClickListenerEvening);
		((ImageView) findViewById(R.id.dose_evening_background)).getBackground().setAlpha(127);

		// Night
		tvDoseNight = (TextView) findViewById(R.id.dose_night);
		OnPlusClickListener onPlusClickListenerNight = new OnPlusClickListener(tvDoseNight);
		ImageButton ibPlusNight = (ImageButton) findViewById(R.id.plus_night);
		ibPlusNight.setOnClickListener(onPlusClickListenerNight);
		OnMinusClickListener onMinusClickListenerNight = new OnMinusClickListener(tvDoseNight);
		ImageButton ibMinusNight = (ImageButton) findViewById(R.id.minus_night);
		ibMinusNight.setOnClickListener(onMinusClickListenerNight);
		((ImageView) findViewById(R.id.dose_night_background)).getBackground().setAlpha(127);

		// Taking-Spinner
		ttSpinner = (Spinner) findViewById(R.id.tt_spinner);
		// The entries' order must agree with TakingTime.getOrder, which fillFields uses as the
		// selected position; save maps the selected text back with TakingTime.fromResourceString.
		ArrayAdapter<CharSequence> ttAdapter = ArrayAdapter.createFromResource(this, R.array.taking_time_array, android.R.layout.simple_spinner_item);
		ttAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ttSpinner.setAdapter(ttAdapter);

		// Taking rhythm
		rbDaily = (RadioButton) findViewById(R.id.rb_daily);
		llDaily = (LinearLayout) findViewById(R.id.ll_daily);
		rbWeekly = (RadioButton) findViewById(R.id.rb_weekly);
		tlWeekly = (TableLayout) findViewById(R.id.tl_weekly);

		sv = (ScrollView) findViewById(R.id.sv_parent);

		// Daily and weekly are exclusive: each radio button shows its own section, hides the other
		// and scrolls the form to its bottom.
		rbDaily.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llDaily.setVisibility(View.VISIBLE);
				tlWeekly.setVisibility(View.GONE);
				sv.scrollTo(0, sv.getBottom());
			}
		});

		rbWeekly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llDaily.setVisibility(View.GONE);
				tlWeekly.setVisibility(View.VISIBLE);
				sv.scrollTo(0, sv.getBottom());
			}
		});

		// setVisibility
		if (rbDaily.isChecked()) {
			// Matches the sections to whichever radio button the layout has checked; for a stored
			// dose fillTakingRhythm sets both again.
			llDaily.setVisibility(View.VISIBLE);
			tlWeekly.setVisibility(View.GONE);
		} else if (rbWeekly.isChecked()) {
			llDaily.setVisibility(View.GONE);
			tlWeekly.setVisibility(View.VISIBLE);
		}

		cbWeeklyMo = (CheckBox) findViewById(R.id.weekly_reminder_mo);
		cbWeeklyTu = (CheckBox) findViewById(R.id.weekly_reminder_tu);
		cbWeeklyWe = (CheckBox) findViewById(R.id.weekly_reminder_we);
		cbWeeklyTh = (CheckBox) findViewById(R.id.weekly_reminder_th);
		cbWeeklyFr = (CheckBox) findViewById(R.id.weekly_reminder_fr);
		cbWeeklySa = (CheckBox) findViewById(R.id.weekly_reminder_sa);
		cbWeeklySu = (CheckBox) findViewById(R.id.weekly_reminder_su);

		// daily-Spinner
		dailySpinner = (Spinner) findViewById(R.id.daily_spinner);
		// Position p here means p + 1 times: save stores getSelectedItemPosition() + 1 and
		// fillTakingRhythm selects recurrencePeriodicalTimes - 1.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.daily_reminder_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dailySpinner.setAdapter(adapter);

		// periodical start
		etPeriodicalStart = (EditText) findViewById(R.id.periodical_start);
		// The field only opens the date picker; its text is for display and the chosen date goes
		// straight into dose.recurrencePeriodicalStart.
		etPeriodicalStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(RECURRENCE_PERIODICAL_START_DATE_DIALOG_ID);
			}
		});
		// Starts as today's normalized date; fillTakingRhythm replaces it with the stored start
		// for a periodical dose.
		etPeriodicalStart.setText(DATE_FORMAT_LONG.format(DaytimeUtil.getCurrentDateNormalized()));

		etAmylum = (EditText) findViewById(R.id.amylum);
		// On losing focus the text is right-aligned when it holds anything but whitespace and
		// left-aligned when blank; gaining focus leaves the alignment as it is.
		etAmylum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && StringUtils.isNotBlank(etAmylum.getText().toString())) {
					etAmylum.setGravity(Gravity.RIGHT);
				} else if (!hasFocus && StringUtils.isBlank(etAmylum.getText().toString())) {
					etAmylum.setGravity(Gravity.LEFT);
				}
			}
		});

		spUnit = (Spinner) findViewById(R.id.unit);
		// drug.unit stores the position in this array, so the array's order is part of the stored
		// data.
		ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(this, R.array.unit_array, android.R.layout.simple_spinner_item);
		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spUnit.setAdapter(unitAdapter);

		// fillFields needs every view above, since it sets them from the dose it picks.
		fillFields();
		enableSave(true);
		// Deleting is offered only for a dose that already has a database id.
		enableDelete(dose != null && dose.id > 0);
		enableAlarmSettings(true);
		// Setting a toggle to the value it already has fires no listener, so the alarm buttons are
		// brought in line once here as well.
		onReminderSettingsChange();
	}

	/**
	 * Finds the dose whose id equals the intent extra by walking person.doses; no match, including
	 * the default -1, leads to a new Drug and Dose. A new dose only gets reminder flags and times
	 * from the preferences, while a stored one fills every field of the form.
	 */
	private void fillFields() {
		long doseId = getIntent().getLongExtra("doses." + Dose.ID, -1);
		for (Dose pDose : person.doses) {
			if (doseId == pDose.id) {
				dose = pDose;
				break;
			}
		}

		if (dose == null) {
			drug = new Drug();
			dose = new Dose(person, drug);

			SharedPreferences settings = ExtendedReminderConfigActivity.getSharedPreferences(this);
			boolean overallReminder = settings.getBoolean("reminderOverall", false);
			// When the overall reminder preference is off, or was never set, a new dose starts
			// with all four reminders disabled; otherwise it keeps the flags Dose gives it.
			if (!overallReminder) {
				dose.reminderMorningEnabled = false;
				dose.reminderNoonEnabled = false;
				dose.reminderEveningEnabled = false;
				dose.reminderNightEnabled = false;
			}

			// Load reminder times from prefs
			dose.reminderMorning = settings.getString("reminderMorning", "08:00");
			dose.reminderNoon = settings.getString("reminderNoon", "12:00");
			dose.reminderEvening = settings.getString("reminderEvening", "17:00");
			dose.reminderNight = settings.getString("reminderNight", "21:00");
			// Also fires the toggle listener for each toggle whose state changes.
			fillReminders();
		} else {
			// When editing a stored dose the keyboard stays hidden on entry.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			drug = dose.drug;
			fillDrugFields();

			tvDoseMorning.setText(dose.amountMorning);
			tvDoseNoon.setText(dose.amountNoon);
			tvDoseEvening.setText(dose.amountEvening);
			tvDoseNight.setText(dose.amountNight);

			fillReminders();
			if (dose.takingTime != null) {
				// The taking time's order is used directly as the spinner position; with no taking
				// time the spinner keeps its first entry.
				ttSpinner.setSelection(dose.takingTime.getOrder());
			}
			fillTakingRhythm();
			// etNotes is only looked up here on this path; save looks it up again so it works for
			// new doses too.
			etNotes = ((EditText) findViewById(R.id.additional_note));
			etNotes.setText(dose.notes);

			// Repeats what fillDrugFields set above.
			etAmylum.setText(drug.amylum);
			if (StringUtils.isNotBlank(drug.amylum)) {
				etAmylum.setGravity(Gravity.RIGHT);
			}
			spUnit.setSelection(drug.unit);
		}
	}

	/**
	 * Copies the four enabled flags of dose into the toggles; the reminder times have no view and
	 * stay in dose.
	 */
	private void fillReminders() {
		tbReminderMorning.setChecked(dose.reminderMorningEnabled);
		tbReminderNoon.setChecked(dose.reminderNoonEnabled);
		tbReminderEvening.setChecked(dose.reminderEveningEnabled);
		tbReminderNight.setChecked(dose.reminderNightEnabled);
	}

	/**
	 * Shows one rhythm section and fills it from dose: RECURRENCE_PERIODICAL gives the daily part,
	 * any other value the weekday boxes. Also called after a restore, where only dose.recurrence
	 * comes from the saved state.
	 */
	private void fillTakingRhythm() {
		// 0 = daily (periodical), otherwise weekly
		if (dose.recurrence == Dose.RECURRENCE_PERIODICAL) {
			llDaily.setVisibility(View.VISIBLE);
			tlWeekly.setVisibility(View.GONE);
			rbDaily.setChecked(true);
			// For example recurrencePeriodicalTimes 2 selects position 1.
			dailySpinner.setSelection(dose.recurrencePeriodicalTimes - 1);
			etPeriodicalStart.setText(DATE_FORMAT_LONG.format(dose.recurrencePeriodicalStart));
		} else {
			llDaily.setVisibility(View.GONE);
			tlWeekly.setVisibility(View.VISIBLE);
			rbWeekly.setChecked(true);
			cbWeeklyMo.setChecked(dose.recurrenceMondaySelected);
			cbWeeklyTu.setChecked(dose.recurrenceTuesdaySelected);
			cbWeeklyWe.setChecked(dose.recurrenceWednesdaySelected);
			cbWeeklyTh.setChecked(dose.recurrenceThursdaySelected);
			cbWeeklyFr.setChecked(dose.recurrenceFridaySelected);
			cbWeeklySa.setChecked(dose.recurrenceSaturdaySelected);
			cbWeeklySu.setChecked(dose.recurrenceSundaySelected);
		}
	}

	/**
	 * Shows drug in the form: the title becomes the name with its amylum and unit, and the name,
	 * amylum and unit fields are set. A picture is shown when drug.pic is present or can be loaded
	 * as a MediaStore thumbnail from picUri.
	 */
	private void fillDrugFields() {
		String drugName = drug.name + drug.getAmylumWithUnit(this);
		setTitle(getString(R.string.med, drugName));
		actvDrugName.setText(drug.name);
		etAmylum.setText(drug.amylum);
		if (StringUtils.isNotBlank(drug.amylum)) {
			etAmylum.setGravity(Gravity.RIGHT);
		}
		spUnit.setSelection(drug.unit);

		// Only a URI whose last path segment is a number can be loaded, taken as the MediaStore
		// image id; for example a last segment "42" asks for the mini thumbnail of image 42. A
		// non-numeric segment is logged and no picture is shown.
		if (drug.pic == null && drug.picUri != null && StringUtils.isNotBlank(drug.picUri.toString())) {
			try {
				long picId = Long.parseLong(drug.picUri.getLastPathSegment());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap pic = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), picId, MediaStore.Images.Thumbnails.MINI_KIND, options);
				drug.pic = pic;
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// Makes the delete-image button visible together with the picture.
		if (drug.pic != null) {
			ibPic.setImageBitmap(drug.pic);
			onImageAdded();
		}
	}

	/**
	 * Runs after onCreate and after any restore, so actvDrugName and drug already exist here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
		// The adapter and its cursor are rebuilt on every resume, so drugs added elsewhere show up
		// in the suggestions; the previous adapter's cursor is closed.
		if (actvDrugName.getAdapter() != null) {
			((SimpleCursorAdapter) actvDrugName.getAdapter()).changeCursor(null);
		}
		Cursor c = db.query("drug", Drug.ALL_COLUMNS, null, null, null, null, Drug.ORDER_BY);
		DrugActivity activity = this;
		// bindView is overridden below, so the text shown comes from convertToString rather than
		// being mapped from the three from columns onto R.id.name.
		SimpleCursorAdapter drugNamesAdapter = new SimpleCursorAdapter(this, R.layout.auto_list_item, c, new String[] { "drug_name", Drug.AMYLUM, Drug.UNIT }, new int[] { R.id.name }) {
			// Builds the text for a suggestion row and the text put into the field when one is
			// chosen: drug_name followed by the amylum and unit as a throwaway Drug formats them.
			@Override
			@SuppressWarnings("synthetic-access")
			public CharSequence convertToString(Cursor cursor) {
				String drugName = cursor.getString(cursor.getColumnIndex("drug_name"));
				String amylum = cursor.getString(cursor.getColumnIndex(Drug.AMYLUM));
				int unit = cursor.getInt(cursor.getColumnIndex(Drug.UNIT));
				Drug drug = new Drug();
				drug.amylum = amylum;
				drug.unit = unit;
				String drugNameFull = drugName + drug.getAmylumWithUnit(activity);
				return drugNameFull;
			}

			// Each suggestion row's layout root is used as the TextView.
			@SuppressWarnings("synthetic-access")
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				String drugNameFull = convertToString(cursor).toString();
				TextView tvName = (TextView) view;
				tvName.setText(drugNameFull);
			};
		};
		// Runs for each change of the typed text: a null constraint lists all drugs, otherwise
		// drug names containing the text anywhere, in Drug.ORDER_BY order.
		FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String selection = null;
				String[] selectionArgs = null;
				if (constraint != null) {
					selection = "drug.drug_name LIKE ?";
					// For example typing "asp" gives the pattern "%asp%", which matches "Aspirin"
					// because SQLite's LIKE ignores case for ASCII letters; a % or _ typed by the
					// user acts as a wildcard.
					selectionArgs = new String[] { "%" + constraint.toString() + "%" };
				}
				Cursor c = db.query("drug", new String[] { "_id", "drug_name", Drug.AMYLUM, Drug.UNIT }, selection, selectionArgs, null, null, Drug.ORDER_BY);
				return c;
			}
		};
		drugNamesAdapter.setFilterQueryProvider(filterQueryProvider);
		actvDrugName.setAdapter(drugNamesAdapter);
		// AutoCompleteTextView treats values below 1 as 1, so suggestions start after the first
		// character.
		actvDrugName.setThreshold(0);

		// Loads the chosen drug completely by its row id, which the cursor adapter passes as id.
		actvDrugName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Cursor c = db.query("drug", Drug.ALL_COLUMNS, "drug._id = ?", PlustimeDatabase.toStringArray(id), null, null, null);
				if (c.moveToNext()) {
					drug = new Drug(c);
					// without an id the drug is treated as a new drug
					drug.id = 0;
					// With id 0, save looks for a row with the same name, amylum and unit and
					// reuses it when none of them was edited.
					dose.drug = drug;
					fillDrugFields();
				} else {
					Log.e(TAG, "Could not select Drug with id: " + id);
					Toast.makeText(v.getContext(), R.string.drug_load_failure, Toast.LENGTH_LONG).show();
					finish();
				}
				c.close();
			}
		});
	}

	/**
	 * Offers two actions from dose_pic_action_array: item 0 takes a photo with a camera app, item
	 * 1 picks an image from the thumbnail store; the results arrive in onActivityResult.
	 */
	public void onClickImgButton(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle(R.string.actions);
		builder.setItems(R.array.dose_pic_action_array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: {
					// Photo aufnehmen
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Ensure that there's a camera activity to handle the intent
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
						try {
							// Set before launching so onActivityResult can find the written file
							// through drug.picUri; a null return clears picUri and no camera
							// starts. Without any camera app nothing happens at all.
							drug.picUri = FileUtil.createImageFileAsUri();
						} catch (IOException ex) {
							// no photo is taken, the picture held before stays
							break;
						}
						// Continue only if the File was successfully created
						if (drug.picUri != null) {
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, drug.picUri);
							startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
						}
					}
					break;
				}
				case 1: {
					// Photo auswählen
					Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
					// Nothing is stored here; the chosen URI comes back in the result data.
					Intent imagePickIntent = new Intent(Intent.ACTION_PICK, uri);
					startActivityForResult(imagePickIntent, REQUEST_CODE_PICK_PHOTO);
					break;
				}
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * True when any toggle is checked; allReminderOff is its exact negation, so
	 * onReminderSettingsChange always passes opposite values to the two enable calls.
	 */
	private boolean atLeastOneReminderOn() {
		return tbReminderMorning.isChecked() || tbReminderNoon.isChecked() || tbReminderEvening.isChecked() || tbReminderNight.isChecked();
	}

	private boolean allReminderOff() {
		return !tbReminderMorning.isChecked() && !tbReminderNoon.isChecked() && !tbReminderEvening.isChecked() && !tbReminderNight.isChecked();
	}

	private void onReminderSettingsChange() {
		enableAlarmOn(atLeastOneReminderOn());
		enableAlarmOff(allReminderOff());
	}

	/**
	 * Unchecks all four toggles; each change goes through the check listener, after which
	 * allReminderOff is true.
	 */
	@Override
	public void onAlarmOn(View v) {
		tbReminderMorning.setChecked(false);
		tbReminderNoon.setChecked(false);
		tbReminderEvening.setChecked(false);
		tbReminderNight.setChecked(false);
	}

	/**
	 * Checks only the toggles that are enabled, leaving disabled ones as they are.
	 */
	@Override
	public void onAlarmOff(View v) {
		if (tbReminderMorning.isEnabled()) {
			tbReminderMorning.setChecked(true);
		}
		if (tbReminderNoon.isEnabled()) {
			tbReminderNoon.setChecked(true);
		}
		if (tbReminderEvening.isEnabled()) {
			tbReminderEvening.setChecked(true);
		}
		if (tbReminderNight.isEnabled()) {
			tbReminderNight.setChecked(true);
		}
	}

	@Override
	public void onAlarmSettings(View v) {
		openReminderSettings();
	}

	public void onDeleteImage(View v) {
		deletePic();
	}

	/**
	 * Hands the toggles' checked and enabled states and the dose's four times to ReminderActivity;
	 * the answer arrives as REQUEST_CODE_REMINDER.
	 */
	private void openReminderSettings() {
		Intent intent = new Intent(this, ReminderActivity.class);
		intent.putExtra("fromDose", true);

		intent.putExtra("reminderMorningSelected", tbReminderMorning.isChecked());
		intent.putExtra("reminderNoonSelected", tbReminderNoon.isChecked());
		intent.putExtra("reminderEveningSelected", tbReminderEvening.isChecked());
		intent.putExtra("reminderNightSelected", tbReminderNight.isChecked());

		intent.putExtra("reminderMorningEnable", tbReminderMorning.isEnabled());
		intent.putExtra("reminderNoonEnable", tbReminderNoon.isEnabled());
		intent.putExtra("reminderEveningEnable", tbReminderEvening.isEnabled());
		intent.putExtra("reminderNightEnable", tbReminderNight.isEnabled());

		// Times come from dose, since no view holds them; earlier results from ReminderActivity
		// have already been written there.
		intent.putExtra("reminderMorning", dose.reminderMorning);
		intent.putExtra("reminderNoon", dose.reminderNoon);
		intent.putExtra("reminderEvening", dose.reminderEvening);
		intent.putExtra("reminderNight", dose.reminderNight);

		intent.putExtra("fromActivity", DrugActivity.class.getSimpleName());

		startActivityForResult(intent, REQUEST_CODE_REMINDER);
	}

	@Override
	public void onSave(View v) {
		save(true);
	}

	/**
	 * The delete button is enabled in onCreate only for a stored dose, so dose has a database id
	 * here.
	 */
	@Override
	public void onDelete(View v) {
		showConfirmDeleteDialog(dose);
	}

	@Override
	public void onHelp(View v) {
		HelpWebViewActivity.startHelpDrugActivity(this);
	}

	/**
	 * Only shows the delete-image button; the callers set the picture itself.
	 */
	private void onImageAdded() {
		((Button) findViewById(R.id.drugButtonDeleteImage)).setVisibility(View.VISIBLE);
	}

	/**
	 * A successful picture result replaces drug.pic with a quarter-size bitmap and clears picUri,
	 * so save writes the bitmap bytes. The reminder result updates toggles and times and saves at
	 * once without finishing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO: {
			if (resultCode == RESULT_OK) {
				// Get the real path of the given Uri and load this file into a Bitmap.
				String selectedImagePath = FileUtil.getRealPathFromURI(this, drug.picUri);
				// Keeps a quarter-size copy. Clearing picUri afterwards makes save store the bitmap
				// bytes instead of a URI.
				Bitmap pic = FileUtil.decodeQuarterSize(selectedImagePath);
				if (pic == null) {
					// Nothing readable was written: the picture held before stays.
					drug.picUri = null;
					Toast.makeText(this, R.string.pic_select_error, Toast.LENGTH_LONG).show();
					break;
				}
				drug.pic = pic;
				ibPic.setImageBitmap(drug.pic);
				drug.picUri = null;
				onImageAdded();
			} else {
				// Cancelled: the new empty file is not the picture, the one held before stays.
				drug.picUri = null;
			}
			break;
		}
		case REQUEST_CODE_REMINDER: {
			if (resultCode == RESULT_OK) {
				// When the overall switch comes back off, all four toggles are unchecked and the
				// returned times are ignored.
				boolean reminderOverall = data.getBooleanExtra("reminderOverall", false);
				if (!reminderOverall) {
					tbReminderMorning.setChecked(false);
					tbReminderNoon.setChecked(false);
					tbReminderEvening.setChecked(false);
					tbReminderNight.setChecked(false);
				} else {
					boolean isReminderMorningSelected = data.getBooleanExtra("reminderMorningSelected", false);
					boolean isReminderNoonSelected = data.getBooleanExtra("reminderNoonSelected", false);
					boolean isReminderEveningSelected = data.getBooleanExtra("reminderEveningSelected", false);
					boolean isReminderNightSelected = data.getBooleanExtra("reminderNightSelected", false);
					tbReminderMorning.setChecked(isReminderMorningSelected);
					tbReminderNoon.setChecked(isReminderNoonSelected);
					tbReminderEvening.setChecked(isReminderEveningSelected);
					tbReminderNight.setChecked(isReminderNightSelected);

					String reminderMorning = data.getStringExtra("reminderMorning");
					String reminderNoon = data.getStringExtra("reminderNoon");
					String reminderEvening = data.getStringExtra("reminderEvening");
					String reminderNight = data.getStringExtra("reminderNight");
					// A blank or missing time keeps the one dose already holds.
					if (StringUtils.isNotBlank(reminderMorning)) {
						dose.reminderMorning = reminderMorning;
					}
					if (StringUtils.isNotBlank(reminderNoon)) {
						dose.reminderNoon = reminderNoon;
					}
					if (StringUtils.isNotBlank(reminderEvening)) {
						dose.reminderEvening = reminderEvening;
					}
					if (StringUtils.isNotBlank(reminderNight)) {
						dose.reminderNight = reminderNight;
					}
				}

				// Persist the reminder settings without closing the activity
				save(false);
			}
			break;
		}
		case REQUEST_CODE_PICK_PHOTO: {
			// data.getData() is the chosen image's URI; unlike the photo path, nothing is put into
			// picUri before the picker opens.
			if (resultCode == RESULT_OK) {
				Uri selectedPicUri = data.getData();
				// A picture that cannot be found or decoded gives the same error as a
				// NumberFormatException; other failures are not handled.
				try {
					String selectedImagePath = FileUtil.getRealPathFromURI(this, selectedPicUri);
					Bitmap pic = FileUtil.decodeQuarterSize(selectedImagePath);
					if (pic == null) {
						Toast.makeText(this, R.string.pic_select_error, Toast.LENGTH_LONG).show();
						break;
					}
					drug.pic = pic;
					ibPic.setImageBitmap(drug.pic);
					drug.picUri = null;
					onImageAdded();
				} catch (NumberFormatException e) {
					Log.e(TAG, e.getMessage(), e);
					Toast.makeText(this, R.string.pic_select_error, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		}
	}

	/**
	 * Same as onSave: saves and finishes.
	 */
	public void onClickSave(View v) {
		save(true);
	}

	/**
	 * Copies every form value into drug and dose, then writes both rows; a blank drug name stops
	 * before anything changes. doFinish is false for the save after the reminder settings, which
	 * keeps the activity open. With true the activity finishes once reminders are inserted, which
	 * may wait for the overall-reminder question.
	 */
	private void save(final boolean doFinish) {
		drug.name = actvDrugName.getText().toString();
		// For example a name of only spaces shows the error and leaves the form open, even when
		// doFinish is true.
		if (StringUtils.isBlank(drug.name)) {
			Toast.makeText(this, R.string.error_missing_drug_name, Toast.LENGTH_LONG).show();
		} else {
			drug.amylum = etAmylum.getText().toString();
			// The unit is stored as the spinner position.
			drug.unit = spUnit.getSelectedItemPosition();
			dose.amountMorning = tvDoseMorning.getText().toString();
			dose.amountNoon = tvDoseNoon.getText().toString();
			dose.amountEvening = tvDoseEvening.getText().toString();
			dose.amountNight = tvDoseNight.getText().toString();
			dose.reminderMorningEnabled = tbReminderMorning.isChecked();
			dose.reminderNoonEnabled = tbReminderNoon.isChecked();
			dose.reminderEveningEnabled = tbReminderEvening.isChecked();
			dose.reminderNightEnabled = tbReminderNight.isChecked();
			// Maps the selected text back to a TakingTime; a null result makes save throw below
			// before the dose row is written.
			dose.takingTime = TakingTime.fromResourceString(this, (String) ttSpinner.getSelectedItem());
			// Only the active rhythm's fields are taken from the form; the other mode's fields
			// keep the values dose already had and are written as well.
			if (rbDaily.isChecked()) {
				dose.recurrence = Dose.RECURRENCE_PERIODICAL;
				dose.recurrencePeriodicalTimes = dailySpinner.getSelectedItemPosition() + 1;
			} else {
				dose.recurrence = Dose.RECURRENCE_DAY_SELECTION;
				dose.recurrenceMondaySelected = cbWeeklyMo.isChecked();
				dose.recurrenceTuesdaySelected = cbWeeklyTu.isChecked();
				dose.recurrenceWednesdaySelected = cbWeeklyWe.isChecked();
				dose.recurrenceThursdaySelected = cbWeeklyTh.isChecked();
				dose.recurrenceFridaySelected = cbWeeklyFr.isChecked();
				dose.recurrenceSaturdaySelected = cbWeeklySa.isChecked();
				dose.recurrenceSundaySelected = cbWeeklySu.isChecked();
			}
			// Looked up again because fillFields assigns etNotes only when editing a stored dose.
			etNotes = ((EditText) findViewById(R.id.additional_note));
			String notes = etNotes.getText().toString();
			dose.notes = notes;

			// Save drug
			SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
			ContentValues drugValues = new ContentValues();
			drugValues.put("drug_name", drug.name);
			// Exactly one of pic and pic_uri is written non-null: the URI while a picture is only
			// referenced, otherwise the bytes from picToByte.
			if (drug.picUri != null) {
				drugValues.putNull("pic");
				drugValues.put("pic_uri", drug.picUri.toString());
			} else {
				drugValues.put("pic", drug.picToByte());
				drugValues.putNull("pic_uri");
			}
			drugValues.put(Drug.AMYLUM, drug.amylum);
			drugValues.put(Drug.UNIT, drug.unit);
			// id 0 covers both a new drug and a suggestion picked in the name field, whose id was
			// reset. An existing row with the same name, amylum and unit is then reused as it is,
			// without writing drugValues; only when none exists is a row inserted.
			if (drug.id == 0) {
				Cursor c = db.query("drug", Drug.ALL_COLUMNS, Drug.WHERE_NAME_AMYLUM_UNIT, new String[] { drug.name, drug.amylum, String.valueOf(drug.unit) }, null, null, null);
				// startManagingCursor ties the cursor to this activity's lifecycle for closing.
				startManagingCursor(c);
				if (c.moveToNext()) {
					// don't insert new drug, because the combination of "name - amylum - unit" already exists
					drug = new Drug(c);
				} else {
					// Insert drug and get drug-autoincrement-id
					long drugId = db.insertOrThrow("drug", null, drugValues);
					drug.id = drugId;
				}
			} else {
				// Editing a stored drug: when a different row already has the new name, amylum and
				// unit, a message is shown and save returns before touching the dose, alarms or
				// reminders.
				Cursor c = db.query("drug", Drug.ALL_COLUMNS, Drug.WHERE_NAME_AMYLUM_UNIT, new String[] { drug.name, drug.amylum, String.valueOf(drug.unit) }, null, null, null);
				startManagingCursor(c);
				if (c.moveToNext()) {
					long duplicatedId = c.getLong(c.getColumnIndex("_id"));
					if (drug.id != duplicatedId) {
						// drugs name-amylum-unit combination already exists, so that the database won't have doublettes
						String drugName = drug.name + drug.getAmylumWithUnit(this);
						Toast.makeText(this, getString(R.string.drug_duplicate_found, drugName), Toast.LENGTH_LONG).show();
						return;
					}
				}
				// Otherwise the row is updated in place, which changes it for every dose that
				// refers to this drug id.
				db.update("drug", drugValues, "drug._id = ?", PlustimeDatabase.toStringArray(drug.id));
			}

			// Add drug to dose
			dose.drug = drug;

			// Must run before the dose row is written: it reads the stored dose to cancel the
			// alarms set for the old times and rhythm.
			removeStoredAlarms();

			// Save dose
			ContentValues doseValues = new ContentValues();
			doseValues.put(Dose.PERSON_ID, dose.person.id);
			doseValues.put(Dose.DRUG_ID, dose.drug.id);
			doseValues.put(Dose.AMOUNT_MORNING, dose.amountMorning);
			doseValues.put(Dose.AMOUNT_NOON, dose.amountNoon);
			doseValues.put(Dose.AMOUNT_EVENING, dose.amountEvening);
			doseValues.put(Dose.AMOUNT_NIGHT, dose.amountNight);
			doseValues.put(Dose.REMINDER_MORNING, dose.reminderMorning);
			doseValues.put(Dose.REMINDER_NOON, dose.reminderNoon);
			doseValues.put(Dose.REMINDER_EVENING, dose.reminderEvening);
			doseValues.put(Dose.REMINDER_NIGHT, dose.reminderNight);
			doseValues.put(Dose.REMINDER_MORNING_ENABLED, dose.reminderMorningEnabled);
			doseValues.put(Dose.REMINDER_NOON_ENABLED, dose.reminderNoonEnabled);
			doseValues.put(Dose.REMINDER_EVENING_ENABLED, dose.reminderEveningEnabled);
			doseValues.put(Dose.REMINDER_NIGHT_ENABLED, dose.reminderNightEnabled);
			doseValues.put(Dose.RECURRENCE, dose.recurrence);
			doseValues.put(Dose.RECURRENCE_PERIODICAL_TIMES, dose.recurrencePeriodicalTimes);
			// Stored as epoch milliseconds of the normalized start date.
			doseValues.put(Dose.RECURRENCE_PERIODICAL_START, DaytimeUtil.getDateNormalized(dose.recurrencePeriodicalStart).getTime());
			doseValues.put(Dose.RECURRENCE_MONDAY_SELECTED, dose.recurrenceMondaySelected);
			doseValues.put(Dose.RECURRENCE_TUESDAY_SELECTED, dose.recurrenceTuesdaySelected);
			doseValues.put(Dose.RECURRENCE_WEDNESDAY_SELECTED, dose.recurrenceWednesdaySelected);
			doseValues.put(Dose.RECURRENCE_THURSDAY_SELECTED, dose.recurrenceThursdaySelected);
			doseValues.put(Dose.RECURRENCE_FRIDAY_SELECTED, dose.recurrenceFridaySelected);
			doseValues.put(Dose.RECURRENCE_SATURDAY_SELECTED, dose.recurrenceSaturdaySelected);
			doseValues.put(Dose.RECURRENCE_SUNDAY_SELECTED, dose.recurrenceSundaySelected);
			if (dose.takingTime == null) {
				throw new RuntimeException("takingTime was null!!!");
			}
			doseValues.put(Dose.TAKINGTIME, dose.takingTime.getOrder());
			doseValues.put(Dose.NOTES, dose.notes);
			String doseWhereClause = Dose.WHERE_ID;
			String[] doseWhereArgs = dose.getWhereArgsId();
			// Inserts a new dose and takes the generated id into dose.id; otherwise updates the
			// row by id.
			if (dose.id == 0) {
				// Insert dose and get dose-autoincrement-id
				long doseId = db.insertOrThrow("doses", null, doseValues);
				dose.id = doseId;
			} else {
				// on update, do delete import id if it exists
				doseValues.putNull(Dose.IMPORT_ID);
				db.update("doses", doseValues, doseWhereClause, doseWhereArgs);
				// An edited dose also clears import_id on its person's row.
				ContentValues personValues = new ContentValues(1);
				personValues.putNull("import_id");
				db.update("persons", personValues, "persons._id = ?", dose.person.getWhereArgsId());
			}

			// remove today's taking for this dose
			db.delete(Taking.TABLE_NAME, Taking.WHERE_DAY_ID_DOSE_ID, new String[] { person.day.idAsString(), dose.idAsString() });

			// If the dose planned for today, create a taking for today or if there is already a taking for this dose
			// and this day, update the dose!
			if (AlarmDialogActivity.hasDoseToday(this, person, dose)) {
				// If there is a dose for the day create a taking
				if (dose.hasDoseForDaytime(DaytimeUtil.Daytime.MORNING) || dose.hasDoseForDaytime(DaytimeUtil.Daytime.NOON) || dose.hasDoseForDaytime(DaytimeUtil.Daytime.EVENING)
						|| dose.hasDoseForDaytime(DaytimeUtil.Daytime.NIGHT)) {
					// Add new taking if there is a scheduled dose for this day!!!
					ContentValues takingValues = new ContentValues();
					// Today's taking for this dose was deleted just above, so saving replaces it
					// with one whose four taken flags are false; for example a morning already
					// marked taken today is unmarked. No taking is created when the dose is not
					// due today or hasDoseForDaytime is false for all four daytimes.
					takingValues.put(Taking.DAY_ID, person.day.id);
					takingValues.put(Taking.DOSE_ID, dose.id);
					takingValues.put(Taking.TAKEN_MORNING, false);
					takingValues.put(Taking.TAKEN_NOON, false);
					takingValues.put(Taking.TAKEN_EVENING, false);
					takingValues.put(Taking.TAKEN_NIGHT, false);
					// db.insert returns -1 on failure rather than throwing, unlike insertOrThrow
					// above.
					long takingId = db.insert(Taking.TABLE_NAME, null, takingValues);

					// create new taking for today because it is today's dose
					new Taking(takingId, person.day, dose);
				}
			}

			// With reminders on but the overall preference off, the user is asked whether to turn
			// it on, and finishing waits for either answer; with reminders off or the preference
			// on, doFinishing runs at once.
			if (atLeastOneReminderOn()) {
				final SharedPreferences settings = ExtendedReminderConfigActivity.getSharedPreferences(this);
				boolean isReminderOverallSelected = settings.getBoolean("reminderOverall", false);
				if (!isReminderOverallSelected) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.reminder_overall_disabled_title).setMessage(R.string.reminder_overall_disabled_msg).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = settings.edit();
							// Yes switches the overall preference on together with all four
							// daytime preferences before reminders are inserted.
							editor.putBoolean("reminderOverall", true) //
							.putBoolean("reminderMorningSelected", true) //
							.putBoolean("reminderNoonSelected", true) //
							.putBoolean("reminderEveningSelected", true) //
							.putBoolean("reminderNightSelected", true) //
							;
							editor.commit();

							dialog.dismiss();

							doFinishing(doFinish);
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doFinishing(doFinish);
						}
					});
					builder.create().show();
				} else {
					doFinishing(doFinish);
				}
			} else {
				doFinishing(doFinish);
			}
		}
	}

	/**
	 * Cancels the alarms of this dose as stored. Their data holds the stored rhythm, which the form
	 * and the start-date picker may have changed in dose.
	 */
	private void removeStoredAlarms() {
		// Reloads the person from the database, so stored holds the last saved values rather than
		// the form's.
		for (Dose stored : Person.loadPerson(person.id, this).doses) {
			if (stored.id == dose.id) {
				AlarmDialogActivity.removeAlarm(this, person, stored.drug, stored);
			}
		}
	}

	/**
	 * Inserts reminders for dose with the values just saved, then finishes only when doFinish is
	 * true.
	 */
	private void doFinishing(boolean doFinish) {
		AlarmDialogActivity.insertReminders(this, person, dose, false);
		if (doFinish) {
			finish();
		}
	}

	/**
	 * The dialog cannot be dismissed with back. Yes cancels the stored alarms while the dose still
	 * exists in the database, deletes it and closes the activity.
	 */
	private void showConfirmDeleteDialog(final Dose dose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		DrugActivity activity = this;
		builder.setMessage(R.string.delete_dose).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeStoredAlarms();
				dose.delete(activity, true);
				dialog.dismiss();
				finish();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * showDialog creates each managed dialog once and reuses it, so the picker starts at the date
	 * dose held when it was first opened; later picks are kept by the picker itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case RECURRENCE_PERIODICAL_START_DATE_DIALOG_ID:
			Calendar cal = Calendar.getInstance();
			cal.setTime(dose.recurrencePeriodicalStart);
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@SuppressWarnings("deprecation")
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is 0-based, as DateUtils.setMonths expects. The day is set to 1
					// first, so that a month shorter than today's day (e.g. February on the 31st) is
					// not rejected.
					dose.recurrencePeriodicalStart = DaytimeUtil.getDateNormalized(DateUtils.setDays(DateUtils.setMonths(DateUtils.setYears(DateUtils.setDays(new Date(), 1), year), monthOfYear), dayOfMonth));
					etPeriodicalStart.setText(DATE_FORMAT_LONG.format(dose.recurrencePeriodicalStart));
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Keeps the picture either as URI or as bytes, removing the other key so a restore sees only
	 * one, plus the four amount texts and which rhythm is checked.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (drug.picUri != null) {
			outState.remove("pic");
			outState.putString("pic_uri", drug.picUri.toString());
		} else {
			outState.putByteArray("pic", drug.picToByte());
			outState.remove("pic_uri");
		}

		outState.putString(Dose.AMOUNT_MORNING, tvDoseMorning.getText().toString());
		outState.putString(Dose.AMOUNT_NOON, tvDoseNoon.getText().toString());
		outState.putString(Dose.AMOUNT_EVENING, tvDoseEvening.getText().toString());
		outState.putString(Dose.AMOUNT_NIGHT, tvDoseNight.getText().toString());

		if (rbDaily.isChecked()) {
			outState.putInt(Dose.RECURRENCE, Dose.RECURRENCE_PERIODICAL);
		} else {
			outState.putInt(Dose.RECURRENCE, Dose.RECURRENCE_DAY_SELECTION);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate has filled the form from the intent, so saved values override those.
	 * super is called last, so the framework's restoring of view state, such as checked toggles
	 * and spinner positions, is applied after fillTakingRhythm has set them from dose.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		String picUriString = savedInstanceState.getString("pic_uri");
		// The same numeric-last-segment rule as in fillDrugFields applies to the thumbnail.
		if (StringUtils.isNotBlank(picUriString)) {
			Uri picUri = Uri.parse(picUriString);
			drug.picUri = picUri;
			try {
				long picId = Long.parseLong(picUri.getLastPathSegment());
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap pic = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), picId, MediaStore.Images.Thumbnails.MINI_KIND, options);
				drug.pic = pic;
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// Saved bytes take over from any URI and are decoded into drug.pic.
		byte[] picData = savedInstanceState.getByteArray("pic");
		if (picData != null) {
			drug.picUri = null;
			drug.pic = BitmapFactory.decodeByteArray(picData, 0, picData.length);
		}
		if (drug.pic != null) {
			ibPic.setImageBitmap(drug.pic);
			onImageAdded();
		}

		tvDoseMorning.setText(savedInstanceState.getString(Dose.AMOUNT_MORNING));
		tvDoseNoon.setText(savedInstanceState.getString(Dose.AMOUNT_NOON));
		tvDoseEvening.setText(savedInstanceState.getString(Dose.AMOUNT_EVENING));
		tvDoseNight.setText(savedInstanceState.getString(Dose.AMOUNT_NIGHT));

		// Only the rhythm mode comes from the saved state; fillTakingRhythm fills its section from
		// the other dose fields.
		dose.recurrence = savedInstanceState.getInt(Dose.RECURRENCE);
		fillTakingRhythm();

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Moves a dose text one entry up in POSSIBLE_DOSES.
	 */
	private class OnPlusClickListener implements View.OnClickListener {
		private final TextView tvDose;

		OnPlusClickListener(TextView tvDose) {
			this.tvDose = tvDose;
		}

		@Override
		public void onClick(View v) {
			String currentDose = tvDose.getText().toString();
			// Text not in the list gives -1, so plus turns it into the first entry, "0".
			int position = ArrayUtils.indexOf(POSSIBLE_DOSES, currentDose);
			position++;
			// At the last entry, "10", position equals the length and the text stays.
			if (position != POSSIBLE_DOSES.length) {
				tvDose.setText(POSSIBLE_DOSES[position]);
			}
		}
	}

	/**
	 * Moves a dose text one entry down in POSSIBLE_DOSES.
	 */
	private class OnMinusClickListener implements View.OnClickListener {
		private final TextView tvDose;

		OnMinusClickListener(TextView tvDose) {
			this.tvDose = tvDose;
		}

		@Override
		public void onClick(View v) {
			String currentDose = tvDose.getText().toString();
			int position = ArrayUtils.indexOf(POSSIBLE_DOSES, currentDose);
			position--;
			// At "0" the position becomes -1 and nothing changes; an unknown text gives -2 and
			// also stays.
			if (position >= 0) {
				tvDose.setText(POSSIBLE_DOSES[position]);
			}
		}
	}

	/**
	 * Clears both picture fields, so the next save writes picToByte of a missing bitmap and a null
	 * URI, and hides the delete-image button.
	 */
	private void deletePic() {
		drug.pic = null;
		drug.picUri = null;
		ibPic.setImageBitmap(null);
		((Button) findViewById(R.id.drugButtonDeleteImage)).setVisibility(View.GONE);
	}
}
