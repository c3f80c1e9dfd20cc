/*
 * Models one dose plan that links a person and a drug. It holds four daytime amounts, four
 * reminder times with on/off flags, a recurrence setting, a taking time, notes and an import id,
 * all in public fields with defaults. The class also owns the SQL for the doses table, the
 * qualified column list and WHERE clauses used to query it, and rebuilds instances from a cursor
 * row read with that column list. loadById wraps a single queried row, and delete removes the
 * dose's takings, the dose row and its alarm. getAttributesForStatement flattens the fields into a
 * string map for the marshalling base class, and getUniqueReminderIdentifier builds a key string
 * from the recurrence settings.
 */
package at.zallelia.plustime.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import at.zallelia.plustime.AlarmDialogActivity;
import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.marshalling.AbstractMarshallingEntity;
import at.zallelia.plustime.model.marshalling.IMarshalling;
import at.zallelia.plustime.model.util.DaytimeUtil;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

/**
 * Basic model for a dose
 */
public class Dose extends AbstractMarshallingEntity implements Serializable, IMarshalling {

    private static final long serialVersionUID = 1L;
    private static final boolean D = false;
    /**
     * getSimpleName yields "Dose", so log entries are tagged "Dose" and EXTRA_ID below becomes
     * "Dose.ID".
     */
    private static final String TAG = Dose.class.getSimpleName();

    /**
     * Values stored in the recurrence field. When the value is RECURRENCE_PERIODICAL,
     * getUniqueReminderIdentifier uses the periodical times and start fields; any other value
     * takes its per-day branch.
     */
    public static final int RECURRENCE_PERIODICAL = 0;
    public static final int RECURRENCE_DAY_SELECTION = 1;

    public static final String TABLE_NAME = "doses";
    public static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME;
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    public static final String EXTRA_ID = TAG + ".ID";

    /**
     * Column names must stay declared above SQL_CREATE, ALL_COLUMNS and the WHERE strings, because
     * static fields initialize in text order and those strings are concatenated from these values
     * during class initialization. ID_DOSE is not a table column; it is only the alias given to
     * _id in ALL_COLUMNS.
     */
    public static String ID = "_id";
    public static String ID_DOSE = "ID_DOSE";
    public static String PERSON_ID = "person_id";
    public static String DRUG_ID = "drug_id";
    public static String AMOUNT_MORNING = "amount_morning";
    public static String AMOUNT_NOON = "amount_noon";
    public static String AMOUNT_EVENING = "amount_evening";
    public static String AMOUNT_NIGHT = "amount_night";
    public static String REMINDER_MORNING = "reminder_morning";
    public static String REMINDER_NOON = "reminder_noon";
    public static String REMINDER_EVENING = "reminder_evening";
    public static String REMINDER_NIGHT = "reminder_night";
    public static String REMINDER_MORNING_ENABLED = "reminder_morning_enabled";
    public static String REMINDER_NOON_ENABLED = "reminder_noon_enabled";
    public static String REMINDER_EVENING_ENABLED = "reminder_evening_enabled";
    public static String REMINDER_NIGHT_ENABLED = "reminder_night_enabled";
    public static String RECURRENCE = "recurrence";
    public static String RECURRENCE_PERIODICAL_TIMES = "recurrence_periodical_times";
    public static String RECURRENCE_PERIODICAL_START = "recurrence_periodical_start";
    public static String RECURRENCE_MONDAY_SELECTED = "recurrence_monday_selected";
    public static String RECURRENCE_TUESDAY_SELECTED = "recurrence_tuesday_selected";
    public static String RECURRENCE_WEDNESDAY_SELECTED = "recurrence_wednesday_selected";
    public static String RECURRENCE_THURSDAY_SELECTED = "recurrence_thursday_selected";
    public static String RECURRENCE_FRIDAY_SELECTED = "recurrence_friday_selected";
    public static String RECURRENCE_SATURDAY_SELECTED = "recurrence_saturday_selected";
    public static String RECURRENCE_SUNDAY_SELECTED = "recurrence_sunday_selected";
    public static String TAKINGTIME = "taking_time";
    public static String NOTES = "notes";
    public static String IMPORT_ID = "import_id";

