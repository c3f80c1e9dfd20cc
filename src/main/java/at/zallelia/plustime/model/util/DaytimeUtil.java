package at.zallelia.plustime.model.util;

import android.content.Context;

import at.zallelia.plustime.ExtendedReminderConfigActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

/**
 * A utility class for dealing with {@link Daytime}s.
 *
 */
public final class DaytimeUtil {

	/**
	 * Extra key built from the simple class name of {@link DaytimeUtil}
	 */
	public static final String EXTRA_DAYTIME = DaytimeUtil.class.getSimpleName() + ".DAYTIME";

	/** a container for the current daytime */
	private static Daytime currentDaytime;

	/** private constructor for Utility class */
	private DaytimeUtil() {
	}

	/**
	 * Sets the daytime for the app. If this method is called with a non-null value, the app will always think that the current daytime has to be set to
	 * <code>daytime</code>. Passing in <code>null</code> restores the default logic.
	 *
	 * @param daytime
	 *            the new daytime to be set
	 */
	public static void setCurrentDaytime(final Daytime daytime) {
		currentDaytime = daytime;
	}

	/**
	 * Returns the current daytimes as specified by the config values. The current day time is determined by the actual time of the day, and the config values
	 * found by <code>context</code>.
	 *
	 * @param context The context.
	 * @return a list of {@link Daytime}s which correspond to the current time. If there is no corresponding daytime, an empty list will be returned.
	 */
	public static List<Daytime> getCurrentDaytimes(final Context context) {
		// A non-null override wins over the clock and yields exactly one daytime in an immutable
		// list.
		if (currentDaytime != null) {
			return Collections.singletonList(currentDaytime);
		} else {
			final List<Daytime> daytimes = new ArrayList<Daytime>();
			// Hour 0–23 in the default time zone; each range below includes its begin hour and
			// excludes its end hour.
			final int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			// The ranges are checked independently, so overlapping config values can yield several
			// daytimes and gaps yield an empty list.
			if ((currentHour >= ExtendedReminderConfigActivity.getMorningBegin(context))
					&& (currentHour < ExtendedReminderConfigActivity.getMorningEnd(context))) {
				daytimes.add(Daytime.MORNING);
			}
			if ((currentHour >= ExtendedReminderConfigActivity.getNoonBegin(context))
					&& (currentHour < ExtendedReminderConfigActivity.getNoonEnd(context))) {
				daytimes.add(Daytime.NOON);
			}
			if ((currentHour >= ExtendedReminderConfigActivity.getEveningBegin(context))
					&& (currentHour < ExtendedReminderConfigActivity.getEveningEnd(context))) {
				daytimes.add(Daytime.EVENING);
			}
			// Night wraps past midnight: with begin 22 and end 6, hours 22, 23 and 0 to 5 count,
			// hour 6 does not.
			if ((currentHour >= ExtendedReminderConfigActivity.getNightBegin(context)) || ((currentHour >= 0) && (currentHour < ExtendedReminderConfigActivity.getNightEnd(context)))) {
				daytimes.add(Daytime.NIGHT);
			}
			return daytimes;
		}
	}

	/**
	 * Normalize a date by truncating it to the start of its day. This procedure is as follows:
	 * 
	 * <ul>
	 * <li>Remove the hours and minutes</li>
	 * <li>Remove the seconds</li>
	 * <li>Remove the milliseconds</li>
	 * </ul>
	 * 
	 * @param date
	 *            the {@link Date} to be truncated
	 * @return a truncated {@link Date}
	 */
	public static Date getDateNormalized(final Date date) {
		// Uses the default time zone, e.g. 14:35:12.250 becomes 00:00:00.000 of the same day; a
		// null date throws IllegalArgumentException.
		return DateUtils.truncate(date, Calendar.DATE);
	}

	/**
	 * Returns a normalized date corresponding to the current date. For details, see {@link #getDateNormalized(Date)}.
	 * 
	 * @return see {@link #getDateNormalized(Date)}
	 * 
	 * @see #getDateNormalized(Date)
	 */
	public static Date getCurrentDateNormalized() {
		return getDateNormalized(new Date());
	}

	/**
	 * Possible states of the day
	 */
	public enum Daytime {

		MORNING, NOON, EVENING, NIGHT

	}
}
