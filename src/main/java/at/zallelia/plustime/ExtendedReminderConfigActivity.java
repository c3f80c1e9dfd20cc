/*
 * Provides a preference screen for reminder daytimes, plus static helpers that read and write the
 * same private preference file from any Context. Morning, noon, evening and night are stored as
 * time strings. Each daytime window is that time's hour minus and plus a shared interval in hours.
 * While the screen is resumed, it watches changes to the four times and resets an invalid entry to
 * "00:00" with a toast. The helpers also keep integer time frames and a day period start and end,
 * with defaults when nothing is stored yet.
 */
package at.zallelia.plustime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Preferenceactivity for extended reminder configuration.
 */
public class ExtendedReminderConfigActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = ExtendedReminderConfigActivity.class.getSimpleName();

	private static final boolean D = false;

	/**
	 * Only the hour of a parsed time is used and the minutes are dropped, so "07:45" counts as
	 * hour 7.
	 */
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

	/**
	 * Accepts a 12-hour time with an AM/PM suffix in any letter case, or a 24-hour time from 0 to
	 * 23. Colon or dot separators, optional seconds and a leading zero are allowed. "7.30pm" and
	 * "19:30" match, "24:00" does not.
	 */
	private static final Pattern TIME_PATTERN = Pattern
			.compile("^((([0]?[1-9]|1[0-2])(:|\\.)[0-5][0-9]((:|\\.)[0-5][0-9])?( )?(AM|am|aM|Am|PM|pm|pM|Pm))|(([0]?[0-9]|1[0-9]|2[0-3])(:|\\.)[0-5][0-9]((:|\\.)[0-5][0-9])?))$");

	private static final String BS_TIME_FRAME = "bs_time_frame";

	private static final String BP_TIME_FRAME = "bp_time_frame";

	/**
	 * Without stored values, the day period runs from 08:00 to 16:00.
	 */
	private static final String BP_DAY_PERIOD_START_HOUR = "bp_day_period_start_hour";

	private static final int BP_DAY_PERIOD_START_HOUR_DEFAULT = 8;

	private static final String BP_DAY_PERIOD_START_MINUTE = "bp_day_period_start_minute";

	private static final int BP_DAY_PERIOD_START_MINUTE_DEFAULT = 0;

	private static final String BP_DAY_PERIOD_END_HOUR = "bp_day_period_end_hour";

	private static final int BP_DAY_PERIOD_END_HOUR_DEFAULT = 16;

	private static final String BP_DAY_PERIOD_END_MINUTE = "bp_day_period_end_minute";

	private static final int BP_DAY_PERIOD_END_MINUTE_DEFAULT = 0;

	/**
	 * Keys read by the static getters and checked in onSharedPreferenceChanged; INTERVAL holds the
	 * hour interval as a string.
	 */
	public static final String INTERVAL = "interval";

	public static final String MORNING = "morning";

	public static final String NOON = "noon";

	public static final String EVENING = "evening";

	public static final String NIGHT = "night";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerSharedPreferenceChangeListener();
	}

	/**
	 * The file name is the package name plus "_preferences", opened in private mode, and all
	 * static getters and setters here go through it.
	 */
	public static final SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(new StringBuilder().append(context.getPackageName())
				.append("_preferences").toString(), Context.MODE_PRIVATE);
	}

	/**
	 * Example: morning 08:00 and interval 4 give a window from hour 4 to hour 12; the other
	 * daytimes follow the same rule.
	 */
	public static final int getMorningBegin(Context context) {
		return checkMidnight(getMorningHour(context) - getDaytimeInterval(context));
	}

	public static final int getMorningEnd(Context context) {
		return checkMidnight(getMorningHour(context) + getDaytimeInterval(context));
	}

	public static final int getNoonBegin(Context context) {
		return (checkMidnight(getNoonHour(context) - getDaytimeInterval(context)));
	}

	public static final int getNoonEnd(Context context) {
		return (checkMidnight(getNoonHour(context) + getDaytimeInterval(context)));
	}

	public static final int getEveningBegin(Context context) {
		return checkMidnight(getEveningHour(context) - getDaytimeInterval(context));
	}

	public static final int getEveningEnd(Context context) {
		return checkMidnight(getEveningHour(context) + getDaytimeInterval(context));
	}

	public static final int getNightBegin(Context context) {
		return checkMidnight(getNightHour(context) - getDaytimeInterval(context));
	}

	public static final int getNightEnd(Context context) {
		return checkMidnight(getNightHour(context) + getDaytimeInterval(context));
	}

	/**
	 * Only values above 24 are wrapped, e.g. night 21:00 plus 4 gives 25 and becomes 1. Exactly 24
	 * stays 24, and a negative start such as 02:00 minus 4 stays -2.
	 */
	private static final int checkMidnight(int hour) {
		return (hour > 24 ? (hour - 24) : hour);
	}

	private static final int getDaytimeInterval(Context context) {
		// The interval is stored as text with default "4"; a non-numeric value makes parseInt
		// throw NumberFormatException, which is not caught here.
		return Integer.parseInt(getSharedPreferences(context).getString(INTERVAL, "4"));
	}

	/**
	 * If the stored text cannot be parsed, the error is logged and the default hour 8 is used; the
	 * noon, evening and night readers do the same with 12, 17 and 21.
	 */
	private static final int getMorningHour(Context context) {
		String morningTime = getSharedPreferences(context).getString(MORNING, "08:00");
		int hours;
		try {
			hours = TIME_FORMAT.parse(morningTime).getHours();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			hours = 8;
		}
		return hours;
	}

	private static final int getNoonHour(Context context) {
		String noonTime = getSharedPreferences(context).getString(NOON, "12:00");
		int hours;
		try {
			hours = TIME_FORMAT.parse(noonTime).getHours();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			hours = 12;
		}
		return hours;
	}

	private static final int getEveningHour(Context context) {
		String eveningTime = getSharedPreferences(context).getString(EVENING, "17:00");
		int hours;
		try {
			hours = TIME_FORMAT.parse(eveningTime).getHours();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			hours = 17;
		}
		return hours;
	}

	private static final int getNightHour(Context context) {
		String nightTime = getSharedPreferences(context).getString(NIGHT, "21:00");
		int hours;
		try {
			hours = TIME_FORMAT.parse(nightTime).getHours();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			hours = 21;
		}
		return hours;
	}

	/**
	 * Both time frames default to 0 when nothing has been stored.
	 */
	public static final int getBSTimeFrame(Context context) {
		return getSharedPreferences(context).getInt(BS_TIME_FRAME, 0);
	}

	public static final void setBSTimeFrame(Context context, int timeFrame) {
		// commit() writes to storage before returning; its success result is ignored.
		getSharedPreferences(context).edit().putInt(BS_TIME_FRAME, timeFrame).commit();
	}

	public static final int getBPTimeFrame(Context context) {
		return getSharedPreferences(context).getInt(BP_TIME_FRAME, 0);
	}

	public static final void setBPTimeFrame(Context context, int timeFrame) {
		getSharedPreferences(context).edit().putInt(BP_TIME_FRAME, timeFrame).commit();
	}

	public static final int getBPDayPeriodStartHour(Context context) {
		return getSharedPreferences(context).getInt(BP_DAY_PERIOD_START_HOUR,
				BP_DAY_PERIOD_START_HOUR_DEFAULT);
	}

	public static final void setBPDayPeriodStartHour(Context context, int dayPeriodStartHour) {
		getSharedPreferences(context).edit().putInt(BP_DAY_PERIOD_START_HOUR, dayPeriodStartHour)
				.commit();
	}

	public static final int getBPDayPeriodStartMinute(Context context) {
		return getSharedPreferences(context).getInt(BP_DAY_PERIOD_START_MINUTE,
				BP_DAY_PERIOD_START_MINUTE_DEFAULT);
	}

	public static final void setBPDayPeriodStartMinute(Context context, int dayPeriodStartMinute) {
		getSharedPreferences(context)
				.edit()
				.putInt(BP_DAY_PERIOD_START_MINUTE, dayPeriodStartMinute)
				.commit();
	}

	public static final int getBPDayPeriodEndHour(Context context) {
		return getSharedPreferences(context).getInt(BP_DAY_PERIOD_END_HOUR,
				BP_DAY_PERIOD_END_HOUR_DEFAULT);
	}

	public static final void setBPDayPeriodEndHour(Context context, int dayPeriodEndHour) {
		getSharedPreferences(context).edit().putInt(BP_DAY_PERIOD_END_HOUR, dayPeriodEndHour)
				.commit();
	}

	public static final int getBPDayPeriodEndMinute(Context context) {
		return getSharedPreferences(context).getInt(BP_DAY_PERIOD_END_MINUTE,
				BP_DAY_PERIOD_END_MINUTE_DEFAULT);
	}

	public static final void setBPDayPeriodEndMinute(Context context, int dayPeriodEndMinute) {
		getSharedPreferences(context).edit().putInt(BP_DAY_PERIOD_END_MINUTE, dayPeriodEndMinute)
				.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only the four daytime keys are checked; INTERVAL and the integer values are not
		// validated here.
		if (MORNING.equals(key) || NOON.equals(key) || EVENING.equals(key) || NIGHT.equals(key)) {
			String value = sharedPreferences.getString(key, "00:00");

			// The pattern check and the parse are independent, and each can reset the value.
			// "7.30pm" matches the pattern but fails the "HH:mm" parse. "7:30pm" passes both
			// because the parse reads from the start of the text.
			if (!TIME_PATTERN.matcher(value).matches())
				raiseError(key);

			try {
				TIME_FORMAT.parse(value).getHours();
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
				raiseError(key);
			}
		}
	}

	/**
	 * setText stores "00:00", which fires this listener again; "00:00" passes both checks, so the
	 * reset happens only once. The preference for the key must be an EditTextPreference, or the
	 * cast throws.
	 */
	private void raiseError(String key) {
		EditTextPreference etPref = (EditTextPreference) findPreference(key);
		etPref.setText("00:00");
		Toast.makeText(this, R.string.reminder_daytime_syntax_error, Toast.LENGTH_LONG).show();
	}

	private final void registerSharedPreferenceChangeListener() {
		getSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	private final void unregisterSharedPreferenceChangeListener() {
		getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * The listener is removed while the screen is paused, so changes made elsewhere during that
	 * time are not checked here.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterSharedPreferenceChangeListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerSharedPreferenceChangeListener();
	}
}
