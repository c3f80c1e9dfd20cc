/*
 * Models a person as one row of the persons table and as an in-memory graph of doses, drugs, a day
 * and its takings. The static SQL strings and column arrays define the table and its queries. A
 * Person is built from a full cursor row, from the common-column subset via createPerson, or from
 * a CSV-style map. loadPerson and save go through the shared static db handle, so it must be
 * assigned before either is called, while delete fetches its database from the given context and
 * works inside one transaction.
 */
package at.zallelia.plustime.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import at.zallelia.plustime.AlarmDialogActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.marshalling.AbstractMarshallingEntity;
import at.zallelia.plustime.model.marshalling.IMarshalling;
import at.zallelia.plustime.model.util.DaytimeUtil;
import at.zallelia.plustime.model.util.GermanComparator;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Ordering uses last name, then first name. Equality and hashing look only at the two names, so
 * two rows with the same names but different ids count as equal.
 */
public class Person extends AbstractMarshallingEntity implements Serializable, Comparable<Person>, IMarshalling {

    private static final long serialVersionUID = 1L;
    private final static String TAG = Person.class.getSimpleName();
    private static final boolean D = false;

    /**
     * Intent-extra keys derived from the class name, so they cannot clash with another class's
     * extras.
     */
    public static final String EXTRA_ID = TAG + ".ID";
    public static final String EXTRA_PERSON = Person.class.getCanonicalName();

    /**
     * Shared handle used by save and loadPerson; it is static, so every Person reads and writes
     * through whatever database was assigned last.
     */
    public static SQLiteDatabase db;

    /**
     * Row id: 0 for a person not read from the database, and -1 after a successful delete (see
     * isDeleted).
     */
    public long id;
    public long importId;
    /**
     * These defaults only hold for new objects; the cursor and map constructors may overwrite them
     * with null, and checkNames repairs only the two names.
     */
    public String firstname = "";
    public String lastname = "";
    public String street = "";
    public String zip = "";
    public String city = "";
    public String phone = "";
    public String notes = "";
    /**
     * Unlike the other text fields this starts as null.
     */
    public String mail;
    public int weight;
    public int age;
    public int height;
    /**
     * getSex and isFemale treat any value other than "female", null included, as male.
     */
    public String sex = FEMALE;
    /**
     * Used directly as an index into the diabetes_type string array, so it must stay within that
     * array's bounds; the DIABETES_* constants give 0 to 2.
     */
    public int diabetesType;
    /** Client: 1; Doc: 1 << 1; CallPerson: 1 << 2 = 4; Client+Doc = 1|2 = 3 */
    private byte type = TYPE_UNDEFINED; //ONLY ACCESSIBLE WITH METHODS!
    public List<Dose> doses = new ArrayList<Dose>();
    public Day day;
    public Person doc;
    public Person callPerson;

    /** Person type flags, combinable as a bitmask. */
    public static final byte TYPE_UNDEFINED = 0;
    /**
     * Each flag is a distinct bit, so isClient, isDoc and isCallPerson test them independently
     * with a bitwise AND.
     */
    public static final byte TYPE_CLIENT = 1 << 0;
    public static final byte TYPE_DOC = 1 << 1;
    public static final byte TYPE_CALL_PERSON = 1 << 2;

    public static final byte DIABETES_UNDEFINED = 0;
    public static final byte DIABETES_TYPE_1 = 1;
    public static final byte DIABETES_TYPE_2 = 2;
    
    public static final String TABLE_NAME = "persons";
    public static final String ID = "_id";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String STREET = "street";
    public static final String ZIP = "zip";
    public static final String CITY = "city";
    public static final String PHONE = "phone";
    public static final String NOTES = "notes";
    public static final String TYPE = "type";
    public static final String DOC_ID = "docId";
    public static final String CALL_PERSON_ID = "callPersonId";
    public static final String IMPORT_ID = "import_id";
    public static final String MAIL = "mail";
    public static final String WEIGHT = "weight";
    public static final String AGE = "age";
    public static final String HEIGHT = "height";
    public static final String SEX = "sex";
    public static final String FEMALE = "female";
    public static final String MALE = "male";
    public static final String DIABETES_TYPE = "diabetesType";
    /**
     * Alias of the computed name column produced by DISPLAY_NAME_COLUMN and
     * REVERSE_DISPLAY_NAME_COLUMN.
     */
    public static final String DISPLAY_NAME = "displayName";
    
