/*
 * Records, for one day and one dose, whether that dose was taken in the morning, at noon, in the
 * evening and at night, as a row of the takings table. The static strings define the table and its
 * filters, and the getWhereArgs* methods supply their single arguments. The cursor constructor
 * resolves the stored dose id against a list of already loaded doses rather than querying the
 * database.
 */
package at.zallelia.plustime.model;

import android.database.Cursor;

import java.util.List;

public class Taking {

    private final static String TAG = Taking.class.getSimpleName();
    private static final boolean D = false;

    //TABLE
    public static String TABLE_NAME = "takings";

    //COLUMNS
    public static String ID = "_id";
    /**
     * These names are plain static fields, but SQL_CREATE, ALL_COLUMNS and the WHERE strings copy
     * their values during class initialisation, so reassigning one later only affects direct uses.
     */
    public static String DAY_ID = "day_id";
    public static String DOSE_ID = "dose_id";
    public static String TAKEN_MORNING = "taken_morning";
    public static String TAKEN_NOON = "taken_noon";
    public static String TAKEN_EVENING = "taken_evening";
    public static String TAKEN_NIGHT = "taken_night";

    /**
     * Each of the four flags is a NOT NULL integer, and the two foreign keys tie a row to the days
     * and doses tables.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DAY_ID + " INTEGER NOT NULL, " +
            DOSE_ID + " INTEGER NOT NULL, " +
            TAKEN_MORNING + " INTEGER NOT NULL, " +
            TAKEN_NOON + " INTEGER NOT NULL, " +
            TAKEN_EVENING + " INTEGER NOT NULL, " +
            TAKEN_NIGHT + " INTEGER NOT NULL, " +
            "FOREIGN KEY (" + DAY_ID + ") REFERENCES days (_id), " +
            "FOREIGN KEY (" + DOSE_ID + ") REFERENCES doses (" + Dose.ID + ")" +
            ");";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public static final String[] ALL_COLUMNS = {TABLE_NAME + "." + ID, TABLE_NAME + "." + DAY_ID,
            TABLE_NAME + "." + DOSE_ID, TABLE_NAME + "." + TAKEN_MORNING, TABLE_NAME + "." + TAKEN_NOON,
            TABLE_NAME + "." + TAKEN_EVENING, TABLE_NAME + "." + TAKEN_NIGHT};

    public static final String WHERE_ID = TABLE_NAME + "." + ID + " = ?";
    public static final String WHERE_DAY_ID = TABLE_NAME + "." + DAY_ID + " = ?";
    public static final String WHERE_DOSE_ID = TABLE_NAME + "." + DOSE_ID + " = ?";
    /**
     * Takes two arguments, day id first and dose id second.
     */
    public static final String WHERE_DAY_ID_DOSE_ID = TABLE_NAME + "." + DAY_ID + " = ? AND " + TABLE_NAME + "."
            + DOSE_ID + " = ?";

    //ENTITY
    public long id;
    public boolean takenMorning;
    public boolean takenNoon;
    public boolean takenEvening;
    public boolean takenNight;

    //OPTIONAL
    public Day day;
    /**
     * Stays null when the cursor constructor finds no matching dose in the given list.
     */
    public Dose dose;

    /**
     * All four taken flags start as false.
     */
    public Taking(long databaseId, Day day, Dose dose) {
        this.id = databaseId;
        this.day = day;
        this.dose = dose;
    }

    /**
     * Searches the list linearly and keeps the first dose with the stored id; with no match dose
     * stays null. Any non-zero flag value counts as taken.
     */
    public Taking(Cursor c, Day day, List<Dose> doses) {
        this.id = c.getLong(c.getColumnIndex(ID));
        this.day = day;
        long doseId = c.getLong(c.getColumnIndex(DOSE_ID));
        for (Dose d : doses) {
            if (d.id == doseId) {
                this.dose = d;
                break;
            }
        }
        this.takenMorning =  c.getInt(c.getColumnIndex(TAKEN_MORNING)) != 0 ? true : false;
        this.takenNoon =  c.getInt(c.getColumnIndex(TAKEN_NOON)) != 0 ? true : false;
        this.takenEvening =  c.getInt(c.getColumnIndex(TAKEN_EVENING)) != 0 ? true : false;
        this.takenNight =  c.getInt(c.getColumnIndex(TAKEN_NIGHT)) != 0 ? true : false;
    }

    @Override
    public String toString() {
        // Includes day and dose through their own toString methods, so the output can be long.
        return "Taking [id=" + id + ", takenMorning=" + takenMorning
                + ", takenNoon=" + takenNoon + ", takenEvening=" + takenEvening
                + ", takenNight=" + takenNight + ", day=" + day + ", dose="
                + dose + "]";
    }
    
    public String idAsString() {
        return String.valueOf(id);
    }
    
    /**
     * Dereferences day, so the taking must have been created with a non-null day.
     */
    public String dayIdAsString() {
        return String.valueOf(day.id);
    }

    public String[] getWhereArgsId() {
        return new String[] {idAsString()};
    }

    public String[] getWhereArgsDayId() {
        return new String[] {dayIdAsString()};
    }

}