    /**
     * Amount and reminder columns are TEXT, while flags, recurrence settings, taking time and
     * import id are INTEGER. Person and drug ids are NOT NULL, and three foreign-key clauses point
     * at the drug, persons and imports tables.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                                            + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                            + PERSON_ID + " INTEGER NOT NULL, "
                                            + DRUG_ID + " INTEGER NOT NULL, "
                                            + AMOUNT_MORNING + " TEXT, "
                                            + AMOUNT_NOON + " TEXT, "
                                            + AMOUNT_EVENING + " TEXT, "
                                            + AMOUNT_NIGHT + " TEXT, "
                                            + REMINDER_MORNING + " TEXT, "
                                            + REMINDER_NOON + " TEXT, "
                                            + REMINDER_EVENING + " TEXT, "
                                            + REMINDER_NIGHT + " TEXT, "
                                            + REMINDER_MORNING_ENABLED + " INTEGER, "
                                            + REMINDER_NOON_ENABLED + " INTEGER, "
                                            + REMINDER_EVENING_ENABLED + " INTEGER, "
                                            + REMINDER_NIGHT_ENABLED + " INTEGER, "
                                            + RECURRENCE + " INTEGER, "
                                            + RECURRENCE_PERIODICAL_TIMES + " INTEGER, "
                                            + RECURRENCE_PERIODICAL_START + " INTEGER, "
                                            + RECURRENCE_MONDAY_SELECTED + " INTEGER, "
                                            + RECURRENCE_TUESDAY_SELECTED + " INTEGER, "
                                            + RECURRENCE_WEDNESDAY_SELECTED + " INTEGER, "
                                            + RECURRENCE_THURSDAY_SELECTED + " INTEGER, "
                                            + RECURRENCE_FRIDAY_SELECTED + " INTEGER, "
                                            + RECURRENCE_SATURDAY_SELECTED + " INTEGER, "
                                            + RECURRENCE_SUNDAY_SELECTED + " INTEGER, "
                                            + TAKINGTIME + " INTEGER, "
                                            + NOTES + " TEXT, "
                                            + IMPORT_ID + " INTEGER, "
                                            + "FOREIGN KEY (" + DRUG_ID + ") REFERENCES drug (_id), "
                                            + "FOREIGN KEY (" + PERSON_ID + ") REFERENCES persons (_id), "
                                            + "FOREIGN KEY (" + IMPORT_ID + ") REFERENCES imports (_id)"
                                            + ");";

    /**
     * Uses the same column list as SQL_CREATE, but under the table name doses_TMP, with the four
     * reminder columns typed INTEGER instead of TEXT and no foreign-key clauses.
     */
    public static final String SQL_CREATE_WRONG_TIME = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "_TMP" + "("
                                                        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                        + PERSON_ID + " INTEGER NOT NULL, "
                                                        + DRUG_ID + " INTEGER NOT NULL, "
                                                        + AMOUNT_MORNING + " TEXT, "
                                                        + AMOUNT_NOON + " TEXT, "
                                                        + AMOUNT_EVENING + " TEXT, "
                                                        + AMOUNT_NIGHT + " TEXT, "
                                                        + REMINDER_MORNING + " INTEGER, "
                                                        + REMINDER_NOON + " INTEGER, "
                                                        + REMINDER_EVENING + " INTEGER, "
                                                        + REMINDER_NIGHT + " INTEGER, "
                                                        + REMINDER_MORNING_ENABLED + " INTEGER, "
                                                        + REMINDER_NOON_ENABLED + " INTEGER, "
                                                        + REMINDER_EVENING_ENABLED + " INTEGER, "
                                                        + REMINDER_NIGHT_ENABLED + " INTEGER, "
                                                        + RECURRENCE + " INTEGER, "
                                                        + RECURRENCE_PERIODICAL_TIMES + " INTEGER, "
                                                        + RECURRENCE_PERIODICAL_START + " INTEGER, "
                                                        + RECURRENCE_MONDAY_SELECTED + " INTEGER, "
                                                        + RECURRENCE_TUESDAY_SELECTED + " INTEGER, "
                                                        + RECURRENCE_WEDNESDAY_SELECTED + " INTEGER, "
                                                        + RECURRENCE_THURSDAY_SELECTED + " INTEGER, "
                                                        + RECURRENCE_FRIDAY_SELECTED + " INTEGER, "
                                                        + RECURRENCE_SATURDAY_SELECTED + " INTEGER, "
                                                        + RECURRENCE_SUNDAY_SELECTED + " INTEGER, "
                                                        + TAKINGTIME + " INTEGER, "
                                                        + NOTES + " TEXT, "
                                                        + IMPORT_ID + " INTEGER"
                                                        + ");";
    /**
     * Each column is prefixed with "doses." so the names stay unambiguous in a query that joins
     * other tables that also have _id. The _id column appears twice; the copy aliased ID_DOSE is
     * the one the cursor constructor reads, so a cursor built without that alias cannot be turned
     * into a Dose.
     */
    public static final String[] ALL_COLUMNS = new String[] {
            TABLE_NAME + "." + ID,
            TABLE_NAME + "." + ID + " AS " + ID_DOSE,
            TABLE_NAME + "." + PERSON_ID,
            TABLE_NAME + "." + DRUG_ID,
            TABLE_NAME + "." + AMOUNT_MORNING,
            TABLE_NAME + "." + AMOUNT_NOON,
            TABLE_NAME + "." + AMOUNT_EVENING,
            TABLE_NAME + "." + AMOUNT_NIGHT,
            TABLE_NAME + "." + REMINDER_MORNING,
            TABLE_NAME + "." + REMINDER_NOON,
            TABLE_NAME + "." + REMINDER_EVENING,
            TABLE_NAME + "." + REMINDER_NIGHT,
            TABLE_NAME + "." + REMINDER_MORNING_ENABLED,
            TABLE_NAME + "." + REMINDER_NOON_ENABLED,
            TABLE_NAME + "." + REMINDER_EVENING_ENABLED,
            TABLE_NAME + "." + REMINDER_NIGHT_ENABLED,
            TABLE_NAME + "." + RECURRENCE,
            TABLE_NAME + "." + RECURRENCE_PERIODICAL_TIMES,
            TABLE_NAME + "." + RECURRENCE_PERIODICAL_START,
            TABLE_NAME + "." + RECURRENCE_MONDAY_SELECTED,
            TABLE_NAME + "." + RECURRENCE_TUESDAY_SELECTED,
            TABLE_NAME + "." + RECURRENCE_WEDNESDAY_SELECTED,
            TABLE_NAME + "." + RECURRENCE_THURSDAY_SELECTED,
            TABLE_NAME + "." + RECURRENCE_FRIDAY_SELECTED,
            TABLE_NAME + "." + RECURRENCE_SATURDAY_SELECTED,
            TABLE_NAME + "." + RECURRENCE_SUNDAY_SELECTED,
            TABLE_NAME + "." + TAKINGTIME,
            TABLE_NAME + "." + NOTES,
            TABLE_NAME + "." + IMPORT_ID
    };
    /**
     * Each clause has one placeholder, bound with a one-element array such as getWhereArgsId or
     * getWhereArgsImportId.
     */
    public static final String WHERE_ID = TABLE_NAME + "." + ID + " = ?";
    public static final String WHERE_PERSON_ID = TABLE_NAME + "." + PERSON_ID + " = ?";
    public static final String WHERE_DRUG_ID = TABLE_NAME + "." + DRUG_ID + " = ?";
    public static final String WHERE_IMPORT_ID = TABLE_NAME + "." + IMPORT_ID + " = ?";
    /**
     * Stays 0 on an instance made with the two-argument constructor. It is loaded from the row by
     * the cursor constructor and set to -1 by a successful delete.
     */
    public long id;
    /**
     * getIdentifiers dereferences person and drug, so both must be non-null before attributes are
     * marshalled; delete tolerates either being null.
     */
    public Person person;
    public Drug drug;
    /**
     * Amounts are free text. The literal "0" is what hasDoseForDaytime treats as no dose for that
     * part of the day.
     */
    public String amountMorning = "0";
    public String amountNoon = "0";
    public String amountEvening = "0";
    public String amountNight = "0";
    /**
     * Reminder times are held as text like these defaults; getAttributesForStatement parses them
     * with ExtendedReminderConfigActivity.TIME_FORMAT when writing.
     */
    public String reminderMorning = "08:00";
    public String reminderNoon = "12:00";
    public String reminderEvening = "17:00";
    public String reminderNight = "21:00";
    public boolean reminderMorningEnabled = false;
    public boolean reminderNoonEnabled = false;
    public boolean reminderEveningEnabled = false;
    public boolean reminderNightEnabled = false;
    public int recurrence = RECURRENCE_PERIODICAL;
    public int recurrencePeriodicalTimes = 1;
    /**
     * Evaluated once per construction, so each new Dose starts on the normalized current date
     * unless the cursor constructor overwrites it.
     */
    public Date recurrencePeriodicalStart = DaytimeUtil.getCurrentDateNormalized();
    public boolean recurrenceMondaySelected = true;
    public boolean recurrenceTuesdaySelected = true;
    public boolean recurrenceWednesdaySelected = true;
    public boolean recurrenceThursdaySelected = true;
    public boolean recurrenceFridaySelected = true;
    public boolean recurrenceSaturdaySelected = true;
    public boolean recurrenceSundaySelected = true;
    /**
     * Persisted as takingTime.getOrder() and restored with TakingTime.fromOrder, so the order
     * values must remain stable for stored rows.
     */
    public TakingTime takingTime = TakingTime.NONE;
    public String notes = "";
    public long importId;