    /**
     * Qualified with the table name so the names stay unambiguous when the same query also touches
     * joined tables.
     */
    public static final String[] ALL_COLUMNS = {TABLE_NAME + "." + ID, TABLE_NAME + "." + FIRSTNAME,
            TABLE_NAME + "." + LASTNAME, TABLE_NAME + "." + STREET, TABLE_NAME + "." + ZIP, TABLE_NAME + "." + CITY,
            TABLE_NAME + "." + PHONE, TABLE_NAME + "." + NOTES, TABLE_NAME + "." + TYPE, TABLE_NAME + "." + DOC_ID,
            TABLE_NAME + "." + CALL_PERSON_ID, TABLE_NAME + "." + IMPORT_ID, TABLE_NAME + "." + MAIL,
            TABLE_NAME + "." + WEIGHT, TABLE_NAME + "." + AGE, TABLE_NAME + "." + HEIGHT, TABLE_NAME + "." + SEX,
            TABLE_NAME + "." + DIABETES_TYPE};
    /**
     * Exactly the columns that createPerson reads, for list queries that need no address or health
     * data.
     */
    public static final String[] COMMON_COLUMNS = {TABLE_NAME + "." + ID, TABLE_NAME + "." + FIRSTNAME,
            TABLE_NAME + "." + LASTNAME, TABLE_NAME + "." + PHONE, TABLE_NAME + "." + TYPE, TABLE_NAME + "." + MAIL};
    /**
     * Builds "first last" in SQL with the || operator; in SQLite a NULL operand makes the whole
     * result NULL.
     */
    public static final String[] DISPLAY_NAME_COLUMN = {TABLE_NAME + "." + ID,
            TABLE_NAME + "." + FIRSTNAME + " || ' ' || " + TABLE_NAME + "." + LASTNAME + " AS " + DISPLAY_NAME};
    public static final String[] REVERSE_DISPLAY_NAME_COLUMN = {TABLE_NAME + "." + ID,
            TABLE_NAME + "." + LASTNAME + " || ', ' || " + TABLE_NAME + "." + FIRSTNAME + " AS " + DISPLAY_NAME};
    
    /**
     * Weight, age, height and diabetes type default to 0, and import_id points at a row of the
     * imports table.
     */
    public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FIRSTNAME
            + " TEXT, "
            + LASTNAME
            + " TEXT, "
            + STREET
            + " TEXT, "
            + ZIP
            + " TEXT, "
            + CITY
            + " TEXT, "
            + PHONE
            + " TEXT, "
            + NOTES
            + " TEXT, "
            + TYPE
            + " INTEGER, "
            + DOC_ID
            + " INTEGER, "
            + CALL_PERSON_ID
            + " INTEGER, "
            + IMPORT_ID
            + " INTEGER, "
            + MAIL
            + " TEXT, "
            + WEIGHT
            + " INTEGER DEFAULT 0, "
            + AGE
            + " INTEGER DEFAULT 0, "
            + HEIGHT
            + " INTEGER DEFAULT 0, "
            + SEX
            + " TEXT, "
            + DIABETES_TYPE
            + " INTEGER DEFAULT 0, "
            + "FOREIGN KEY (" + IMPORT_ID + ") REFERENCES imports (_id)" + ");";
    
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
    /**
     * Removes every row but keeps the table, unlike SQL_DROP.
     */
    public static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME;

    /**
     * Each WHERE string has one ? placeholder, filled by the matching getWhereArgs* method.
     */
    public static final String WHERE_ID = TABLE_NAME + "." + ID + " = ?";
    public static final String WHERE_DOC_ID = TABLE_NAME + "." + DOC_ID + " = ?";
    public static final String WHERE_CALL_PERSON_ID = TABLE_NAME + "." + CALL_PERSON_ID + " = ?";
    public static final String WHERE_IMPORT_ID = TABLE_NAME + "." + IMPORT_ID + " = ?";
    //Select a Person by firstname and lastname
    public static final String WHERE_FIRST_LASTNAME = TABLE_NAME + "." + FIRSTNAME + " = ? AND " + TABLE_NAME + "."
            + LASTNAME + " = ?";
    /**
     * Same order as compareTo, but sorted by SQLite's collation rather than GermanComparator, so
     * accented names may sort differently.
     */
    public static final String ORDER_BY = TABLE_NAME + "." + LASTNAME + ", " + TABLE_NAME + "." + FIRSTNAME;

