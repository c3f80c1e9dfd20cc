/*
 * Opens and versions the app's SQLite database through SQLiteOpenHelper and shares one writable
 * connection. getInstance creates a single static helper on first use, then on every call fetches
 * the writable database, which makes the framework run onCreate for a new file or onUpgrade for an
 * older version number. The fetched connection is stored statically and also pushed into the
 * static db fields of Person, BloodPressure and BloodSugar. onUpgrade chains the migration steps
 * in ascending order, so a database at any older version is brought forward step by step; the
 * drug, dose and taking schemas come from the model classes.
 */
package at.zallelia.plustime.model.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.Taking;
import at.zallelia.plustime.model.entities.BloodPressure;
import at.zallelia.plustime.model.entities.BloodSugar;

import java.util.Date;

public class PlustimeDatabase extends SQLiteOpenHelper {
	/** Tag for debug purposes */
	private static final String TAG = PlustimeDatabase.class.getSimpleName();
	private static final boolean D = false;

	public static final String DATABASE_NAME = "plustime.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and the new number,
	 * so each increment needs a matching step added to onUpgrade.
	 */
	public static final int DATABSE_VERSION = 11;
	/**
	 * Both fields are static, so every getInstance caller shares the same helper and connection.
	 */
	private static PlustimeDatabase instance = null;
	private static SQLiteDatabase sqliteDb = null;

	/**
	 * The helper is built only once, but the writable database is fetched and handed to the
	 * entities on every call.
	 */
	private static void initialize(Context context) {
		if (instance == null) {
			instance = new PlustimeDatabase(context);
		}
		// The first call opens the file and triggers onCreate or onUpgrade before returning.
		sqliteDb = instance.getWritableDatabase();
		setDatabaseForEntities(sqliteDb);
	}

	public static final PlustimeDatabase getInstance(Context context) {
		initialize(context);
		return instance;
	}

	/**
	 * Returns the connection stored by the latest initialize call.
	 */
	public SQLiteDatabase getDatabase() {
		return sqliteDb;
	}

	/**
	 * Clearing instance makes the next getInstance build a new helper; sqliteDb and the entities'
	 * db fields keep the old reference until that next initialize replaces them.
	 */
	@Override
	public void close() {
		if (instance != null) {
			super.close();
		}
		instance = null;
	}

	/**
	 * Private so that instances only come from getInstance.
	 */
	private PlustimeDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABSE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Created at its full current shape, including the columns later migrations add, so a
		// fresh install needs no upgrade steps.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS persons(_id INTEGER PRIMARY KEY AUTOINCREMENT, firstname TEXT, lastname TEXT, street TEXT, zip TEXT, city TEXT, phone TEXT, notes TEXT, type INTEGER, docId INTEGER, callPersonId INTEGER, import_id INTEGER, mail TEXT, weight INTEGER DEFAULT 0, age INTEGER DEFAULT 0, height INTEGER DEFAULT 0, sex TEXT, diabetesType INTEGER DEFAULT 0, FOREIGN KEY (import_id) REFERENCES imports (_id));");
		db.execSQL(Drug.SQL_CREATE);
		db.execSQL(Dose.SQL_CREATE);
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS days(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, clientId INTEGER, FOREIGN KEY (clientId) REFERENCES persons (_id));");
		db.execSQL(Taking.SQL_CREATE);
		db.execSQL("CREATE TABLE IF NOT EXISTS imports(_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, date INTEGER);");
		db.execSQL("CREATE TABLE IF NOT EXISTS bloodpressures (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, systolic INTEGER, diastolic INTEGER, puls INTEGER, description TEXT, personId INTEGER,FOREIGN KEY(personId) REFERENCES persons(_id));");
		db.execSQL("CREATE INDEX IF NOT EXISTS IDX_BP_PERSON_ID ON bloodpressures (personId)");
		db.execSQL("CREATE TABLE IF NOT EXISTS bloodsugars (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, before INTEGER, after INTEGER, during INTEGER, hba1c REAL, personId INTEGER,FOREIGN KEY(personId) REFERENCES persons(_id));");
		db.execSQL("CREATE INDEX IF NOT EXISTS IDX_BS_PERSON_ID ON bloodsugars (personId)");

