/*
 * Keeps blood pressure readings (systolic, diastolic, pulse, description) per person in an SQLite
 * table, with the schema, column names and query fragments held as constants next to the row
 * object. Every query goes through the static db field, which must be assigned before any database
 * method runs. save inserts when id is 0 and updates otherwise. Filtered lookups take a start
 * bound a time frame back from an end calendar (by default tomorrow's midnight) and a
 * minute-of-day window evaluated in SQLite local time. deleteOldEntries removes rows dated before
 * midnight three months ago.
 */
package at.zallelia.plustime.model.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.zallelia.plustime.model.Person;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BloodPressure implements Serializable, Comparable<BloodPressure>
{
	private static final boolean D = false;
	private static final long serialVersionUID = 1L;
	private static final String TAG = BloodPressure.class.getSimpleName ();
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat ("dd.MM.yyyy HH:mm");
	/**
	 * Day-only format used as the map key in findAll, so readings from the same day share one key.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("dd.MM.yyyy");
	
	/**
	 * Shared by all instances and static queries. Only deleteOldEntries checks it for null; every
	 * other method dereferences it directly.
	 */
	public static SQLiteDatabase db;
	
	public static final String TABLE_NAME = "bloodpressures";

	public static final String ID		= "_id";
	public static final String DATE		= "date";
	public static final String SYSTOLIC	= "systolic";
	public static final String DIASTOLIC = "diastolic";
	public static final String PULS		= "puls";
	public static final String DESCRIPTION		= "description";
	public static final String PERSON_ID		= "personId";
	
	public static final String[] ALL_COLUMNS = { ID, DATE, SYSTOLIC, DIASTOLIC, PULS, DESCRIPTION, PERSON_ID };
	
	/**
	 * Each WHERE fragment has one placeholder, filled by the single-element arrays from the
	 * getWhereArgs methods or the query code.
	 */
	public static final String WHERE_ID		= TABLE_NAME	+ "." + ID		+ " = ?";
	public static final String WHERE_PERSON_ID		= TABLE_NAME	+ "." + PERSON_ID		+ " = ?";
	public static final String WHERE_OLD_ENTRIES = TABLE_NAME + "." + DATE + " < ?";
	
	public static final String ORDER_BY = TABLE_NAME + "." + DATE;
	public static final String ORDER_BY_DESC = ORDER_BY + " DESC";

	/**
	 * DATE is stored as epoch milliseconds, matching date.getTime() in save and new Date(long) in
	 * the cursor constructor.
	 */
	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " +TABLE_NAME+ " ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ DATE + " INTEGER, "
		+ SYSTOLIC + " INTEGER, "
		+ DIASTOLIC + " INTEGER, "
		+ PULS + " INTEGER, "
		+ DESCRIPTION + " TEXT, "
		+ PERSON_ID + " INTEGER,"
		+ "FOREIGN KEY(" +PERSON_ID+ ") REFERENCES persons(_id)"
		+ ");";
	
	public static final String SQL_DELETE = "DELETE FROM " +TABLE_NAME;
	public static final String SQL_DROP   = "DROP TABLE IF EXISTS " +TABLE_NAME;

	public long id;
	public Date date;
	public int systolic;
	public int diastolic;
	public int puls;
	public String description;
	public long personId;				// foreign key
	
	public static final String SQL_CREATE_INDEX_PERSON_ID = "CREATE INDEX IF NOT EXISTS IDX_BP_PERSON_ID ON " + 
			TABLE_NAME + " (" + PERSON_ID + ")";
	
	public BloodPressure ()
	{
	}
	
	/**
	 * Reads person.id, so person must be non-null. id stays 0, which makes the following save an
	 * insert.
	 */
	private BloodPressure (Date date, int systolic, int diastolic, int puls, String description, Person person)
	{
		this.date = date;
		this.systolic = systolic;
		this.diastolic = diastolic;
		this.puls = puls;
		this.description = description;
		this.personId = person.id;
	}

	// map from cursor
	public BloodPressure (Cursor c)
	{
		// Columns are looked up by name, so the cursor must contain every name in ALL_COLUMNS. All
		// queries here request exactly that set.
		id = c.getLong (c.getColumnIndex (ID));
		date = new Date (c.getLong (c.getColumnIndex (DATE)));
		systolic = c.getInt (c.getColumnIndex (SYSTOLIC));
		diastolic = c.getInt (c.getColumnIndex (DIASTOLIC));
		puls = c.getInt (c.getColumnIndex (PULS));
		description = c.getString (c.getColumnIndex (DESCRIPTION));
		personId = c.getLong (c.getColumnIndex (PERSON_ID));
	}
	
	@Override
	public String toString ()
	{
		return "BloodPressure[id=" +id+ ", date=" +date+ ", systolic=" +systolic+ ", diastolic=" +diastolic+ ", puls=" +puls+
				", description=" +description+ ", personId=" +personId+ "]";
	}
	
	// #########################  UTILITY METHODS  #############################
	public String idAsString()
	{
		return String.valueOf (id);
	}
	
	public String personIdAsString ()
	{
		return String.valueOf (personId);
	}
	
	public String[] getWhereArgsId ()
	{
		return new String[] { idAsString () };
	}
	
	public String[] getWhereArgsPersonId ()
	{
		return new String[] { personIdAsString () };
	}
	
	/**
	 * Returns the same array as getWhereArgsId.
	 */
	public String[] getId ()
	{
		return new String[] { idAsString () };
	}
	
	// #########################  DB  #############################
	// persist bloodpressure
	public static BloodPressure create (Date date, int systolic, int diastolic, int puls, String description, Person person)
	{
		BloodPressure bloodpressure = new BloodPressure (date, systolic, diastolic, puls, description, person);
		bloodpressure.save ();
		return bloodpressure;
	}
	
	public void save ()
	{
		ContentValues values = new ContentValues ();
		values.put (DATE, date.getTime ());
		values.put (SYSTOLIC, systolic);
		values.put (DIASTOLIC, diastolic);
		values.put (PULS, puls);
		values.put (DESCRIPTION, description);
		values.put (PERSON_ID, personId);
		// SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is stored
		// in id as is.
		if (id == 0)
			id = db.insert (TABLE_NAME, null, values);
		else
			db.update (TABLE_NAME, values, WHERE_ID, getWhereArgsId ());
	}
	
	public void delete ()
	{
		db.delete (TABLE_NAME, WHERE_ID, getWhereArgsId ());
	}
	
	private static List<BloodPressure> findByPerson (Person person)
	{
		// No ordering is requested, so rows come back in whatever order SQLite yields.
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, WHERE_PERSON_ID, person.getWhereArgsId (), null, null, null);
		List<BloodPressure> entries = new ArrayList<BloodPressure> (c.getCount ());
		while (c.moveToNext ())
			entries.add (new BloodPressure (c));
		
		c.close ();
		return entries;
	}
	
	public static BloodPressure findById (long id)
	{
		// Only the first row is mapped. With no match the result is null.
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, WHERE_ID, new String[] { Long.toString (id) }, null, null, null);
		BloodPressure bloodpressure = null;
		if (c.moveToNext ())
			bloodpressure = new BloodPressure (c);

		c.close ();
		return bloodpressure;
	}
	
	public static void deleteAll (Person person)
	{
		// Loads every row of the person, then issues one delete statement per row.
		List<BloodPressure> entries = findByPerson (person);
		for (BloodPressure entry: entries)
			entry.delete ();
	}
	
	/**
	 * Works on a copy so calEnd is untouched. 0 goes back 7 days, 1 goes back one month and 2 goes
	 * back three months; any other value returns calEnd's own time. Example: calEnd 10 March 00:00
	 * with timeFrame 1 gives 10 February 00:00.
	 */
	public static Calendar getCalendarByTimeFrame (Calendar calEnd, int timeFrame)
	{
		Calendar cal = Calendar.getInstance ();
		cal.setTimeInMillis (calEnd.getTimeInMillis ());
		switch (timeFrame) {
		case 0:
			cal.add (Calendar.DAY_OF_MONTH, -7);
			break;
		case 1:
			cal.add (Calendar.MONTH, -1);
			break;
		case 2:
			cal.add (Calendar.MONTH, -3);
			break;
		default:
			break;
		}
		
		return cal;
	}
	
	/**
	 * Midnight at the start of tomorrow, so all of today lies after the derived start bound.
	 */
	public static Calendar getTomorrow ()
	{
		Calendar cal = getNormalizedCalendar ();
		cal.add (Calendar.DAY_OF_MONTH, 1);
		
		return cal;
	}
	
	public static Calendar getNormalizedCalendar ()
	{
		Calendar cal = Calendar.getInstance ();
		
		cal.set (Calendar.MILLISECOND, 0);
		cal.set (Calendar.SECOND, 0);
		cal.set (Calendar.MINUTE, 0);
		cal.set (Calendar.HOUR_OF_DAY, 0);
		
		return cal;
	}
	
	public static List<BloodPressure> findAll (Person person)
	{
		// Three months back, with a window of 00:00–23:59 covering the whole day, in ascending
		// date order.
		Cursor c = findAllAsCursor (person, 2, 0, 0, 23, 59, ORDER_BY, getTomorrow ());
		List<BloodPressure> entries = new ArrayList<BloodPressure> (c.getCount ());
		while (c.moveToNext ())
			entries.add (new BloodPressure (c));
		c.close ();
		return entries;
	}
	
	public static Cursor findAllAsCursor (Person person, int timeFrame, int dayPeriodStartHour, int dayPeriodStartMinute, int dayPeriodEndHour, int dayPeriodEndMinute)
	{
		// Same filter in newest-first order. The returned cursor stays open, and the caller must
		// close it.
		return findAllAsCursor (person, timeFrame, dayPeriodStartHour, dayPeriodStartMinute, dayPeriodEndHour, dayPeriodEndMinute, ORDER_BY_DESC, getTomorrow ());
	}
	
	public static int getEntriesAmount (Person person)
	{
		// Counts every row of the person, regardless of date or time of day.
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, WHERE_PERSON_ID, person.getWhereArgsId (), null, null, null);
		int amount = c.getCount ();

		c.close ();
		return amount;
	}
	
	private static Cursor findAllAsCursor (Person person, int timeFrame, int dayPeriodStartHour, int dayPeriodStartMinute, int dayPeriodEndHour, int dayPeriodEndMinute, String orderBy, Calendar calEnd)
	{
		// calEnd only fixes the lower date bound. The selection has no upper date limit.
		Calendar cal = getCalendarByTimeFrame (calEnd, timeFrame);
		// Minutes since midnight: 7:30 gives 450 and 23:59 gives 1439.
		int calcStart = dayPeriodStartHour * 60 + dayPeriodStartMinute;
		int calcEnd = dayPeriodEndHour * 60 + dayPeriodEndMinute;
		
		// DATE/1000 turns milliseconds into seconds for 'unixepoch', and 'localtime' applies the
		// device zone. Both minute bounds are inclusive and joined by AND, so a window whose start
		// is later than its end, such as 22:00–06:00, matches no row. The minute numbers are
		// inserted as literals, and only the person id and date bound are bound as arguments.
		String selection = WHERE_PERSON_ID + " AND " + DATE + " >= ? AND strftime('%H', " + DATE + "/1000, 'unixepoch', 'localtime') * 60 + strftime('%M', " + DATE + "/1000, 'unixepoch', 'localtime') >= " + calcStart + " AND strftime('%H', " + 
				DATE + "/1000, 'unixepoch', 'localtime') * 60 + strftime('%M', " + DATE + "/1000, 'unixepoch', 'localtime') <= " + calcEnd;
		// Argument order follows the placeholders: person id first, then the start time in
		// milliseconds.
		String[] selectionArgs = new String[]{ person.idAsString (), String.valueOf (cal.getTimeInMillis ())};
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, selection, selectionArgs, null, null, orderBy);

		return c;
	}
	
	public static Map<String, BloodPressure> findAll (Person person, int timeFrame, int dayPeriodStartHour, int dayPeriodStartMinute, int dayPeriodEndHour, int dayPeriodEndMinute, Calendar calEnd)
	{
		Cursor c = findAllAsCursor (person, timeFrame, dayPeriodStartHour, dayPeriodStartMinute, dayPeriodEndHour, dayPeriodEndMinute, ORDER_BY, calEnd);
		// Rows arrive in ascending date order, so a later reading on the same day replaces an
		// earlier one. The map holds the last reading per day.
		Map<String, BloodPressure> map = new HashMap<String, BloodPressure> ();
		BloodPressure bp;
		while (c.moveToNext ())
		{
			bp = new BloodPressure (c);
			map.put (bp.getDateOnly (), bp);
		}
		c.close ();
		return map;
	}
		
	// #########################  OTHERS  #############################
	@Override
	public int hashCode()
	{
		// Depends only on id, consistent with equals. All unsaved instances (id 0) hash and
		// compare as equal.
		final int prime = 31;
		return prime + (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals (Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BloodPressure other = (BloodPressure) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	@Override
	public int compareTo (BloodPressure another)
	{
		return date.compareTo (another.date);
	}

	public String getDatetime()
	{
		return DATETIME_FORMAT.format (date);
	}
	
	private String getDateOnly ()
	{
		return DATE_FORMAT.format (date);
	}
	
	public String getValues ()
	{
		// For example, 120/80 with pulse 70 gives "120/80 70".
		return systolic+ "/" +diastolic+ " " +puls;
	}
	
	public static void deleteOldEntries ()
	{
		if (db == null)
			Log.e (TAG, "db was null");
		else
		{
			// Midnight today minus three months. Rows strictly older than that are deleted, while
			// rows at exactly that instant are kept.
			Calendar cal = Calendar.getInstance ();
			cal.set (Calendar.HOUR_OF_DAY, 0);
			cal.set (Calendar.MINUTE, 0);
			cal.set (Calendar.SECOND, 0);
			cal.set (Calendar.MILLISECOND, 0);
			cal.add (Calendar.MONTH,  -3);

			db.delete (TABLE_NAME, WHERE_OLD_ENTRIES, new String[] { String.valueOf (cal.getTimeInMillis ()) });
		}
	}
}