    public Person() {
        //safety default constructor
    }

    /**
     * Expects a cursor holding all columns of ALL_COLUMNS. For doc and call person, an id of 0
     * means none; any other id gets a stub Person that carries only the id, so its names stay at
     * their defaults until loaded separately.
     */
    public Person(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(Person.ID));
        this.firstname = c.getString(c.getColumnIndex(Person.FIRSTNAME));
        this.lastname = c.getString(c.getColumnIndex(Person.LASTNAME));
        this.street = c.getString(c.getColumnIndex(Person.STREET));
        this.zip = c.getString(c.getColumnIndex(Person.ZIP));
        this.city = c.getString(c.getColumnIndex(Person.CITY));
        this.phone = c.getString(c.getColumnIndex(Person.PHONE));
        this.notes = c.getString(c.getColumnIndex(Person.NOTES));
        this.type = (byte) c.getInt(c.getColumnIndex(Person.TYPE));
        long docId = c.getLong(c.getColumnIndex(Person.DOC_ID));
        if (docId != 0) {
            Person d = new Person();
            d.id = docId;
            doc = d;
        }
        long callPersonId = c.getLong(c.getColumnIndex(Person.CALL_PERSON_ID));
        if (callPersonId != 0) {
            Person cp = new Person();
            cp.id = callPersonId;
            callPerson = cp;
        }
        this.importId = c.getLong(c.getColumnIndex(Person.IMPORT_ID));
        this.mail = c.getString(c.getColumnIndex(Person.MAIL));
        this.weight = c.getInt(c.getColumnIndex(Person.WEIGHT));
        this.age = c.getInt(c.getColumnIndex(Person.AGE));
        this.height = c.getInt(c.getColumnIndex(Person.HEIGHT));
        this.sex = c.getString(c.getColumnIndex(Person.SEX));
        this.diabetesType = c.getInt(c.getColumnIndex(Person.DIABETES_TYPE));
    }

    /**
     * Keys missing from the map leave the field null, and id stays 0. Byte.parseByte throws
     * NumberFormatException when the type entry is absent or not a number in -128..127.
     */
    public Person(Map<String, String> csvMap) {
        this.firstname = csvMap.get(Person.FIRSTNAME);
        this.lastname = csvMap.get(Person.LASTNAME);
        this.street = csvMap.get(Person.STREET);
        this.zip = csvMap.get(Person.ZIP);
        this.city = csvMap.get(Person.CITY);
        this.phone = csvMap.get(Person.PHONE);
        this.notes = csvMap.get(Person.NOTES);
        this.type = Byte.parseByte(csvMap.get(Person.TYPE));
    }
    
    /**
     * Light variant for cursors built from COMMON_COLUMNS; address, notes, health data and
     * references keep their defaults.
     */
    public static Person createPerson(Cursor c) {
        Person result = new Person();
        result.id = c.getLong(c.getColumnIndex(Person.ID));
        result.firstname = c.getString(c.getColumnIndex(Person.FIRSTNAME));
        result.lastname = c.getString(c.getColumnIndex(Person.LASTNAME));
        result.phone = c.getString(c.getColumnIndex(Person.PHONE));
        result.type = (byte) c.getInt(c.getColumnIndex(Person.TYPE));
        result.mail = c.getString(c.getColumnIndex(Person.MAIL));
        return result;
    }

    /**
     * Writes only diabetesType, to the row picked by id; every other field change stays in memory.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put(DIABETES_TYPE, diabetesType);
        db.update(TABLE_NAME, values, WHERE_ID, getWhereArgsId());
    }
    
    /**
     * Calls checkNames first, so a null name becomes "" instead of printing as "null"; this also
     * changes the fields.
     */
    public String getDisplayName() {
        checkNames();
        return firstname + " " + lastname;
    }

    /**
     * Returns the another style of the display name, like "lastname, firstname".
     *
     * @return the reverse display name
     */
    public String getDisplayNameReverse() {
        checkNames();
        return lastname + ", " + firstname;
    }

    /**
     * Returns the filename for a person.
     *
     * @return the filename for this person in the form: firstname_lastname.pdf
     */
    public String getFilename() {
        // Does not call checkNames, so a null name appears as "null" in the file name.
        return firstname + "_" + lastname + ".pdf";
    }
    
    public String getAddress() {
        return street + ", " + zip + " " + city;
    }

    public String getSex(Context context) {
        return FEMALE.equals(sex) ? context.getString(R.string.female) : context.getString(R.string.male);
    }

    /**
     * For example, diabetesType 2 returns the third entry of the resource array.
     */
    public String getDiabetesType(Context context) {
        String[] diabetesTypes = context.getResources().getStringArray(R.array.diabetes_type);
        return diabetesTypes[diabetesType];
    }

    private void checkNames() {
        if (this.firstname == null) {
            this.firstname = "";
        }
        if (this.lastname == null) {
            this.lastname = "";
        }
    }

    @Override
    public String toString() {
        return "Person [firstname=" + firstname + ", id=" + id + ", lastname=" + lastname + "]";
    }

    /**
     * CompareToBuilder compares last names first and consults first names only on a tie, both
     * through GermanComparator; a new comparator is created on each call.
     */
    @Override
    public int compareTo(Person another) {
        //sorting by lastname, then firstname
        Comparator<String> germanComp = new GermanComparator();
        return new CompareToBuilder()
            .append(this.lastname, another.lastname, germanComp)
            .append(this.firstname, another.firstname, germanComp)
            .toComparison();
    }

    public boolean isDocSet() {
        return doc != null;
    }

    public boolean isCallPersonSet() {
        return callPerson != null;
    }

    public String idAsString() {
        return String.valueOf(id);
    }
    
    /**
     * Returns null when no doc is set, so getWhereArgsDocId then carries a null argument.
     */
    public String docIdAsString() {
        return doc != null ? String.valueOf(doc.id) : null;
    }

    public String callPersonIdAsString() {
        return callPerson != null ? String.valueOf(callPerson.id) : null;
    }
    
    public String[] getWhereArgsId() {
        return new String[] {idAsString()};
    }

    public String[] getWhereArgsDocId() {
        return new String[] {docIdAsString()};
    }

    public String[] getWhereArgsCallPersonId() {
        return new String[] {callPersonIdAsString()};
    }

    public String importIdAsString() {
        return String.valueOf(importId);
    }

    public String[] getWhereArgsImportId() {
        return new String[] {importIdAsString()};
    }

    /**
     * Loads in three stages. First comes the person row, and a missing row or any exception shows
     * a toast and returns null. Next come all doses with their drugs through the join. Last, only
     * for clients, come the first matching days row and its takings. Every cursor is handed to the
     * activity via startManagingCursor, so the activity's lifecycle closes it. The third stage is
     * outside any try block, so its exceptions reach the caller.
     */
    public static Person loadPerson(long id, Activity a) {
        Person result = null;
        Cursor c = null;
        try {
            c = db.query(Person.TABLE_NAME, Person.ALL_COLUMNS, Person.WHERE_ID,
                    PlustimeDatabase.toStringArray(id), null, null, null);
            a.startManagingCursor(c);
            if (c.moveToNext()) {
                result = new Person(c);
            } else {
                Log.e(TAG, "Person with id " + id + " could not be found.");
                Toast.makeText(a, R.string.load_person_error, Toast.LENGTH_LONG).show();
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(a, R.string.load_person_error, Toast.LENGTH_LONG).show();
            return null;
        }
        
        try {
            // WHERE_ID filters on persons._id, which the join exposes even though only dose and
            // drug columns are selected; a person without doses yields no rows and an empty list.
            c = db.query(PersonDosesDrugJoinTable.JOIN_TABLE, PersonDosesDrugJoinTable.ALL_COLUMNS, Person.WHERE_ID,
                    PlustimeDatabase.toStringArray(id), null, null, null);
            a.startManagingCursor(c);
            while (c.moveToNext()) {
                Drug d = new Drug(c);
                Dose dose = new Dose(result, d, c);
                result.doses.add(dose);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(a, R.string.load_person_error, Toast.LENGTH_LONG).show();
            return null;
        }
        
        if (result.isClient()) {
            c = db.query("days", Day.ALL_COLUMNS, "days.clientId = ?", result.getWhereArgsId(), null, null, null);
            a.startManagingCursor(c);
            if (c.moveToNext()) {
                Day day = new Day(c, result);
                c = db.query(Taking.TABLE_NAME, Taking.ALL_COLUMNS, Taking.WHERE_DAY_ID, day.getWhereArgsId(), null, null, null);
                a.startManagingCursor(c);
                // Each taking looks up its dose in the doses just loaded; takings whose dose is
                // not among them are logged and dropped, so every kept taking has a non-null dose.
                while (c.moveToNext()) {
                    Taking taking = new Taking(c, result.day, result.doses);
                    if (taking.dose == null) {
                        Log.e(TAG, "No dose for taking " + taking + ". Not adding this taking!");
                    } else {
                        result.day.takings.add(taking);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs in one transaction that is committed only when setTransactionSuccessful is reached. Any
     * exception rolls back every step, including the nulled references, logs the error and leaves
     * id unchanged; the error toast appears only when toastOnSuccess is true. Only an Activity
     * context triggers the reload of doses and day.
     */
    public void delete(Context c, boolean toastOnSuccess, boolean checkConstraints) {
        SQLiteDatabase db = PlustimeDatabase.getInstance(c).getDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.putNull(Person.DOC_ID);
            //Clear the doc reference of all persons whose doc is this Person
            int updatedClients = db.update(Person.TABLE_NAME, values, Person.WHERE_DOC_ID, this.getWhereArgsId());
            // With checkConstraints true and, for example, two clients naming this person as doc,
            // the update returns 2, the exception aborts and the rollback restores both
            // references. With checkConstraints false the references stay cleared and deletion
            // goes on.
            if (checkConstraints && updatedClients > 0) {
                throw new Exception(c.getString(R.string.delete_person_error_doc));
            }
            //Clear the call person reference of all persons whose call person is this Person
            values.clear();
            values.putNull(Person.CALL_PERSON_ID);
            int updatedCallPersons = db.update(Person.TABLE_NAME, values, Person.WHERE_CALL_PERSON_ID, this.getWhereArgsId());
            if (checkConstraints && updatedCallPersons > 0) {
                throw new Exception(c.getString(R.string.delete_person_error_call_person));
            }
            // Built from its row alone, a person has no doses or day yet: load them, so that their
            // alarms, takings and day go too.
            Person loaded = c instanceof Activity ? loadPerson(this.id, (Activity) c) : null;
            if (loaded != null) {
                this.doses = loaded.doses;
                this.day = loaded.day;
            }
            // Dependent rows are removed before the persons row, following the doses, takings,
            // days and bloodpressures that refer to it.
            db.delete("doses", Dose.WHERE_PERSON_ID, getWhereArgsId());
            if (this.day != null) {
                db.delete(Taking.TABLE_NAME, Taking.WHERE_DAY_ID, this.day.getWhereArgsId());
                db.delete("days", "days._id = ?", this.day.getWhereArgsId());
            }
            //Remove the alarms for this person
            AlarmDialogActivity.removeAlarms(c, this);
            
            //Delete blood pressure data
            db.delete("bloodpressures", "bloodpressures.personId = ?", this.getWhereArgsId());

            //Delete the person as last entity
            db.delete(Person.TABLE_NAME, Person.WHERE_ID, this.getWhereArgsId());

            // Shown before the commit in endTransaction.
            if (toastOnSuccess) {
                Toast.makeText(c, R.string.delete_contact_successfully, Toast.LENGTH_SHORT).show();
            }
            //An id of -1 marks the person as deleted
            this.id = -1;
            // Setting id to -1 happens before this call, so the object is marked deleted as soon
            // as every delete statement has run.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (toastOnSuccess) {
                Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } finally {
            db.endTransaction();
        }
    }

    public boolean isDeleted() {
        return id == -1;
    }
    
    /**
     * Checks whether the first taking of the given Dose is not marked as taken at the given Daytime.
     * @param dose the given Dose
     * @param daytime the given Daytime
     * @return true if the Dose has not been taken at the Daytime
     */
    public boolean hasNotTaken(Dose dose, DaytimeUtil.Daytime daytime) {
    	// The first taking whose dose id matches decides the answer, and the default branch moves
    	// on to the next taking. Without a day or a matching taking the result is false, so an
    	// unknown dose counts as taken. t.dose is dereferenced, so every taking in the list needs
    	// a dose, which loadPerson ensures.
    	boolean result = false;
    	if (this.day != null) {
	        for (Taking t : this.day.takings) {
	            if (dose.id == t.dose.id) {
	                switch (daytime) {
	                    case MORNING:
	                        if (!t.takenMorning) result = true;
	                        return result;
	                    case NOON:
	                    	if (!t.takenNoon) result = true;
	                        return result;
	                    case EVENING:
	                    	if (!t.takenEvening) result = true;
	                        return result;
	                    case NIGHT:
	                    	if (!t.takenNight) result = true;
	                        return result;
	                    default:
	                        break;
	                }
	            }
	        }
    	}
        return result;
    }

    /**
     * Uses the same keys the map constructor reads, with type written as its decimal number, so
     * the map can be turned back into a Person.
     */
    @Override
    protected Map<String, String> getAttributesForStatement(Map<String, String> result) {
        getIdentifiers(result);
        result.put(Person.STREET, street);
        result.put(Person.ZIP, zip);
        result.put(Person.CITY, city);
        result.put(Person.PHONE, phone);
        result.put(Person.NOTES, notes);
        result.put(Person.TYPE, String.valueOf(getType()));
        return result;
    }

    /**
     * Puts the identifying attributes (first and last name) into the given map.
     */
    @Override
    protected Map<String, String> getIdentifiers(Map<String, String> result) {
        result.put(Person.FIRSTNAME, firstname);
        result.put(Person.LASTNAME, lastname);
        return result;
    }

    /**
     * Hashes only the two names, matching equals, so persons with equal names share a hash code
     * whatever their ids.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((firstname == null) ? 0 : firstname.hashCode());
        result = prime * result + ((lastname == null) ? 0 : lastname.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Person other = (Person) obj;
        if (firstname == null) {
            if (other.firstname != null)
                return false;
        } else if (!firstname.equals(other.firstname))
            return false;
        if (lastname == null) {
            if (other.lastname != null)
                return false;
        } else if (!lastname.equals(other.lastname))
            return false;
        return true;
    }

    public boolean isClient() {
        // For example, type 3 (client plus doc) gives 3 & 1 = 1, so the result is true.
        return (type & TYPE_CLIENT) > 0;
    }
    
    public boolean isDoc() {
        return (type & TYPE_DOC) > 0;
    }
    
    public boolean isCallPerson() {
        return (type & TYPE_CALL_PERSON) > 0;
    }
    
    public void addType(byte newType) {
        // Bitwise OR, so adding a flag that is already set changes nothing.
        type |= newType;
    }
    
    /**
     * Subtracting equals clearing the bit only when that bit is set: type 3 minus TYPE_DOC gives
     * 1. Removing the only remaining role, such as 1 minus 1, gives 0, and the flag is added back,
     * so a person keeps at least one role.
     */
    public void removeType(byte typeToRemove) {
        type -= typeToRemove;
        if (type <= 0) {
            //type should not be zero or lower
            addType(typeToRemove);
        }
    }

    public byte getType() {
        return type;
    }
    
    public boolean isFemale() {
        return FEMALE.equals(this.sex);
    }
    
    /**
     * Inner joins, so only persons that have doses, each with an existing drug, produce rows.
     * ALL_COLUMNS lists dose columns followed by drug columns, as read by the Drug and Dose
     * constructors in loadPerson.
     */
    public static final class PersonDosesDrugJoinTable {

        private static final String DOSE_PERSON_ID = "doses." + Dose.PERSON_ID;
        private static final String DOSE_DRUG_ID = "doses." + Dose.DRUG_ID;
        private static final String DRUG_ID = "drug._id";
        private static final String PERSON_ID = Person.TABLE_NAME + "." + Person.ID;

        private static final String DOSE = "doses";
        private static final String DRUG = "drug";
        private static final String PERSON = "persons";

        public static final String JOIN_TABLE = PERSON + " INNER JOIN " + DOSE + " ON " + PERSON_ID + " = " 
                + DOSE_PERSON_ID
                + " INNER JOIN " + DRUG + " ON " + DOSE_DRUG_ID + " = " + DRUG_ID;
       
        public static final String[] ALL_COLUMNS = (String[]) ArrayUtils.addAll(Dose.ALL_COLUMNS, Drug.ALL_COLUMNS);
    }
    
    public static class PersonComparator implements Comparator<Person> {
        @Override
        public int compare(Person left, Person right) {
            // CompareToBuilder.append on two objects delegates to Comparable.compareTo, so this
            // gives the same order as Person.compareTo.
            return new CompareToBuilder().append(left, right).toComparison();
        }
    }

}
