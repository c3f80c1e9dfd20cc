/*
 * Lets the user pick up to four daily reminder slots (morning, noon, evening, night) and a time
 * for each, then hands the choices back to the calling activity as result extras. onCreate seeds
 * the controls from shared preferences, or from intent extras on the dose path. It then wires the
 * listeners: the overall toggle drives the slot toggles, each slot toggle enables its time field,
 * and tapping a field opens a 24-hour time picker whose choice is written back as HH:mm text.
 * Saving reads the widgets directly, so the text fields are the only place the chosen times are
 * kept.
 */
package at.zallelia.plustime;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TimePicker;
import android.widget.ToggleButton;

public class ReminderActivity extends BaseActivity {

	private final static boolean D = false;
	private static final String TAG = ReminderActivity.class.getSimpleName();

	/**
	 * The reminder extra keys below use the same strings as the preference keys read in onCreate,
	 * so result extras and stored settings share names.
	 */
	public static final String FROM_ACTIVITY = "fromActivity";
	public static final String EXTRA_REMINDER_FROM_DOSE = "fromDose";
	public static final String EXTRA_REMINDER_OVERALL = "reminderOverall";
	public static final String EXTRA_REMINDER_MORNING_SELECTED = "reminderMorningSelected";
	public static final String EXTRA_REMINDER_NOON_SELECTED = "reminderNoonSelected";
	public static final String EXTRA_REMINDER_EVENING_SELECTED = "reminderEveningSelected";
	public static final String EXTRA_REMINDER_NIGHT_SELECTED = "reminderNightSelected";
	public static final String EXTRA_REMINDER_MORNING = "reminderMorning";
	public static final String EXTRA_REMINDER_NOON = "reminderNoon";
	public static final String EXTRA_REMINDER_EVENING = "reminderEvening";
	public static final String EXTRA_REMINDER_NIGHT = "reminderNight";

	/**
	 * Enabled extras decide whether a slot toggle can be changed at all; they are read only on the
	 * dose path.
	 */
	public static final String EXTRA_REMINDER_MORNING_ENABLED = "reminderMorningEnable";
	public static final String EXTRA_REMINDER_NOON_ENABLED = "reminderNoonEnable";
	public static final String EXTRA_REMINDER_EVENING_ENABLED = "reminderEveningEnable";
	public static final String EXTRA_REMINDER_NIGHT_ENABLED = "reminderNightEnable";

	private ToggleButton tbReminderOverall;
	private ToggleButton tbReminderMorning;
	private ToggleButton tbReminderNoon;
	private ToggleButton tbReminderEvening;
	private ToggleButton tbReminderNight;

	private EditText etReminderMorning;
	private EditText etReminderNoon;
	private EditText etReminderEvening;
	private EditText etReminderNight;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each one maps to a single
	 * slot's time field and time listener.
	 */
	private final static int REMINDER_MORNING_DIALOG_ID = 0;
	private final static int REMINDER_NOON_DIALOG_ID = 1;
	private final static int REMINDER_EVENING_DIALOG_ID = 2;
	private final static int REMINDER_NIGHT_DIALOG_ID = 3;