    /**
     * Creates an unsaved dose: every field other than person and drug keeps its declared default,
     * including id 0.
     */
    public Dose(Person person, Drug drug) {
        this.person = person;
        this.drug = drug;
    }

    /**
     * Reads the row the cursor is currently positioned on, which must contain the ID_DOSE alias
     * and every column named below. Integer flag columns become true for any nonzero value. The
     * person and drug are supplied by the caller rather than read from person_id and drug_id.
     */
    public Dose (Person person, Drug drug, Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(Dose.ID_DOSE));
        this.person = person;
        this.drug = drug;

        this.amountMorning = cursor.getString(cursor.getColumnIndex(Dose.AMOUNT_MORNING));
        this.amountNoon = cursor.getString(cursor.getColumnIndex(Dose.AMOUNT_NOON));
        this.amountEvening = cursor.getString(cursor.getColumnIndex(Dose.AMOUNT_EVENING));
        this.amountNight = cursor.getString(cursor.getColumnIndex(Dose.AMOUNT_NIGHT));

        this.reminderMorning = cursor.getString(cursor.getColumnIndex(Dose.REMINDER_MORNING));
        this.reminderNoon = cursor.getString(cursor.getColumnIndex(Dose.REMINDER_NOON));
        this.reminderEvening = cursor.getString(cursor.getColumnIndex(Dose.REMINDER_EVENING));
        this.reminderNight = cursor.getString(cursor.getColumnIndex(Dose.REMINDER_NIGHT));