		// onCreate runs inside getWritableDatabase, so the entities get the connection here before
		// initialize sets it again.
		setDatabaseForEntities(db);
	}

	/**
	 * Sets the database for entity model beans to this database
	 *
	 * @param db
	 *            the database the entities should use
	 */
	private static void setDatabaseForEntities(final SQLiteDatabase db) {
		Person.db = db;
		BloodPressure.db = db;
		BloodSugar.db = db;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade or an equal version does nothing; for oldVersion 8 the steps 8To9, 9To10 and
		// 10To11 run in that order.
		if (oldVersion < newVersion) {
			if (oldVersion < 2) {
				migrateFromVersion1To2(db);
			}
			if (oldVersion < 3) {
				migrateFromVersion2To3(db);
			}
			if (oldVersion < 4) {
				migrateFromVersion3To4(db);
			}
			if (oldVersion < 5) {
				migrateFromVersion4To5(db);
			}
			if (oldVersion < 6) {
				migrateFromVersion5To6(db);
			}
			if (oldVersion < 7) {
				migrateFromVersion6To7(db);
			}
			if (oldVersion < 8) {
				migrateFromVersion7To8(db);
			}
			if (oldVersion < 9) {
				migrateFromVersion8To9(db);
			}
			if (oldVersion < 10) {
				migrateFromVersion9To10(db);
			}
			if (oldVersion < 11) {
				migrateFromVersion10To11(db);
			}
		}
	}

	private void migrateFromVersion1To2(SQLiteDatabase db) {
		String stmt = "ALTER TABLE persons" + " ADD COLUMN RETRIEVED INTEGER DEFAULT 0";
		db.execSQL(stmt);
	}

	private void migrateFromVersion2To3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE doses ADD COLUMN amylum TEXT");
		db.execSQL("ALTER TABLE doses ADD COLUMN unit INTEGER DEFAULT 0");
	}

	/**
	 * Changes to version 4: moves amylum and unit from the doses to the drugs and rebuilds the doses-table.
	 */
	private void migrateFromVersion3To4(final SQLiteDatabase db) {
		// Add the columns from doses to drugs
		db.execSQL("ALTER TABLE drug ADD COLUMN " + Drug.AMYLUM + " TEXT");
		// The two new drug columns are filled below from the values that were stored per dose.
		db.execSQL("ALTER TABLE drug ADD COLUMN " + Drug.UNIT + " INTEGER DEFAULT 0");

		// Now fill them with the correct content
		final Cursor c = db.query("doses", new String[] { Dose.DRUG_ID, "amylum", "unit" }, null, null, null, null, null);
		// Each dose row updates the drug it references, so when several doses share one drug the
		// last row read decides that drug's values.
		while (c.moveToNext()) {
			final ContentValues values = new ContentValues();
			values.put(Drug.AMYLUM, c.getString(c.getColumnIndex("amylum")));
			values.put(Drug.UNIT, c.getInt(c.getColumnIndex("unit")));
			db.update("drug", values, "drug._id = ?", PlustimeDatabase.toStringArray(c.getLong(c.getColumnIndex(Dose.DRUG_ID))));
		}
		c.close();

		// Redefine the doses-table
		db.beginTransaction();
		try {
			// The temp table gets the new dose schema, without the amylum and unit columns added
			// by step 2To3.
			db.execSQL(Dose.SQL_CREATE.replaceAll("doses", "doses_TMP"));
			String columnsString = "";
			// The column list skips the aliased id entry of ALL_COLUMNS, because an "AS" alias is
			// for queries and does not map to a plain column in the copy.
			for (int i = 0; i < Dose.ALL_COLUMNS.length; i++) {
				final String column = Dose.ALL_COLUMNS[i];
				if (!column.equals("doses." + Dose.ID + " AS " + Dose.ID_DOSE)) {
					columnsString += column;
					if (i < Dose.ALL_COLUMNS.length - 1) {
						columnsString += ", ";
					}
				}
			}
			// Copy, drop and rename run in one transaction; if any statement throws,
			// endTransaction rolls back and the old doses table stays.
			db.execSQL("INSERT INTO doses_TMP SELECT " + columnsString + " FROM doses");
			db.execSQL("DROP TABLE doses");
			db.execSQL("ALTER TABLE doses_TMP RENAME TO doses");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The order matters: 2 moves to 4 first, then 1 to 2, then 0 to 1, so each row shifts once; in
	 * reverse order a 0 would become 1, then 2, then 4.
	 */
	private void migrateFromVersion4To5(final SQLiteDatabase db) {
		// Change the Person Types
		db.execSQL("UPDATE persons SET TYPE = 4 WHERE TYPE = 2");
		db.execSQL("UPDATE persons SET TYPE = 2 WHERE TYPE = 1");
		db.execSQL("UPDATE persons SET TYPE = 1 WHERE TYPE = 0");
	}

	private void migrateFromVersion5To6(final SQLiteDatabase db) {
		// IF NOT EXISTS lets this run safely even if the imports table is already there.
		db.execSQL("CREATE TABLE IF NOT EXISTS imports(_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, date INTEGER);");
		db.execSQL("ALTER TABLE doses ADD COLUMN " + Dose.IMPORT_ID + " INTEGER DEFAULT NULL");
		db.execSQL("ALTER TABLE persons ADD COLUMN import_id INTEGER DEFAULT NULL");
	}

	/**
	 * Converts the four reminder columns from millisecond timestamps to formatted time strings:
	 * rows are copied to doses_TMP, doses is recreated, rows are copied back with blank reminders,
	 * and each reminder is then rewritten from the saved timestamp; the insert below relies on
	 * SQL_CREATE_WRONG_TIME creating doses_TMP.
	 */
	private void migrateFromVersion6To7(final SQLiteDatabase db) {
		db.execSQL(Dose.SQL_CREATE_WRONG_TIME);
		String columnsString = "";
		int i;
		for (i = 0; i < Dose.ALL_COLUMNS.length; i++) {
			final String column = Dose.ALL_COLUMNS[i];
			if (!column.equals("doses." + Dose.ID + " AS " + Dose.ID_DOSE)) {
				columnsString += column;
				if (i < Dose.ALL_COLUMNS.length - 1) {
					columnsString += ", ";
				}
			}
		}
		db.execSQL("INSERT INTO doses_TMP SELECT " + columnsString + " FROM doses");

		db.execSQL("DROP TABLE doses");
		db.execSQL(Dose.SQL_CREATE);

		// Copy back everything except the reminder times, which are converted below
		columnsString = "";
		for (i = 0; i < Dose.ALL_COLUMNS.length; i++) {
			final String column = Dose.ALL_COLUMNS[i];
			if (!column.equals("doses." + Dose.ID + " AS " + Dose.ID_DOSE)) {

				if (column.equals("doses." + Dose.REMINDER_MORNING) || column.equals("doses." + Dose.REMINDER_NOON) || column.equals("doses." + Dose.REMINDER_EVENING) || column.equals("doses." + Dose.REMINDER_NIGHT)) {
					// An empty string stands in for each reminder until the per-row update below
					// writes the converted value.
					columnsString += "''";
				} else {
					// The "doses" qualifier is rewritten so the column is read from the temp
					// table.
					columnsString += column.replaceAll("doses", "doses_TMP");
				}

				if (i < Dose.ALL_COLUMNS.length - 1) {
					columnsString += ", ";
				}
			}
		}

		db.execSQL("INSERT INTO doses SELECT " + columnsString + " FROM doses_TMP");

		// Rows are matched by id, so the copy-back above must keep each dose's original id.
		final Cursor c = db.query("doses_TMP", new String[] { Dose.ID, Dose.REMINDER_MORNING, Dose.REMINDER_NOON, Dose.REMINDER_EVENING, Dose.REMINDER_NIGHT }, null, null, null, null, null);
		while (c.moveToNext()) {
			final long id = c.getLong(c.getColumnIndex(Dose.ID));
			final long morningTimestamp = c.getLong(c.getColumnIndex(Dose.REMINDER_MORNING));
			final long noonTimestamp = c.getLong(c.getColumnIndex(Dose.REMINDER_NOON));
			final long eveningTimestamp = c.getLong(c.getColumnIndex(Dose.REMINDER_EVENING));
			final long nightTimestamp = c.getLong(c.getColumnIndex(Dose.REMINDER_NIGHT));
			// Each stored timestamp becomes a Date and is formatted with TIME_FORMAT, and the
			// result is written as a quoted string literal.
			db.execSQL("UPDATE doses SET " + Dose.REMINDER_MORNING + " = '" + ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(morningTimestamp)) + "' WHERE " + Dose.ID + " = " + id);
			db.execSQL("UPDATE doses SET " + Dose.REMINDER_NOON + " = '" + ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(noonTimestamp)) + "' WHERE " + Dose.ID + " = " + id);
			db.execSQL("UPDATE doses SET " + Dose.REMINDER_EVENING + " = '" + ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(eveningTimestamp)) + "' WHERE " + Dose.ID + " = " + id);
			db.execSQL("UPDATE doses SET " + Dose.REMINDER_NIGHT + " = '" + ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(nightTimestamp)) + "' WHERE " + Dose.ID + " = " + id);
		}
		c.close();

		// The temp table is dropped only after every row has been converted.
		db.execSQL("DROP TABLE doses_TMP");

	}

	/**
	 * Brings older databases to the person columns and bloodpressures table that onCreate now
	 * creates directly.
	 */
	private void migrateFromVersion7To8(final SQLiteDatabase db) {
		db.execSQL("ALTER TABLE persons ADD COLUMN mail TEXT");
		db.execSQL("ALTER TABLE persons ADD COLUMN weight INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE persons ADD COLUMN age INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE persons ADD COLUMN height INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE persons ADD COLUMN sex TEXT");

		db.execSQL("CREATE TABLE IF NOT EXISTS bloodpressures (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, systolic INTEGER, diastolic INTEGER, puls INTEGER, description TEXT, personId INTEGER,FOREIGN KEY(personId) REFERENCES persons(_id));");
		db.execSQL("CREATE INDEX IF NOT EXISTS IDX_BP_PERSON_ID ON bloodpressures (personId)");
	}

	/**
	 * An SQLException here is swallowed, so the upgrade continues and the column simply stays if
	 * the drop fails.
	 */
	private void migrateFromVersion8To9(final SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE persons DROP COLUMN bloodpressure");
		} catch (final SQLException ex) {
			// errors are ignored
		}
	}

	/**
	 * If the column cannot be added, for example because it already exists, the error is swallowed
	 * so the later steps still run.
	 */
	private void migrateFromVersion9To10(final SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE persons ADD COLUMN diabetesType INTEGER DEFAULT 0");
		} catch (final SQLException ex) {
			// errors are ignored
		}
	}

	/**
	 * IF NOT EXISTS plus the catch keep this step from aborting the upgrade when the table or
	 * index is already present.
	 */
	private void migrateFromVersion10To11(final SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS bloodsugars (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, before INTEGER, after INTEGER, during INTEGER, hba1c REAL, personId INTEGER,FOREIGN KEY(personId) REFERENCES persons(_id));");
			db.execSQL("CREATE INDEX IF NOT EXISTS IDX_BS_PERSON_ID ON bloodsugars (personId)");
		} catch (final SQLException ex) {
			// errors are ignored
		}
	}

	/**
	 * Wraps one id as selection arguments, e.g. 42 becomes {"42"}, as used for the "drug._id = ?"
	 * update above.
	 */
	public static String[] toStringArray(final long longValue) {
		return new String[] { String.valueOf(longValue) };
	}

}