	/**
	 * Simple class name of the launching activity, read at the end of onCreate and used by onHelp
	 * to choose a help page.
	 */
	private String fromActivity;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder);
		
		setTitle(R.string.reminder_title);
		enableSave(true);
		enableBack(false);

		// Defaults apply when a key is absent: no reminder selected, and times of 08:00, 12:00,
		// 17:00 and 21:00.
		SharedPreferences settings = ExtendedReminderConfigActivity.getSharedPreferences(this);
		boolean isReminderOverallSelected = settings.getBoolean("reminderOverall", false);
		boolean isReminderMorningSelected = settings.getBoolean("reminderMorningSelected", false);
		boolean isReminderNoonSelected = settings.getBoolean("reminderNoonSelected", false);
		boolean isReminderEveningSelected = settings.getBoolean("reminderEveningSelected", false);
		boolean isReminderNightSelected = settings.getBoolean("reminderNightSelected", false);
		String reminderMorning = settings.getString("reminderMorning", "08:00");
		String reminderNoon = settings.getString("reminderNoon", "12:00");
		String reminderEvening = settings.getString("reminderEvening", "17:00");
		String reminderNight = settings.getString("reminderNight", "21:00");

		// Outside the dose path every slot toggle stays usable.
		boolean isReminderMorningEnabled = true;
		boolean isReminderNoonEnabled = true;
		boolean isReminderEveningEnabled = true;
		boolean isReminderNightEnabled = true;

		// On the dose path the intent replaces the selections, enabled flags and times read from
		// preferences. The overall flag is then derived: it is true if at least one slot is
		// selected.
		boolean fromDose = getIntent().getBooleanExtra(EXTRA_REMINDER_FROM_DOSE, false);
		if (fromDose) {
			isReminderMorningSelected = getIntent().getBooleanExtra(EXTRA_REMINDER_MORNING_SELECTED, false);
			isReminderNoonSelected = getIntent().getBooleanExtra(EXTRA_REMINDER_NOON_SELECTED, false);
			isReminderEveningSelected = getIntent().getBooleanExtra(EXTRA_REMINDER_EVENING_SELECTED, false);
			isReminderNightSelected = getIntent().getBooleanExtra(EXTRA_REMINDER_NIGHT_SELECTED, false);
			if (isReminderMorningSelected || isReminderNoonSelected || isReminderEveningSelected || isReminderNightSelected) {
				isReminderOverallSelected = true;
			}
			else {
				isReminderOverallSelected = false;
			}

			// Missing enabled extras default to false here, which locks that slot's toggle, unlike
			// the true default used outside this path.
			isReminderMorningEnabled = getIntent().getBooleanExtra(EXTRA_REMINDER_MORNING_ENABLED, false);
			isReminderNoonEnabled = getIntent().getBooleanExtra(EXTRA_REMINDER_NOON_ENABLED, false);
			isReminderEveningEnabled = getIntent().getBooleanExtra(EXTRA_REMINDER_EVENING_ENABLED, false);
			isReminderNightEnabled = getIntent().getBooleanExtra(EXTRA_REMINDER_NIGHT_ENABLED, false);
			
			// Times must arrive as text of the form hours:minutes with a colon, because getHour
			// and getMinute split on it when a picker opens.
			reminderMorning = getIntent().getStringExtra(EXTRA_REMINDER_MORNING);
			reminderNoon = getIntent().getStringExtra(EXTRA_REMINDER_NOON);
			reminderEvening = getIntent().getStringExtra(EXTRA_REMINDER_EVENING);
			reminderNight = getIntent().getStringExtra(EXTRA_REMINDER_NIGHT);
		}
		
		final ImageView ivAlarmClock = (ImageView) findViewById(R.id.alarm_clock);
		final TableLayout tlAlarmDetail = (TableLayout) findViewById(R.id.alarm_detail);
		
		tbReminderOverall = (ToggleButton) findViewById(R.id.reminder_overall);
		// Overall starts from the stored flag, but the next check forces it off and hides the
		// detail table whenever no slot is selected. For example, a stored overall of true with
		// all four slots false ends unchecked.
		tbReminderOverall.setChecked(isReminderOverallSelected);
		if (isReminderOverallSelected) {
			ivAlarmClock.setImageResource(R.drawable.alarm_clock_small);
			tlAlarmDetail.setVisibility(View.VISIBLE);
		}
		if (!(isReminderMorningSelected || isReminderNoonSelected || isReminderEveningSelected || isReminderNightSelected)) {
			tbReminderOverall.setChecked(false);
			ivAlarmClock.setImageResource(R.drawable.alarm_clock_disabled_small);
			tlAlarmDetail.setVisibility(View.GONE);
		}
		// Toggles are set before any listener is attached, so these setChecked calls fire no
		// listener; that is why each time field's enabled state is set explicitly below.
		tbReminderMorning = (ToggleButton) findViewById(R.id.reminder_morning);
		tbReminderMorning.setChecked(isReminderMorningSelected);
		tbReminderMorning.setEnabled(isReminderMorningEnabled);
		tbReminderNoon = (ToggleButton) findViewById(R.id.reminder_noon);
		tbReminderNoon.setChecked(isReminderNoonSelected);
		tbReminderNoon.setEnabled(isReminderNoonEnabled);
		tbReminderEvening = (ToggleButton) findViewById(R.id.reminder_evening);
		tbReminderEvening.setChecked(isReminderEveningSelected);
		tbReminderEvening.setEnabled(isReminderEveningEnabled);
		tbReminderNight = (ToggleButton) findViewById(R.id.reminder_night);
		tbReminderNight.setChecked(isReminderNightSelected);
		tbReminderNight.setEnabled(isReminderNightEnabled);
		
		etReminderMorning = (EditText) findViewById(R.id.reminder_time_morning);
		etReminderMorning.setEnabled(isReminderMorningSelected);
		etReminderMorning.setText(reminderMorning);
		etReminderNoon = (EditText) findViewById(R.id.reminder_time_noon);
		etReminderNoon.setEnabled(isReminderNoonSelected);
		etReminderNoon.setText(reminderNoon);
		etReminderEvening = (EditText) findViewById(R.id.reminder_time_evening);
		etReminderEvening.setEnabled(isReminderEveningSelected);
		etReminderEvening.setText(reminderEvening);
		etReminderNight = (EditText) findViewById(R.id.reminder_time_night);
		etReminderNight.setEnabled(isReminderNightSelected);
		etReminderNight.setText(reminderNight);
		
		// Checking or unchecking overall copies that state to each enabled slot toggle, which in
		// turn enables or disables its time field through the slot listeners. Disabled slots keep
		// whatever state they had.
		tbReminderOverall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (tbReminderMorning.isEnabled()) tbReminderMorning.setChecked(isChecked);
				if (tbReminderNoon.isEnabled()) tbReminderNoon.setChecked(isChecked);
				if (tbReminderEvening.isEnabled()) tbReminderEvening.setChecked(isChecked);
				if (tbReminderNight.isEnabled()) tbReminderNight.setChecked(isChecked);
				
				if (isChecked) {
					ivAlarmClock.setImageResource(R.drawable.alarm_clock_small);
					tlAlarmDetail.setVisibility(View.VISIBLE);
				}
				else {
					ivAlarmClock.setImageResource(R.drawable.alarm_clock_disabled_small);
					tlAlarmDetail.setVisibility(View.GONE);

				}
			}
		});
		// Each slot toggle only gates its time field. The field keeps its text when disabled, and
		// storeFields still returns that text.
		tbReminderMorning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				etReminderMorning.setEnabled(isChecked);
			}
		});
		// A click opens this slot's managed time picker. With showDialog, onCreateDialog runs the
		// first time an id is shown, and the same dialog is reused afterwards.
		etReminderMorning.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(REMINDER_MORNING_DIALOG_ID);
			}
		});
		tbReminderNoon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				etReminderNoon.setEnabled(isChecked);
			}
		});
		etReminderNoon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(REMINDER_NOON_DIALOG_ID);
			}
		});
		tbReminderEvening.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				etReminderEvening.setEnabled(isChecked);
			}
		});
		etReminderEvening.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(REMINDER_EVENING_DIALOG_ID);
			}
		});
		tbReminderNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				etReminderNight.setEnabled(isChecked);
			}
		});
		etReminderNight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(REMINDER_NIGHT_DIALOG_ID);
			}
		});
		
		// Read last; onHelp depends on it.
		fromActivity = getIntent().getStringExtra(FROM_ACTIVITY);
	}

	/**
	 * One listener per slot, each bound to its own field, so the dialog id chosen in
	 * onCreateDialog decides which text gets rewritten.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerMorning = 
		new TimePickerDialog.OnTimeSetListener() {			
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				updateDisplay(etReminderMorning, hourOfDay, minute);
			}			  
	};
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerNoon = 
		new TimePickerDialog.OnTimeSetListener() {			
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				updateDisplay(etReminderNoon, hourOfDay, minute);
			}			  
	};
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerEvening = 
		new TimePickerDialog.OnTimeSetListener() {			
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				updateDisplay(etReminderEvening, hourOfDay, minute);
			}			  
	};
	private TimePickerDialog.OnTimeSetListener mTimeSetListenerNight = 
		new TimePickerDialog.OnTimeSetListener() {			
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				updateDisplay(etReminderNight, hourOfDay, minute);
			}			  
	};

	/**
	 * Formats zero-padded HH:mm, e.g. hour 8 and minute 5 give 08:05, which is the format getHour
	 * and getMinute parse back.
	 */
	private void updateDisplay(EditText etReminder, int hour, int minute) {
		etReminder.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)));
	}

	/**
	 * Adds a leading zero below 10: 7 becomes 07, while 10 stays 10. TimePicker hands in 0 to 23
	 * for hours and 0 to 59 for minutes.
	 */
	private static String pad(int c) {
		return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
	}

	/**
	 * Builds a 24-hour TimePickerDialog preset to the field's current time; an id matching no case
	 * falls through and returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		TimePickerDialog dateTimePickerDialog = null;
		
		switch (id) {
		case REMINDER_MORNING_DIALOG_ID:
			dateTimePickerDialog = new TimePickerDialog(this, mTimeSetListenerMorning, getHour(etReminderMorning), getMinute(etReminderMorning), true);
			break;
		case REMINDER_NOON_DIALOG_ID:
			dateTimePickerDialog = new TimePickerDialog(this, mTimeSetListenerNoon, getHour(etReminderNoon), getMinute(etReminderNoon), true);
			break;
		case REMINDER_EVENING_DIALOG_ID:
			dateTimePickerDialog = new TimePickerDialog(this, mTimeSetListenerEvening, getHour(etReminderEvening), getMinute(etReminderEvening), true);
			break;
		case REMINDER_NIGHT_DIALOG_ID:
			dateTimePickerDialog = new TimePickerDialog(this, mTimeSetListenerNight, getHour(etReminderNight), getMinute(etReminderNight), true);
			break;
		}
		return dateTimePickerDialog;
	}

	/**
	 * Parses the part before the first colon, e.g. 17:00 gives 17; a non-numeric part throws
	 * NumberFormatException.
	 */
	private int getHour(EditText etReminder) {
		return Integer.parseInt(etReminder.getText().toString().split(":")[0]);
	}

	/**
	 * Parses the part after the first colon, e.g. 08:05 gives 5; text with no colon throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	private int getMinute(EditText etReminder) {
		return Integer.parseInt(etReminder.getText().toString().split(":")[1]);
	}
	

	/**
	 * Returns the entered reminder settings to the calling activity.
	 */
	@Override
	public void onSave(View v) {
		// Saving only returns the values; nothing is written to preferences here.
		storeFields();
	}
	
	@Override
	public void onHelp(View v)
	{
		// Shows a different help page when launched from MainActivity, matched by its simple class
		// name.
		if (fromActivity.equals(MainActivity.class.getSimpleName()))
			HelpWebViewActivity.startHelpGlobalReminderActivity(this);
		else
			HelpWebViewActivity.startHelpReminderActivity(this);

	}
	
	/**
	 * Reads every toggle and field as it stands, including fields of unselected slots, and puts
	 * them in a result intent under the EXTRA keys. It then sets RESULT_OK and closes the
	 * activity.
	 */
	private void storeFields() {
		Intent data = new Intent();
		data.putExtra(EXTRA_REMINDER_OVERALL, tbReminderOverall.isChecked());
		data.putExtra(EXTRA_REMINDER_MORNING_SELECTED, tbReminderMorning.isChecked());
		data.putExtra(EXTRA_REMINDER_NOON_SELECTED, tbReminderNoon.isChecked());
		data.putExtra(EXTRA_REMINDER_EVENING_SELECTED, tbReminderEvening.isChecked());
		data.putExtra(EXTRA_REMINDER_NIGHT_SELECTED, tbReminderNight.isChecked());
		data.putExtra(EXTRA_REMINDER_MORNING, etReminderMorning.getText().toString());
		data.putExtra(EXTRA_REMINDER_NOON, etReminderNoon.getText().toString());
		data.putExtra(EXTRA_REMINDER_EVENING, etReminderEvening.getText().toString());
		data.putExtra(EXTRA_REMINDER_NIGHT, etReminderNight.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Same save path as onSave, for a view click handler.
	 */
	public void onClickSave(View v) {
		storeFields();
	}
}