        this.reminderMorningEnabled = cursor.getInt(cursor.getColumnIndex(Dose.REMINDER_MORNING_ENABLED)) != 0;
        this.reminderNoonEnabled = cursor.getInt(cursor.getColumnIndex(Dose.REMINDER_NOON_ENABLED)) != 0;
        this.reminderEveningEnabled = cursor.getInt(cursor.getColumnIndex(Dose.REMINDER_EVENING_ENABLED)) != 0;
        this.reminderNightEnabled = cursor.getInt(cursor.getColumnIndex(Dose.REMINDER_NIGHT_ENABLED)) != 0;

        this.recurrence = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE));
        this.recurrencePeriodicalTimes = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_PERIODICAL_TIMES));
        long recurrencePeriodicalStartLong = cursor.getLong(cursor.getColumnIndex(Dose.RECURRENCE_PERIODICAL_START));
        // A stored start of 0 is replaced by the current time before normalizing, so a row without
        // a start date reports today; any other value is treated as epoch milliseconds.
        this.recurrencePeriodicalStart = DaytimeUtil.getDateNormalized(new Date((recurrencePeriodicalStartLong != 0) ? recurrencePeriodicalStartLong : new Date().getTime()));
        this.recurrenceMondaySelected = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_MONDAY_SELECTED)) != 0;
        this.recurrenceTuesdaySelected = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_TUESDAY_SELECTED)) != 0;
        this.recurrenceWednesdaySelected = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_WEDNESDAY_SELECTED)) != 0;
        this.recurrenceThursdaySelected = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_THURSDAY_SELECTED)) != 0;
        this.recurrenceFridaySelected = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_FRIDAY_SELECTED)) != 0;
        this.recurrenceSaturdaySelected = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_SATURDAY_SELECTED)) != 0;
        this.recurrenceSundaySelected = cursor.getInt(cursor.getColumnIndex(Dose.RECURRENCE_SUNDAY_SELECTED)) != 0;

        this.takingTime = TakingTime.fromOrder(cursor.getInt(cursor.getColumnIndex(Dose.TAKINGTIME)));
        this.notes = cursor.getString(cursor.getColumnIndex(Dose.NOTES));

        this.importId = cursor.getLong(cursor.getColumnIndex(Dose.IMPORT_ID));
    }

    /**
     * Formats the id for binding to a WHERE placeholder; delete uses the resulting array for both
     * the takings and the dose rows.
     */
    public String idAsString() {
        return String.valueOf(id);
    }
    public String[] getWhereArgsId() {
        return new String[] { idAsString() };
    }

    /**
     * Same formatting for importId, bound to WHERE_IMPORT_ID.
     */
    public String importIdAsString() {
        return String.valueOf(importId);
    }
    public String[] getWhereArgsImportId() {
        return new String[] { importIdAsString() };
    }

    /**
     * Compares the amount with the exact string "0", so values such as "0.0" or "" still count as
     * a dose. The amount for the requested daytime must be non-null, and an unmatched daytime
     * yields false.
     */
    public boolean hasDoseForDaytime (DaytimeUtil.Daytime daytime) {
        boolean hasDose = false;

        switch (daytime) {
            case MORNING:
                hasDose = !amountMorning.equals("0");
                break;
            case NOON:
                hasDose = !amountNoon.equals("0");
                break;
            case EVENING:
                hasDose = !amountEvening.equals("0");
                break;
            case NIGHT:
                hasDose = !amountNight.equals("0");
                break;
        }

        return hasDose;
    }

    /**
     * Returns the raw amount text for the daytime, or "0" if the switch matches none of the four
     * cases.
     */
    public String getAmountForDaytime (DaytimeUtil.Daytime daytime) {
        String amount = "0";

        switch (daytime) {
            case MORNING:
                amount = this.amountMorning;
                break;
            case NOON:
                amount = this.amountNoon;
                break;
            case EVENING:
                amount = this.amountEvening;
                break;
            case NIGHT:
                amount = this.amountNight;
                break;
        }

        return amount;
    }

    /**
     * Returns the stored reminder text for the daytime, or null if the switch matches none of the
     * four cases.
     */
    public String getReminderForDaytime (DaytimeUtil.Daytime daytime) {
        String reminder = null;

        switch (daytime) {
            case MORNING:
                reminder = this.reminderMorning;
                break;
            case NOON:
                reminder = this.reminderNoon;
                break;
            case EVENING:
                reminder = this.reminderEvening;
                break;
            case NIGHT:
                reminder = this.reminderNight;
                break;
        }

        return reminder;
    }

    @Override
    public String toString() {
        // Identifies the dose by id only; toStringVerbose adds the four amounts.
        return "Dose [id=" + id + "]";
    }

    public String toStringVerbose() {
        return "Dose [id=" + id + ", amountMorning=" + amountMorning + ", amountNoon=" + amountNoon + ", amountEvening="
            + amountEvening + ", amountNight=" + amountNight + "]";
    }

    /**
     * Load Dose by ID
     *
     * @param id id
     * @param person person
     * @param drug drug
     * @param db SQLiteDatabase
     * @param activity Activity
     * @return Dose, or null if none was found
     */
    public static Dose loadById (long id, Person person, Drug drug, SQLiteDatabase db, Activity activity) {
        // The id is bound through PlustimeDatabase.toStringArray. startManagingCursor hands the
        // cursor's lifecycle to the activity, which is why the method does not close it. Only the
        // first matching row is used, and null is returned when there is none.
        Cursor cursor = db.query(TABLE_NAME, ALL_COLUMNS, WHERE_ID, PlustimeDatabase.toStringArray(id), null, null, null);
        activity.startManagingCursor(cursor);
        Dose dose = null;

        if (cursor.moveToNext()) {
            dose = new Dose(person, drug, cursor);
        }

        return dose;
    }

    /**
     * Delete Dose
     *
     * @param context Context
     * @param toast Show Toast
     */
    public void delete (Context context, boolean toast) {
        // Uses the shared database from the PlustimeDatabase instance for this context.
        SQLiteDatabase db = PlustimeDatabase.getInstance(context).getDatabase();

        try {
            // Delete all takings for this dose, then the dose itself
            db.delete(Taking.TABLE_NAME, Taking.WHERE_DOSE_ID, this.getWhereArgsId());
            db.delete(TABLE_NAME, WHERE_ID, this.getWhereArgsId());
            if (toast) {
                Toast.makeText(context, R.string.delete_dose_successfully, Toast.LENGTH_SHORT).show();
            }
            // Alarm removal is skipped when person or drug is missing, but the rows have already
            // been deleted at that point.
            if (person != null && drug != null) {
                AlarmDialogActivity.removeAlarm(context, person, drug, this);
            }

            // Reached only when nothing above threw, so a failed delete leaves id unchanged, and
            // callers can check for -1.
            this.id = -1;
        }
        catch (Exception ex) {
            // Any exception is logged and, if requested, reported with a long toast; it is not
            // rethrown, so the caller sees the failure only through the unchanged id.
            Log.e(TAG, ex.getMessage(), ex);
            if (toast) {
                Toast.makeText(context, R.string.delete_dose_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected Map <String, String> getAttributesForStatement (Map <String, String> map) {
        // Puts the person and drug identifiers into the map first, which requires both to be
        // non-null.
        getIdentifiers(map);
        map.put(AMOUNT_MORNING, amountMorning);
        map.put(AMOUNT_NOON, amountNoon);
        map.put(AMOUNT_EVENING, amountEvening);
        map.put(AMOUNT_NIGHT, amountNight);

        // All four times are parsed before any is put. If a single string fails to parse, none of
        // the four reminder keys are written, while every other key below still is.
        try {
            String reminderMorningLong = String.valueOf(ExtendedReminderConfigActivity.TIME_FORMAT.parse(this.reminderMorning).getTime());
            String reminderNoonLong = String.valueOf(ExtendedReminderConfigActivity.TIME_FORMAT.parse(this.reminderNoon).getTime());
            String reminderEveningLong = String.valueOf(ExtendedReminderConfigActivity.TIME_FORMAT.parse(this.reminderEvening).getTime());
            String reminderNightLong = String.valueOf(ExtendedReminderConfigActivity.TIME_FORMAT.parse(this.reminderNight).getTime());
            map.put(REMINDER_MORNING, reminderMorningLong);
            map.put(REMINDER_NOON, reminderNoonLong);
            map.put(REMINDER_EVENING, reminderEveningLong);
            map.put(REMINDER_NIGHT, reminderNightLong);
        }
        catch (ParseException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        // Booleans are written as String.valueOf, that is "true" or "false", whereas the cursor
        // constructor reads these columns as integers.
        map.put(REMINDER_MORNING_ENABLED, String.valueOf(reminderMorningEnabled));
        map.put(REMINDER_NOON_ENABLED, String.valueOf(reminderNoonEnabled));
        map.put(REMINDER_EVENING_ENABLED, String.valueOf(reminderEveningEnabled));
        map.put(REMINDER_NIGHT_ENABLED, String.valueOf(reminderNightEnabled));

        map.put(RECURRENCE, String.valueOf(recurrence));
        map.put(RECURRENCE_PERIODICAL_TIMES, String.valueOf(recurrencePeriodicalTimes));
        // The start date goes out as epoch milliseconds, the same long the cursor constructor
        // reads back.
        map.put(RECURRENCE_PERIODICAL_START, String.valueOf(recurrencePeriodicalStart.getTime()));
        map.put(RECURRENCE_MONDAY_SELECTED, String.valueOf(recurrenceMondaySelected));
        map.put(RECURRENCE_TUESDAY_SELECTED, String.valueOf(recurrenceTuesdaySelected));
        map.put(RECURRENCE_WEDNESDAY_SELECTED, String.valueOf(recurrenceWednesdaySelected));
        map.put(RECURRENCE_THURSDAY_SELECTED, String.valueOf(recurrenceThursdaySelected));
        map.put(RECURRENCE_FRIDAY_SELECTED, String.valueOf(recurrenceFridaySelected));
        map.put(RECURRENCE_SATURDAY_SELECTED, String.valueOf(recurrenceSaturdaySelected));
        map.put(RECURRENCE_SUNDAY_SELECTED, String.valueOf(recurrenceSundaySelected));

        map.put(TAKINGTIME, String.valueOf(takingTime.getOrder()));
        map.put(NOTES, notes);

        return map;
    }

    @Override
    protected Map <String, String> getIdentifiers (Map <String, String> map) {
        // Delegates to the person's and the drug's getIdentifiers, so both fill the same map that
        // is returned.
        person.getIdentifiers(map);
        drug.getIdentifiers(map);

        return map;
    }

    /**
     * Builds "rec_" plus the recurrence value, then either the periodical times and start millis
     * or forDay. For example, recurrence 0, times 2 and start 1000 give "rec_0_2_1000", ignoring
     * forDay; recurrence 1 with forDay 3 gives "rec_1_3".
     */
    public String getUniqueReminderIdentifier (int forDay) {
        StringBuilder uniqueReminderId = new StringBuilder();

        uniqueReminderId.append("rec_");
        uniqueReminderId.append(recurrence);
        uniqueReminderId.append("_");
        if (this.recurrence == RECURRENCE_PERIODICAL) {
            uniqueReminderId.append(this.recurrencePeriodicalTimes);
            uniqueReminderId.append("_");
            uniqueReminderId.append(this.recurrencePeriodicalStart.getTime());
        }
        else {
            uniqueReminderId.append(forDay);
        }

        return uniqueReminderId.toString();
    }

}
