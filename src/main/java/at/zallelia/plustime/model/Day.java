/*
 * Day maps one row of the days SQLite table to an object holding its id, a normalized date, the
 * linked Person and its Taking list. Static strings supply the qualified columns, where clauses
 * and create, drop and delete SQL, and the instance helpers build the String arrays that fill
 * those where clauses.
 */
package at.zallelia.plustime.model;

import android.database.Cursor;

import at.zallelia.plustime.model.util.DaytimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Day {
	public static final String TABLE_NAME = "days";

	public static final String ID = "_id";
	public static final String DATE = "date";
	public static final String CLIENT_ID = "clientId";

    public static final String[] ALL_COLUMNS = new String[]{
            TABLE_NAME + "." + ID,
            TABLE_NAME + "." + DATE,
            TABLE_NAME + "." + CLIENT_ID
    };
	
	public static final String WHERE_ID = TABLE_NAME + "." + ID + " = ?";
	public static final String WHERE_CLIENT_ID = TABLE_NAME + "." + CLIENT_ID + " = ?";
	
	/**
	 * The date is stored as INTEGER milliseconds, which the Cursor constructor turns back into a
	 * Date.
	 */
	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
			ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			DATE + " INTEGER, " +
			CLIENT_ID + " INTEGER, " +
			"FOREIGN KEY (" + CLIENT_ID + ") REFERENCES persons (_id)" +
	");";
	
	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
	public static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME;
	
	public long id;
	public Date date = DaytimeUtil.getCurrentDateNormalized();
	public Person client;
    public List<Taking> takings = new ArrayList<Taking>();
	
	public Day() {}
	
	/**
	 * The client must not be null, because the constructor sets client.day to this Day so the
	 * Person links back.
	 */
	public Day(long id, Person client) {
		this.id = id;
        this.date = DaytimeUtil.getCurrentDateNormalized();
		this.client = client;
		this.client.day = this;
	}
	
	/**
	 * Columns are looked up by unqualified name, so the cursor must expose _id and date under
	 * those names.
	 */
	public Day(Cursor c, Person client) {
		this.id = c.getLong(c.getColumnIndex(ID));
		this.date = new Date(c.getLong(c.getColumnIndex(DATE)));
		this.client = client;
		this.client.day = this;
	}
	
	@Override
	public String toString() {
		return "Day [id=" + id + ", date=" + date + ", client=" + client
				+ "]";
	}
	
	public String idAsString() {
		return String.valueOf(id);
	}
	
	/**
	 * With no client this returns null, so getWhereArgsClientId then yields an array holding null.
	 */
	public String clientIdAsString() {
		return client != null ? String.valueOf(client.id) : null;
	}
	
	public String[] getWhereArgsId() {
		return new String[] { idAsString() };
	}
	
	public String[] getWhereArgsClientId() {
		return new String[] { clientIdAsString() };
	}
	
}
