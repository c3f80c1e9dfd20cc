/*
 * Shows medication reminders and schedules them with AlarmManager. A start with the bootCompleted
 * extra schedules alarms for all persons' doses and closes. Otherwise, when the reminderOverall
 * preference is on, it loads the drug and person named in the intent extras, posts a notification
 * keyed by the dose id and opens a dialog whose buttons clear that notification. Scheduling runs
 * from insertAllAlarms through insertReminders and setReminder to getNextReminderTime and
 * setAlarm. Removal rebuilds the same ReminderReceiver intent data so AlarmManager can match and
 * cancel the earlier alarm.
 */
package at.zallelia.plustime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.DaytimeUtil;
import at.zallelia.plustime.model.util.DaytimeUtil.Daytime;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Finishes right away for a boot start or when reminders are off; otherwise it stays open until
 * one of the dialog buttons is pressed.
 */
public class AlarmDialogActivity extends Activity {

	private static final String TAG = AlarmDialogActivity.class.getSimpleName();
	private static final boolean D = false;
	/**
	 * Static, so one value is shared by every instance in the process; initializeAlarms skips
	 * scheduling while it is true.
	 */
	private static boolean alarmsInitialized;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A start carrying the bootCompleted extra only schedules alarms and closes without
		// showing anything.
		if( this.getIntent().hasExtra("bootCompleted")) {
			initializeAlarms();
			finish();
		}
		else {
			boolean reminderEnabled = ExtendedReminderConfigActivity.getSharedPreferences(this).getBoolean("reminderOverall", false);
			if( !reminderEnabled ) {
				finish();
			}
			else {
				// The incoming intent keeps its drug, person and dose extras and only its target
				// class changes; both helpers below read those extras from it.
				Intent intent = getIntent();
				intent.setClass(this, DayOverviewActivity.class);
				createNotification(this, intent);
				createAlertDialog(this, intent);
			}
		}
	}

	/**
	 * Missing extras default to -1, which finds no drug or person, so the method returns before
	 * any dialog is built. The dialog is not cancelable, so only its two buttons close it and the
	 * activity.
	 */
	private void createAlertDialog(final Activity context, Intent intent) {

		final long drugId = intent.getLongExtra(Drug.EXTRA_ID, -1L);
		final long personId = intent.getLongExtra(Person.EXTRA_ID, -1L);
		final long doseId = intent.getLongExtra(Dose.EXTRA_ID, -1L);

		Drug drug = loadDrug(context, drugId);
		if( drug==null ) return;

		Person person = Person.loadPerson(personId, context);
		if( person==null ) {
			Log.e(TAG, "Person could not be loaded by id "+ personId);
			return;
		}

		String msg = context.getString(R.string.reminder_content_text, drug.name, person.getDisplayName());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg)
				.setCancelable(false)
				.setTitle(R.string.reminder_ticker_text)
				.setIcon(android.R.drawable.ic_lock_idle_alarm)
				.setPositiveButton(R.string.reminder_show, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Uses the same data URI and _id extra as the notification's intent, e.g.
						// notification4&12 for person 4 and drug 12, so the overview opens the
						// same way from either place.
						Intent intentShow = new Intent(context, DayOverviewActivity.class);
						intentShow.setData(Uri.parse("notification"+ personId +"&"+ drugId));
						intentShow.putExtra("_id", personId);
						context.startActivity(intentShow);

						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						// Cast the same way as in createNotification, so this clears the
						// notification posted for the same dose.
						int NOTIFY_ID = (int) doseId;
						mNotificationManager.cancel(NOTIFY_ID);

						dialog.dismiss();
						AlarmDialogActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.reminder_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						int NOTIFY_ID = (int) doseId;
						mNotificationManager.cancel(NOTIFY_ID);

						dialog.dismiss();
						AlarmDialogActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Posts one notification per dose id, so a second alarm for the same dose replaces the earlier
	 * notification instead of adding another. Returns without posting when the drug or person
	 * cannot be loaded.
	 */
	private void createNotification(final Activity context, Intent intent){
		final long drugId = intent.getLongExtra(Drug.EXTRA_ID, -1L);
		final long personId = intent.getLongExtra(Person.EXTRA_ID, -1L);
		final long doseId = intent.getLongExtra(Dose.EXTRA_ID, -1L);

		Drug drug = loadDrug(context, drugId);
		if( drug==null ) return;

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence tickerText = context.getString(R.string.reminder_ticker_text);
		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.alarm_clock_small, tickerText, when);

		CharSequence contentTitle = tickerText;

		Person person = Person.loadPerson(personId, context);
		if( person==null ) {
			Log.e(TAG, "Person could not be loaded by id "+ personId);
			return;
		}

		String msg = context.getString(R.string.reminder_content_text, drug.name, person.getDisplayName());

		CharSequence contentText = msg;
		Intent notificationIntent = new Intent(context, DayOverviewActivity.class);
		// Different person and drug pairs give different data, so with request code 0 each still
		// gets its own PendingIntent; FLAG_UPDATE_CURRENT only refreshes the extras of a matching
		// one.
		notificationIntent.setData(Uri.parse("notification"+ personId +"&"+ drugId));
		notificationIntent.putExtra("_id", personId);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// DEFAULT_ALL turns on the default sound, vibration and lights; FLAG_AUTO_CANCEL removes
		// the notification once it is tapped.
		notification.defaults |= Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		final int NOTIFY_ID = (int) doseId;
		mNotificationManager.notify(NOTIFY_ID, notification);
	}

	/**
	 * Returns null when no row matches or the query throws, and logs both cases.
	 * startManagingCursor ties the cursor to this activity's lifecycle, so the activity closes it
	 * when it is destroyed.
	 */
	private Drug loadDrug(Context context, long drugId) {
		Drug drug = null;

		SQLiteDatabase db = PlustimeDatabase.getInstance(context).getDatabase();
		try	{
			Cursor c = db.query("drug", Drug.ALL_COLUMNS, "drug._id = ?", PlustimeDatabase.toStringArray(drugId), null, null, null);
			startManagingCursor(c);
			if( c.moveToNext() ) {
				drug = new Drug(c);
			}
			else {
				Log.e(TAG, "no drug found for id: "+ drugId);
			}
		}
		catch( Exception e ) {
			Log.e(TAG, e.getMessage(), e);
		}
		return drug;
	}

	/**
	 * Each person is reloaded by id, and the resulting Person supplies the doses that removeAlarms
	 * walks.
	 */
	public static void removeAllAlarms(Activity context) {
		SQLiteDatabase db = PlustimeDatabase.getInstance(context).getDatabase();
		Cursor c = db.query("persons", Person.ALL_COLUMNS, null, null, null, null, null);
		context.startManagingCursor(c);
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			Person person = Person.loadPerson(id, context);
			removeAlarms(context, person);
		}
	}

	public static void removeAlarms(Context context, Person person) {
		// Cancels every Daytime value, not only the enabled ones, so alarms set before a reminder
		// was switched off are cleared as well.
		for (Dose dose : person.doses) {
			Drug drug=dose.drug;
			for(final Daytime daytime : Daytime.values()) {
				removeAlarm(context, person, drug, dose, daytime);
			}
		}
	}

	/**
	 * Cancels the MORNING, NOON, EVENING and NIGHT alarms of one dose.
	 */
	public static void removeAlarm(Context context, Person person, Drug drug, Dose dose) {
		removeAlarm(context, person, drug, dose, Daytime.MORNING);
		removeAlarm(context, person, drug, dose, Daytime.NOON);
		removeAlarm(context, person, drug, dose, Daytime.EVENING);
		removeAlarm(context, person, drug, dose, Daytime.NIGHT);
	}

	public static void removeAlarm(Context context, Person person, Drug drug, Dose dose, Daytime daytime) {
		AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// forDay 0 covers the periodical alarm, and 1 to 7 cover Calendar.SUNDAY to
		// Calendar.SATURDAY in the weekly mode, so all eight identifiers setAlarm can use are
		// tried.
		for( int forDay=0; forDay<=7; forDay++ ) {
			Intent i=new Intent(context, ReminderReceiver.class);
			// The data must equal setAlarm's: PendingIntent matching compares action, data, type,
			// component and categories but not extras, so a different URI would leave the alarm in
			// place.
			i.setData(Uri.parse("timer"+dose.id + daytime+person.id+dose.getUniqueReminderIdentifier(forDay)));
			i.putExtra(Drug.EXTRA_ID, drug.id);
			i.putExtra(DaytimeUtil.EXTRA_DAYTIME, daytime.toString());
			i.putExtra(Person.EXTRA_ID, person.id);
			i.putExtra(Dose.EXTRA_ID, dose.id);

			int requestCode=0;
			PendingIntent operation=PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// Cancelling an alarm that was never set has no effect.
			alarmManager.cancel(operation);
		}
	}

	/**
	 * Schedules reminders for today onward (forNextDay false) for every dose of every person;
	 * insertReminders still skips everything when reminderOverall is off.
	 */
	public static void insertAllAlarms(Activity context) {
		SQLiteDatabase db = PlustimeDatabase.getInstance(context).getDatabase();
		Cursor c = db.query("persons", Person.ALL_COLUMNS, null, null, null, null, null);
		context.startManagingCursor(c);
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			Person person = Person.loadPerson(id, context);
			for (Dose dose : person.doses) {
				insertReminders(context, person, dose, false);
			}
		}
	}

	/**
	 * A daytime is scheduled only when its reminder switch is on and the dose has an intake at
	 * that daytime. The matching time string, such as reminderMorning, gives the clock time, and
	 * forNextDay is passed through to push the first trigger back one day.
	 */
	public static void insertReminders(Context context, Person person, Dose dose, boolean forNextDay) {
		SharedPreferences settings = ExtendedReminderConfigActivity.getSharedPreferences(context);

		boolean alarmActivated = settings.getBoolean("reminderOverall", false);
		if( alarmActivated ) {

			// MORNING
			if( dose.reminderMorningEnabled && dose.hasDoseForDaytime(Daytime.MORNING) ) {
				setReminder(context, person, dose, dose.reminderMorning, Daytime.MORNING, forNextDay);
			}

			// NOON
			if( dose.reminderNoonEnabled && dose.hasDoseForDaytime(Daytime.NOON) ) {
				setReminder(context, person, dose, dose.reminderNoon, Daytime.NOON, forNextDay);
			}

			// EVENING
			if( dose.reminderEveningEnabled && dose.hasDoseForDaytime(Daytime.EVENING) ) {
				setReminder(context, person, dose, dose.reminderEvening, Daytime.EVENING, forNextDay);
			}

			// NIGHT
			if( dose.reminderNightEnabled && dose.hasDoseForDaytime(Daytime.NIGHT) ) {
				setReminder(context, person, dose, dose.reminderNight, Daytime.NIGHT, forNextDay);
			}
		}
	}

	/**
	 * Periodical doses get at most one alarm, repeating every recurrencePeriodicalTimes days;
	 * weekly doses get one alarm per selected weekday, repeating every seven days. Any other
	 * recurrence value schedules nothing.
	 */
	public static void setReminder(Context context, Person person, Dose dose, String reminder, Daytime daytime, boolean forNextDay) {
		SharedPreferences settings = ExtendedReminderConfigActivity.getSharedPreferences(context);
		boolean alarmActivated = settings.getBoolean("reminderOverall", false);
		long interval;
		long triggerAtTime;
		if( alarmActivated ) {
			switch (dose.recurrence) {
				case Dose.RECURRENCE_PERIODICAL: // periodical
					int reccurrence = dose.recurrencePeriodicalTimes;
					// Calendar numbers Sunday 1 to Saturday 7; subtracting 2 and wrapping -1 to 6
					// gives Monday 0 to Sunday 6.
					int currentWeekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
					currentWeekday = currentWeekday - 2; // Monday = 0
					if( currentWeekday == -1 ) currentWeekday = 6;
					int weekday;
					// Only i from 0 upward is used, so the search runs from today to the Sunday of
					// this week: on a Thursday (3) i takes 0 to 3. If no day there qualifies or
					// every candidate time has passed, no alarm is set.
					for( int i = -1 * currentWeekday; i < 7 - currentWeekday; i++ ) {
						if( i >= 0 ) {
							// At most 6 * 86,400,000 = 518,400,000, which fits the int product.
							long daysInMillis = i * 24 * 60 * 60 * 1000;
							long currentTimeMillis = DaytimeUtil.getCurrentDateNormalized().getTime();
							long beginOfCalcMillis = currentTimeMillis + daysInMillis;
							long startMillis = dose.recurrencePeriodicalStart.getTime();
							// Whole days since the periodic start, rounded, so that a 23- or 25-hour
							// day at a daylight saving switch counts as one. Every day where this
							// is a multiple of the period is an intake day.
							long days = Math.round((beginOfCalcMillis - startMillis) / 1000.0 / 60 / 60 / 24);
							if( days % reccurrence == 0 ) {

								// Converts back to Calendar numbering: on Thursday with i = 3 this
								// gives 3 + 2 + 3 = 8, which maps to Calendar.SUNDAY (1).
								weekday = currentWeekday + 2 + i;
								if( weekday == 8 ) {
									weekday = Calendar.SUNDAY;
								}

								triggerAtTime = getNextReminderTime(weekday, reminder, true, forNextDay);
								// The first candidate at or after now wins and the method returns.
								// That alarm uses forDay 0 and the period as its interval, e.g. 3
								// * INTERVAL_DAY for every third day.
								if( triggerAtTime >= System.currentTimeMillis() ) {
									interval = reccurrence * AlarmManager.INTERVAL_DAY;
									setAlarm(context, dose, person, triggerAtTime, interval, daytime, 0);
									return;
								}
							}
						}
					}
					break;

				case Dose.RECURRENCE_DAY_SELECTION: // weekly
					// Each selected weekday passes its Calendar constant as forDay, so each gets
					// its own PendingIntent and the alarms don't replace one another. Unlike the
					// periodical case, the trigger time is not compared with now.
					interval = getWeekInterval();

					if( dose.recurrenceMondaySelected ) {
						triggerAtTime = getNextReminderTime(Calendar.MONDAY, reminder, true, forNextDay);
						setAlarm(context, dose, person, triggerAtTime, interval, daytime, Calendar.MONDAY);
					}
					if( dose.recurrenceTuesdaySelected ) {
						triggerAtTime = getNextReminderTime(Calendar.TUESDAY, reminder, true, forNextDay);
						setAlarm(context, dose, person, triggerAtTime, interval, daytime, Calendar.TUESDAY);
					}
					if( dose.recurrenceWednesdaySelected ) {
						triggerAtTime = getNextReminderTime(Calendar.WEDNESDAY, reminder, true, forNextDay);
						setAlarm(context, dose, person, triggerAtTime, interval, daytime, Calendar.WEDNESDAY);
					}
					if( dose.recurrenceThursdaySelected ) {
						triggerAtTime = getNextReminderTime(Calendar.THURSDAY, reminder, true, forNextDay);
						setAlarm(context, dose, person, triggerAtTime, interval, daytime, Calendar.THURSDAY);
					}
					if( dose.recurrenceFridaySelected ) {
						triggerAtTime = getNextReminderTime(Calendar.FRIDAY, reminder, true, forNextDay);
						setAlarm(context, dose, person, triggerAtTime, interval, daytime, Calendar.FRIDAY);
					}
					if( dose.recurrenceSaturdaySelected ) {
						triggerAtTime = getNextReminderTime(Calendar.SATURDAY, reminder, true, forNextDay);
						setAlarm(context, dose, person, triggerAtTime, interval, daytime, Calendar.SATURDAY);
					}
					if( dose.recurrenceSundaySelected ) {
						triggerAtTime = getNextReminderTime(Calendar.SUNDAY, reminder, true, forNextDay);
						setAlarm(context, dose, person, triggerAtTime, interval, daytime, Calendar.SUNDAY);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Builds the ReminderReceiver broadcast whose data URI identifies dose, daytime, person and
	 * forDay. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
	 * setRepeating replaces any alarm already set with it, so scheduling the same reminder again
	 * does not duplicate it. RTC_WAKEUP wakes the device at the wall-clock trigger time.
	 */
	private static void setAlarm(Context context, Dose dose, Person person, long triggerAtTime, long interval, Daytime daytime, int forDay) {
		Drug drug = dose.drug;

		AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i=new Intent(context, ReminderReceiver.class);
		i.setData(Uri.parse("timer"+dose.id + daytime+person.id+dose.getUniqueReminderIdentifier(forDay)));
		i.putExtra(Drug.EXTRA_ID, drug.id);
		i.putExtra(DaytimeUtil.EXTRA_DAYTIME, daytime.toString());
		i.putExtra(Person.EXTRA_ID, person.id);
		i.putExtra(Dose.EXTRA_ID, dose.id);
		i.putExtra("triggerAtTime", triggerAtTime);
		i.putExtra("interval", interval);

		int requestCode=0;
		PendingIntent operation;
		operation=PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval, operation);
	}

	/**
	 * Adds the days from today to the target weekday, plus the reminder's hour and minute, to
	 * DaytimeUtil's normalized current date. Example: today Tuesday (3), target Monday (2),
	 * reminder 08:30 gives diff -1, which becomes 6 with dayPlusOne, so the result is 6 *
	 * 86,400,000 + 30,600,000 ms after that date; forNextDay makes it 7 days.
	 */
	private static long getNextReminderTime(int weekday, String reminder, boolean dayPlusOne, boolean forNextDay) {
		Date currentDate = DaytimeUtil.getCurrentDateNormalized();
		long currentDateMillis = currentDate.getTime();

		Date reminderDate = new Date();
		try {
			// If parsing fails, reminderDate stays the current time, so the current hour and
			// minute are used instead.
			reminderDate = ExtendedReminderConfigActivity.TIME_FORMAT.parse(reminder);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		// Seconds are dropped; 08:30 gives 8 * 3,600,000 + 30 * 60,000 = 30,600,000.
		long reminderTime = reminderDate.getHours()*60*60*1000 + reminderDate.getMinutes()*60*1000;

		Calendar c = Calendar.getInstance();
		int currentWeekday = c.get(Calendar.DAY_OF_WEEK);
		int diffWeekday = weekday-currentWeekday;
		if( dayPlusOne && diffWeekday<0 ) {
			diffWeekday=diffWeekday +7;
		}
		if( forNextDay ) {
			diffWeekday++;
		}
		long nextReminder = diffWeekday*24*60*60*1000 + reminderTime + currentDateMillis;
		return nextReminder;
	}

	private static long getWeekInterval() {
		// 604,800,000 ms, the same as 7 * AlarmManager.INTERVAL_DAY.
		return 7*24*60*60*1000;
	}

	private void initializeAlarms() {
		if( !alarmsInitialized ) {
			insertAllAlarms(this);
		}
	}

	/**
	 * Check if the given {@link Dose dose} even has an intake for
	 * the current weekday.
	 * 
	 * @param person
	 * @param dose
	 * @return true if there is an intake for today
	 */
	public static boolean hasDoseToday(final Context context, final Person person, final Dose dose) {
		boolean hasDose = false;
		int currentWeekday;
		switch (dose.recurrence) {
			case Dose.RECURRENCE_PERIODICAL: // periodical
				long days;
				int reccurrence = dose.recurrencePeriodicalTimes;
				long beginOfCalcMillis = DaytimeUtil.getCurrentDateNormalized().getTime();

				// Rounded whole days from the periodic start to today's normalized date; with a
				// period of 3 and a start 9 days back, 9 % 3 == 0 gives true.
				days=Math.round((beginOfCalcMillis-dose.recurrencePeriodicalStart.getTime())/1000.0/60/60/24);
				if( days%reccurrence==0 ) {
					hasDose = true;
				}
				break;
			case Dose.RECURRENCE_DAY_SELECTION: // weekly
				// True only when today's weekday is one of the selected days; any other recurrence
				// value leaves the result false.
				currentWeekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				if (dose.recurrenceMondaySelected && currentWeekday==Calendar.MONDAY) hasDose = true;
				if (dose.recurrenceTuesdaySelected && currentWeekday==Calendar.TUESDAY) hasDose = true;
				if (dose.recurrenceWednesdaySelected && currentWeekday==Calendar.WEDNESDAY) hasDose = true;
				if (dose.recurrenceThursdaySelected && currentWeekday==Calendar.THURSDAY) hasDose = true;
				if (dose.recurrenceFridaySelected && currentWeekday==Calendar.FRIDAY) hasDose = true;
				if (dose.recurrenceSaturdaySelected && currentWeekday==Calendar.SATURDAY) hasDose = true;
				if (dose.recurrenceSundaySelected && currentWeekday==Calendar.SUNDAY) hasDose = true;
				break;
			default:
				// nothing to do
				break;
		}
		return hasDose;
	}

}
