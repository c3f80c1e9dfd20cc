/*
 * Keeps blood sugar readings (values before, after and during a meal, plus HbA1c) per person in an
 * SQLite table, with the schema and query fragments as constants next to the row object. All
 * database access uses the static db field, which must be set beforehand. save inserts when id is
 * 0 and updates otherwise. Lookups filter by person and by a start date a time frame back from an
 * end calendar, with no time-of-day window. The getValues methods format the numbers for display,
 * and deleteOldEntries removes rows dated before midnight three months ago.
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
import java.util.Locale;
import java.util.Map;

public class BloodSugar implements Serializable, Comparable<BloodSugar>
{
	private static final boolean D = false;
	private static final long serialVersionUID = 1L;
	private static final String TAG = BloodSugar.class.getSimpleName ();
	/**
	 * German locale with a day-first pattern. Used both for display in getDate and as the per-day
	 * map key.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("dd.MM.yyyy", Locale.GERMAN);
	
	/**
	 * Shared by all instances and static queries. Only deleteOldEntries checks it for null before
	 * use.
	 */
	public static SQLiteDatabase db;
	
	public static final String TABLE_NAME = "bloodsugars";

	public static final String ID		= "_id";
	public static final String DATE		= "date";
	public static final String BEFORE	= "before";
	public static final String AFTER 	= "after";
	public static final String DURING 	= "during";
	public static final String HBA1C 	= "hba1c";
	public static final String PERSON_ID		= "personId";
	
	public static final String[] ALL_COLUMNS = {
			ID, 
			DATE, 
			BEFORE, 
			AFTER, 
			DURING, 
			HBA1C, 
			PERSON_ID 
	};
	
	public static final String WHERE_ID		= TABLE_NAME	+ "." + ID		+ " = ?";
	public static final String WHERE_PERSON_ID		= TABLE_NAME	+ "." + PERSON_ID		+ " = ?";
	public static final String WHERE_OLD_ENTRIES = TABLE_NAME + "." + DATE + " < ?";
	
	public static final String ORDER_BY = TABLE_NAME + "." + DATE;
	public static final String ORDER_BY_DESC = ORDER_BY + " DESC";
			
	/**
	 * DATE holds epoch milliseconds. HBA1C is REAL, matching the float field, and the other
	 * readings are INTEGER.
	 */
	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " +TABLE_NAME+ " ("
		+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ DATE + " INTEGER, "
		+ BEFORE + " INTEGER, "
		+ AFTER + " INTEGER, "
		+ DURING + " INTEGER, "
		+ HBA1C + " REAL, "
		+ PERSON_ID + " INTEGER,"
		+ "FOREIGN KEY(" +PERSON_ID+ ") REFERENCES persons(_id)"
		+ ");";
	
	public static final String SQL_DELETE = "DELETE FROM " +TABLE_NAME;
	public static final String SQL_DROP   = "DROP TABLE IF EXISTS " +TABLE_NAME;

	public long id;
	public Date date;
	public int before;
	public int after;
	public int during;
	public float hba1c;
	public long personId;				// foreign key
	
	public static final String SQL_CREATE_INDEX_PERSON_ID = "CREATE INDEX IF NOT EXISTS IDX_BS_PERSON_ID ON " + 
			TABLE_NAME + " (" + PERSON_ID + ")";
	
	public BloodSugar ()
	{
	}
	
	/**
	 * Reads person.id, so person must be non-null. id stays 0, so save inserts.
	 */
	private BloodSugar (Date date, int before, int after, int during, float hba1c, Person person)
	{
		this.date = date;
		this.before = before;
		this.after = after;
		this.during = during;
		this.hba1c = hba1c;
		this.personId = person.id;
	}

	// map from cursor
	public BloodSugar (Cursor c)
	{
		// Columns are resolved by name, so the cursor must include all of ALL_COLUMNS, as every
		// query here does.
		id = c.getLong (c.getColumnIndex (ID));
		date = new Date (c.getLong (c.getColumnIndex (DATE)));
		before = c.getInt (c.getColumnIndex (BEFORE));
		after = c.getInt (c.getColumnIndex (AFTER));
		during = c.getInt (c.getColumnIndex (DURING));
		hba1c = c.getFloat (c.getColumnIndex (HBA1C));
		personId = c.getLong (c.getColumnIndex (PERSON_ID));
	}
	
	@Override
	public String toString ()
	{
		return "BloodSugar[id=" +id+ ", date=" +date+ ", before=" +before+ ", after=" +after+ ", during=" +during+ ", hba1c=" + hba1c +
				", personId=" +personId+ "]";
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
	
	public String[] getId ()
	{
		// Returns the same array as getWhereArgsId.
		return new String[] { idAsString () };
	}
	
	// #########################  DB  #############################
	// persist bloodsugar
	public static BloodSugar create (Date date, int before, int after, int during, float hba1c, Person person)
	{
		BloodSugar bloodsugar = new BloodSugar (date, before, after, during, hba1c, person);
		bloodsugar.save ();
		return bloodsugar;
	}
	
	public void save ()
	{
		ContentValues values = new ContentValues ();
		values.put (DATE, date.getTime ());
		values.put (BEFORE, before);
		values.put (AFTER, after);
		values.put (DURING, during);
		values.put (HBA1C, hba1c);
		values.put (PERSON_ID, personId);
		// id 0 marks an unsaved row. insert returns the new row id, or -1 on error, and that value
		// is kept in id.
		if (id == 0)
			id = db.insert (TABLE_NAME, null, values);
		else
			db.update (TABLE_NAME, values, WHERE_ID, getWhereArgsId ());
	}
	
	public void delete ()
	{
		db.delete (TABLE_NAME, WHERE_ID, getWhereArgsId ());
	}
	
	private static List<BloodSugar> findByPerson (Person person)
	{
		// No ordering is requested.
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, WHERE_PERSON_ID, person.getWhereArgsId (), null, null, null);
		List<BloodSugar> entries = new ArrayList<BloodSugar> (c.getCount ());
		while (c.moveToNext ())
			entries.add (new BloodSugar (c));
		
		c.close ();
		return entries;
	}
	
	public static BloodSugar findById (long id)
	{
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, WHERE_ID, new String[] { Long.toString (id) }, null, null, null);
		BloodSugar bloodsugar = null;
		// Only the first matching row is mapped. With no match the result is null.
		if (c.moveToNext ())
			bloodsugar = new BloodSugar (c);

		c.close ();
		return bloodsugar;
	}
	
	public static void deleteAll (Person person)
	{
		// Loads all rows of the person and deletes them one statement at a time.
		List<BloodSugar> entries = findByPerson (person);
		for (BloodSugar entry: entries)
			entry.delete ();
	}
	
	/**
	 * Shifts a copy of calEnd back 7 days (0), one month (1) or three months (2). Other values
	 * leave it unchanged. Example: calEnd 1 June 00:00 with timeFrame 2 gives 1 March 00:00.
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
	 * Tomorrow at 00:00, so every reading from today is after any derived start bound.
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
	
	public static List<BloodSugar> findAll (Person person)
	{
		// Three months back in ascending order, as used for the full list.
		Cursor c = findAllAsCursor (person, 2, ORDER_BY, getTomorrow ());
		List<BloodSugar> entries = new ArrayList<BloodSugar> (c.getCount ());
		while (c.moveToNext ())
			entries.add (new BloodSugar (c));
		c.close ();
		return entries;
	}
	
	public static Cursor findAllAsCursor (Person person, int timeFrame)
	{
		// Newest first. The caller owns the returned cursor and must close it.
		return findAllAsCursor (person, timeFrame, ORDER_BY_DESC, getTomorrow ());
	}
	
	public static int getEntriesAmount (Person person)
	{
		// Counts all rows of the person, regardless of date.
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, WHERE_PERSON_ID, person.getWhereArgsId (), null, null, null);
		int amount = c.getCount ();

		c.close ();
		return amount;
	}
	
	private static Cursor findAllAsCursor (Person person, int timeFrame, String orderBy, Calendar calEnd)
	{
		Calendar cal = getCalendarByTimeFrame (calEnd, timeFrame);		
		String[] selectionArgs = new String[]{ person.idAsString (), String.valueOf (cal.getTimeInMillis ())};
		// The date bound is inclusive and only a lower limit. calEnd affects nothing but that
		// bound.
		Cursor c = db.query (TABLE_NAME, ALL_COLUMNS, WHERE_PERSON_ID + " AND " + DATE + " >= ?", selectionArgs, null, null, orderBy);

		return c;
	}
	
	public static Map<String, BloodSugar> findAll (Person person, int timeFrame, Calendar calEnd)
	{
		Cursor c = findAllAsCursor (person, timeFrame, ORDER_BY, calEnd);
		// Ascending order means the last reading of a day overwrites earlier ones under the same
		// date key.
		Map<String, BloodSugar> map = new HashMap<String, BloodSugar> ();
		BloodSugar bs;
		while (c.moveToNext ())
		{
			bs = new BloodSugar (c);
			map.put (bs.getDateOnly (), bs);
		}
		c.close ();
		return map;
	}
		
	// #########################  OTHERS  #############################
	@Override
	public int hashCode()
	{
		// Uses only id, in line with equals. Unsaved instances with id 0 all collide and compare
		// as equal.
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
		BloodSugar other = (BloodSugar) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	@Override
	public int compareTo (BloodSugar another)
	{
		return date.compareTo (another.date);
	}

	/**
	 * Produces the same text as getDateOnly, with day-level precision and no time.
	 */
	public String getDate()
	{
		return DATE_FORMAT.format (date);
	}
	
	private String getDateOnly ()
	{
		return DATE_FORMAT.format (date);
	}
	
	public String getValues (int diabetesType)
	{
		StringBuilder valuesBuilder = new StringBuilder ();
		// Values of 0 or below show as "-". Example: before 110, after 0 and during 140 with type
		// 2 gives "110/-/140 mg/dl".
		valuesBuilder.append (before > 0 ? before : "-");		// before
		valuesBuilder.append ("/");
		valuesBuilder.append (after > 0 ? after : "-");			// after
		
		// The during value is appended only for Person.DIABETES_TYPE_2. Other types get two
		// values.
		if (diabetesType == Person.DIABETES_TYPE_2)
			valuesBuilder.append ("/").append (during > 0 ? during : "-");		// during (only type 2)
		
		valuesBuilder.append (" mg/dl");
		
		return valuesBuilder.toString ();
	}
	
	public String getValuesHbA1c (int diabetesType)
	{
		StringBuilder valuesBuilder = new StringBuilder ();
		// The German locale gives a decimal comma and two places: 6.5 becomes "6,50 %". A value of
		// 0 or below shows as "- %".
		valuesBuilder.append (hba1c > 0 ? String.format (Locale.GERMAN, "%.2f", hba1c) : "-");
		valuesBuilder.append (" %");
		
		return valuesBuilder.toString ();
	}
	
	public static void deleteOldEntries ()
	{
		if (db == null)
			Log.e (TAG, "db was null");
		else
		{
			// Midnight today minus three months. Rows with a strictly earlier date are deleted.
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
