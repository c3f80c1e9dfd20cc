package at.zallelia.plustime.model.marshalling;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import at.zallelia.plustime.AlarmDialogActivity;
import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.impex.ImportActivity;
import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * provides all client-sided marshalling
 */
public final class Marshaller {

    private static final boolean D = false;
    private static final String TAG = Marshaller.class.getSimpleName();
    /**
     * Set by handleAddPerson. personFromFile keeps the parsed entry when a same-named person
     * already exists and is null after an insert. newPerson is the entry that was checked or
     * inserted, carrying the new row id.
     */
    public static Person newPerson = null;
    public static Person personFromFile = null;

    /**
     * The action name is the first column of every transfer string and is matched exactly on the
     * receiving side, so renaming one breaks exchange with devices using the old name.
     */
    public enum Action {
        ADD_PERSON("addPerson"), ADD_DOC("addDoc"), ADD_CONTACT("addContact"), ADD_DRUG("addDrug"), ADD_DOSE(
                "addDose");

        private Action(String actionName) {
            this.actionName = actionName;
        }

        private String actionName;

        /**
         * @return the actionName
         */
        public String getActionName() {
            return actionName;
        }

        /**
         * @param actionName the actionName to find
         * @return the appropriate Action matching the actionName
         */
        public static final Action fromActionName(String actionName) {
            // Exact, case-sensitive match. Unknown names and null yield null, which unmarshall
            // reports as STATUS_ERROR.
            return ADD_PERSON.actionName.equals(actionName)
                    ? ADD_PERSON
                    : ADD_DOC.actionName.equals(actionName)
                            ? ADD_DOC
                            : ADD_CONTACT.actionName.equals(actionName)
                                    ? ADD_CONTACT
                                    : ADD_DRUG.actionName.equals(actionName)
                                            ? ADD_DRUG
                                            : ADD_DOSE.actionName.equals(actionName)
                                                    ? ADD_DOSE
                                                    : null;
        }

    };

    private Marshaller() {
    }

    /**
     * maps a person object to its transferable String
     * 
     * @param person the person to marshall
     * @return ADD_PERSON;person-attributes, separated by divider
     */
    public static final String addPerson(Person person) {
        return createTransferString(Action.ADD_PERSON, person);
    }

    /**
     * maps a doc in the context of a person to its transferable String
     * 
     * @param person the person to add the doctor to
     * @param doc the selected doctor
     * @return ADD_DOC;personID;docID
     */
    public static final String addDoc(Person person, Person doc) {
        return createTransferString(Action.ADD_DOC, person, doc);
    }

    /**
     * maps a call person in the context of a person to its transferable String
     * 
     * @param person the person to add the call person to
     * @param callPerson the relative to call
     * @return ADD_CONTACT;personID;callPersonID
     */
    public static final String addCallPerson(Person person, Person callPerson) {
        return createTransferString(Action.ADD_CONTACT, person, callPerson);
    }

    public static final String addDrug(Drug drug, ContentResolver cr) {
        boolean reloadPic = false;
        if (drug.picUri != null) {
            try {
                // Media store content URIs end in the numeric image id, so .../images/media/42
                // gives 42. Any other last segment throws NumberFormatException, and the drug is
                // sent with whatever pic it already held.
                long imageId = Long.parseLong(drug.picUri.getLastPathSegment());
                BitmapFactory.Options options = new BitmapFactory.Options();
                drug.pic = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId,
                        MediaStore.Images.Thumbnails.MINI_KIND, options);
                reloadPic = true;
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        String transferString = createTransferString(Action.ADD_DRUG, drug);
        // The thumbnail is only needed inside the transfer string, so it is dropped again. When no
        // thumbnail was loaded here, drug.pic is left as it was.
        if (reloadPic) {
            drug.pic = null;
        }
        return transferString;
    }

    public static final String addDose(Dose dose) {
        // The receiver reads firstname, lastname, drug_name, amylum and unit from this string to
        // find the person and drug, so the dose's transfer string has to carry them.
        return createTransferString(Action.ADD_DOSE, dose);
    }

    /**
     * combines a marshalling object and an action type to a transfer string to
     * be sent to another device.
     * 
     * @param action to be performed
     * @param marshallingEntity the object to transfer
     * @return a string which takes the form ACTION;TRANSFER_STRING
     */
    private static final String createTransferString(Action action, IMarshalling marshallingEntity) {

        // For example, addDose;<transfer string of the dose>. This first ';' is the one unmarshall
        // strips after reading the action.
        return action.getActionName() + IMarshalling.SEPARATOR_COLUMN + marshallingEntity.getTransferString();

    }

    /**
     * concatenates 2 marshalling entities
     * 
     * @param action the action to be performed
     * @param marshallingEntity the object to transfer
     * @param marshallingEntityToAdd the object to associate in some way
     * @return a string which takes the form ACTION;MARSHALLING_ENTITY_IDENTIFIER
     *         ;MARSHALLING_ENTITY_TO_ADD_IDENTIFIER
     */
    private static final String createTransferString(Action action, IMarshalling marshallingEntity,
            IMarshalling marshallingEntityToAdd) {

        // For example, addDoc;[person ids];[doc ids]. The receiver splits at "];[", so each
        // identifiers string must be wrapped in the attribute brackets and carry firstname and
        // lastname.
        return action.getActionName()
                + IMarshalling.SEPARATOR_COLUMN
                + marshallingEntity.getIdentifiersString()
                + IMarshalling.SEPARATOR_COLUMN
                + marshallingEntityToAdd.getIdentifiersString();
    }

    /**
     * de-marshalls the given transferString and wires the read objects and
     * relations with the database
     * 
     * @param transferString the string to read from
     * @param db the database to use for all SQL commands
     * @param importId the id to use after the import process
     * @param context the context to use for opening it in other activities
     * @return success code, ok, not ok
     * @throws Exception
     */
    public static final int unmarshall(String transferString, SQLiteDatabase db, long importId, ImportActivity context)
            throws Exception {
        // An empty string makes next() throw NoSuchElementException, which propagates to the
        // caller.
        Scanner scanner = new Scanner(transferString).useDelimiter(IMarshalling.SEPARATOR_COLUMN);
        // first element is always the action to take
        String actionName = scanner.next();
        Action action = Action.fromActionName(actionName);
        if (action == null) {
            Log.e(TAG, "Error: unknown action name '" + actionName);
            return Marshaller.STATUS_ERROR;
        }
        // construct remaining string
        String remaining = scanner.nextLine().replaceFirst(IMarshalling.SEPARATOR_COLUMN, "");
        // Further lines are rejoined with "\n" so multi-line values such as notes survive. Line
        // ends of "\r\n" come back as "\n".
        while (scanner.hasNextLine()) {
            remaining += "\n" + scanner.nextLine();
        }
        int returnValue = Marshaller.STATUS_OK;
        switch (action) {
            case ADD_PERSON:
                returnValue = Marshaller.handleAddPerson(remaining, db, importId, context);
                break;
            case ADD_DOC:
                returnValue = Marshaller.handleAddDoc(remaining, db, importId, context);
                break;
            case ADD_CONTACT:
                returnValue = Marshaller.handleAddContact(remaining, db, importId, context);
                break;
            case ADD_DRUG:
                returnValue = Marshaller.handleAddDrug(remaining, transferString, db, context);
                break;
            case ADD_DOSE:
                returnValue = Marshaller.handleAddDose(remaining, db, importId, context);
                break;

            default:
                Log.e(TAG, "Error: unknown action name '" + actionName);
                returnValue = Marshaller.STATUS_ERROR;
                break;
        }
        return returnValue;
    }

    // Error handling
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERROR = 0;
    /**
     * Returned only by handleAddPerson when a person with the same first and last name already
     * exists; that person is then not inserted.
     */
    public static final int STATUS_DUPLICATED_PERSON = 2;

    /**
     * add a person to an existing database.
     * 
     * @param remaining the string without the addPerson-action
     * @param db the database to use for all SQL commands
     * @param importId the id to use after the import process
     * @param context the context to use for opening it in other activities
     * @return success code, ok, not ok
     * @throws InterruptedException
     */
    private static final int handleAddPerson(String remaining, SQLiteDatabase db, long importId,
            ImportActivity context) throws InterruptedException {
        // Person attributes arrive as [key;value|key;value|...], and all brackets are stripped
        // before the pipe split.
        String remainingWithoutAttributeSeparator = removeAttributeSeparator(remaining);
        Scanner scanner = new Scanner(remainingWithoutAttributeSeparator);
        Map<String, String> personAttributes = getAttributes(scanner);
        int returnValue = STATUS_OK;
        personFromFile = new Person(personAttributes);

        // don't import people if the user has chosen to skip them
        if (context.personsToSkip.contains(personFromFile)) {
            return STATUS_OK;
        }
        // Renames are keyed by the file's reverse display name. The renamed entry replaces the
        // file entry for both the duplicate check and the insert.
        if (context.renamedPersons.containsKey(personFromFile.getDisplayNameReverse())) {
            // use an actual entry for the renamed person
            newPerson = context.renamedPersons.get(personFromFile.getDisplayNameReverse());
        } else {
            newPerson = personFromFile;
        }
        // check, if person already exists in database
        Cursor existingPersons = db.query("persons", Person.ALL_COLUMNS,
                "persons.firstname = ? AND persons.lastname = ?",
                new String[] { newPerson.firstname, newPerson.lastname }, null, null, null);
        // The activity owns the cursor and closes it with its own lifecycle, so it is not closed
        // here.
        context.startManagingCursor(existingPersons);
        // Any row with the same first and last name counts as a duplicate. Nothing is inserted and
        // personFromFile stays set.
        if (existingPersons.moveToNext()) {
            returnValue = STATUS_DUPLICATED_PERSON;
        } else {
            personFromFile = null;
            ContentValues contentValues = new ContentValues();

            contentValues.put("firstname", newPerson.firstname);
            contentValues.put("lastname", newPerson.lastname);
            contentValues.put("street", newPerson.street);
            contentValues.put("zip", newPerson.zip);
            contentValues.put("city", newPerson.city);
            contentValues.put("phone", newPerson.phone);
            contentValues.put("notes", newPerson.notes);
            contentValues.put("type", newPerson.getType());
            contentValues.put("import_id", importId);
            // insert returns -1 on failure, and that value is then stored as the entry's id.
            long personId = db.insert("persons", null, contentValues);
            newPerson.id = personId;
        }
        return returnValue;
    }

    /**
     * imports a doc by adding its id to a person-entity
     * 
     * @param remaining the string containing the personId and docId
     * @param db the database to use for all SQL commands
     * @param importId the id to use after the import process
     * @param context the context to use for opening it in other activities
     * @return success code, ok, not ok
     * @throws Exception
     */
    private static int handleAddDoc(String remaining, SQLiteDatabase db, long importId, ImportActivity context)
            throws Exception {
        return Marshaller.handleAddPersonToAdd(remaining, db, "docId", importId, context);
    }

    /**
     * imports a call-person relation by adding its id to a person-entity
     * 
     * @param remaining the string containing the personId and the callPersonId
     * @param db the database to use for all SQL commands
     * @param importId the id to use after the import process
     * @param context the context to use for opening it in other activities
     * @return success code, ok, not ok
     * @throws Exception
     */
    private static int handleAddContact(String remaining, SQLiteDatabase db, long importId,
            ImportActivity context)
            throws Exception {
        return Marshaller.handleAddPersonToAdd(remaining, db, "callPersonId", importId, context);
    }

    /**
     * @param firstname of the file
     * @param lastname of the file
     * @param db database
     * @param context the current activity
     * @return the Person
     * @throws Exception
     */
    private static Person loadPerson(String firstname, String lastname, SQLiteDatabase db, Activity context)
            throws Exception {
        // A missing name attribute is passed as a null argument, which Android's argument binding
        // rejects with IllegalArgumentException.
        Cursor existingPersons = db.query("persons", Person.ALL_COLUMNS,
                "persons.firstname = ? AND persons.lastname = ?",
                new String[] { firstname, lastname }, null, null, null);
        context.startManagingCursor(existingPersons);
        if (existingPersons.moveToNext()) {
            return new Person(existingPersons);
        } else {
            throw new Exception("Person not found " + firstname + " " + lastname);
        }
    }

    /**
     * adds another person to a list from the same person
     * Doc_ID = also a person!
     * (therefore the merge of both actions)
     * 
     * @param remaining the string containing the person identifiers and the
     *            identifiers of the person to add
     * @param db the database to use for all SQL commands
     * @param personColumn defines the column name for the table persons the
     *            other person is added
     * @param importId the id to use after the import process
     * @param context the context to use for opening it in other activities
     * @return success code, ok, not ok
     * @throws Exception
     */
    private static int handleAddPersonToAdd(String remaining, SQLiteDatabase db, String personColumn, long importId,
            ImportActivity context) throws Exception {
        // prepare for splitting the string like this:
        // [person-identifiers];[persontoadd-identifiers]
        String regex = "\\" + IMarshalling.SEPARATOR_ATTRIBUTE_END +
                IMarshalling.SEPARATOR_COLUMN +
                "\\" + IMarshalling.SEPARATOR_ATTRIBUTE_BEGIN;
        // For example, "[firstname;A|lastname;B];[firstname;C|lastname;D]" splits into
        // "[firstname;A|lastname;B" and "firstname;C|lastname;D]". The leftover brackets are
        // stripped below.
        Scanner scanner = new Scanner(remaining).useDelimiter(regex);

        // get current person
        String remainingPersonAttributes = scanner.next();
        remainingPersonAttributes = removeAttributeSeparator(remainingPersonAttributes);
        Map<String, String> personAttributes = getAttributes(new Scanner(remainingPersonAttributes));

        // Both people are looked up by name, and loadPerson throws if either is absent. Their
        // addPerson lines must therefore be imported before this one.
        Person person = loadPerson(personAttributes.get("firstname"), personAttributes.get("lastname"), db,
                context);

        // check if person is to be skipped
        if (context.personsToSkip.contains(person)) {
            // Skipping either side drops only this relation; STATUS_OK lets the import continue.
            return Marshaller.STATUS_OK;
        }
        // replace person with renamed person
        if (context.renamedPersons.containsKey(person.getDisplayNameReverse())) {
            // Loads the row stored under the new name, so the relation points to the renamed
            // person; the lookup by the file's name above must still succeed first.
            Person renamedPerson = context.renamedPersons.get(person.getDisplayNameReverse());
            person = loadPerson(renamedPerson.firstname, renamedPerson.lastname, db, context);
        }
        // get person to be added
        String remainingPersonToAddAttributes = scanner.next();
        remainingPersonToAddAttributes = removeAttributeSeparator(remainingPersonToAddAttributes);
        Map<String, String> personToAddAttributes = getAttributes(new Scanner(remainingPersonToAddAttributes));

        Person personToAdd = loadPerson(personToAddAttributes.get("firstname"),
                personToAddAttributes.get("lastname"), db, context);

        // check if personToAdd is to be skipped
        if (context.personsToSkip.contains(personToAdd)) {
            // skip this person = don't add it as a relation
            return Marshaller.STATUS_OK;
        }
        // replace personToAdd with renamed person
        if (context.renamedPersons.containsKey(personToAdd.getDisplayNameReverse())) {
            Person renamedPerson = context.renamedPersons.get(personToAdd.getDisplayNameReverse());
            personToAdd = loadPerson(renamedPerson.firstname, renamedPerson.lastname, db, context);
        }

        // perform database action
        ContentValues contentValues = new ContentValues();
        // Writes personToAdd's id into docId or callPersonId of person, overwriting any earlier
        // value, so each person holds one doctor and one call person.
        contentValues.put(personColumn, personToAdd.id);
        db.update("persons", contentValues, "persons._id = ?",
                PlustimeDatabase.toStringArray(person.id));
        return Marshaller.STATUS_OK;
    }

    /**
     * adds a drug to your local database if it doesn't exist
     * 
     * @param remaining the string containing all drug attributes
     * @param transferString the complete transferString
     * @param db the database to use for all SQL commands
     * @param context the context to use for opening it in other activities
     * @return success code, ok, not ok
     */
    private static int handleAddDrug(String remaining, String transferString, SQLiteDatabase db, Activity context) {
        remaining = removeAttributeSeparator(remaining);
        Scanner scanner = new Scanner(remaining);
        Map<String, String> attributes = getAttributes(scanner);
        // Drugs are identified by name, amylum and unit together. Only these three columns are
        // stored, so other drug attributes in the string are not imported.
        String drugName = attributes.get("drug_name");
        String amylum = attributes.get(Drug.AMYLUM);
        String unit = attributes.get(Drug.UNIT);

        Drug drug = loadDrug(drugName, amylum, unit, db, context);

        // if drug does not exist, add it (otherwise skip)
        if (drug == null) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("drug_name", drugName);
            contentValues.put(Drug.AMYLUM, amylum);
            contentValues.put(Drug.UNIT, unit);

            db.insert("drug", null, contentValues);

        }
        return Marshaller.STATUS_OK;
    }

    /**
     * @param drugName the name of the drug
     * @param amylum the amylum of the drug
     * @param unit the unit of the drug
     * @param db the database to use
     * @param context the current activity
     * @return a Drug object, or null if not found
     */
    private static Drug loadDrug(String drugName, String amylum, String unit, SQLiteDatabase db, Activity context) {
        // The arguments must follow the placeholder order of Drug.WHERE_NAME_AMYLUM_UNIT. As with
        // persons, a null argument is rejected by the binding.
        Cursor existingDrug = db.query("drug", Drug.ALL_COLUMNS, Drug.WHERE_NAME_AMYLUM_UNIT,
                new String[] { drugName, amylum, unit }, null, null, null);
        context.startManagingCursor(existingDrug);
        Drug drug = null;
        if (existingDrug.moveToNext()) {
            drug = new Drug(existingDrug);
        } else {
            // A missing drug is not an error here: handleAddDrug then inserts it, while
            // handleAddDose throws.
            Log.e(TAG, "Drug not found: " + drugName);
        }
        return drug;
    }

    /**
     * adds a dose to a given person's stack. The drug of the dose has to exist
     * in the database already.
     * 
     * @param remaining the string containing the dose attributes, person and
     *            drug identifiers
     * @param db the database to use for all SQL commands
     * @param importId the id to use after the import process
     * @param context the context to use for opening it in other activities
     * @return success code, ok, not ok
     * @throws Exception
     */
    private static int handleAddDose(String remaining, SQLiteDatabase db, long importId, ImportActivity context)
            throws Exception {
        remaining = removeAttributeSeparator(remaining);
        Scanner scanner = new Scanner(remaining);
        // parse attributes
        Map<String, String> attributes = getAttributes(scanner);
        String firstname = attributes.get("firstname");
        String lastname = attributes.get("lastname");
        // get person and drug from attributes
        Person person;

        // Throws when the person is absent, so the person's addPerson line must come first.
        person = loadPerson(firstname, lastname, db, context);

        // check if person is to be skipped
        if (context.personsToSkip.contains(person)) {
            return Marshaller.STATUS_OK;
        }
        // replace person with renamed person
        if (context.renamedPersons.containsKey(person.getDisplayNameReverse())) {
            Person renamedPerson = context.renamedPersons.get(person.getDisplayNameReverse());
            person = loadPerson(renamedPerson.firstname, renamedPerson.lastname, db, context);
        }
        String drugName = attributes.get("drug_name");
        String amylum = attributes.get(Drug.AMYLUM);
        String unit = attributes.get(Drug.UNIT);

        // The drug must already exist, for example from an earlier addDrug line; otherwise this
        // dose is not imported.
        Drug drug = loadDrug(drugName, amylum, unit, db, context);

        if (drug == null) {
            throw new Exception("Drug could not be loaded by " + drugName + ", " + amylum + ", " + unit);
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(Dose.PERSON_ID, person.id);
        contentValues.put(Dose.DRUG_ID, drug.id);

        // Amounts are stored as the received strings without parsing.
        contentValues.put(Dose.AMOUNT_MORNING, attributes.get(Dose.AMOUNT_MORNING));
        contentValues.put(Dose.AMOUNT_NOON, attributes.get(Dose.AMOUNT_NOON));
        contentValues.put(Dose.AMOUNT_EVENING, attributes.get(Dose.AMOUNT_EVENING));
        contentValues.put(Dose.AMOUNT_NIGHT, attributes.get(Dose.AMOUNT_NIGHT));
        // convert dates
        contentValues.put(Dose.REMINDER_MORNING, ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(Long.parseLong(attributes
                .get(Dose.REMINDER_MORNING)))));
        // Each reminder time must arrive as epoch milliseconds in decimal and is stored as
        // formatted by TIME_FORMAT. A missing or non-numeric value throws NumberFormatException
        // before the insert.
        contentValues
                .put(Dose.REMINDER_NOON, ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(Long.parseLong(attributes.get(Dose.REMINDER_NOON)))));
        contentValues.put(Dose.REMINDER_EVENING, ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(Long.parseLong(attributes
                .get(Dose.REMINDER_EVENING)))));
        contentValues.put(Dose.REMINDER_NIGHT,
                ExtendedReminderConfigActivity.TIME_FORMAT.format(new Date(Long.parseLong(attributes.get(Dose.REMINDER_NIGHT)))));

        // parseBoolean gives true only for "true" in any letter case; a missing or any other value
        // becomes false.
        contentValues.put(Dose.REMINDER_MORNING_ENABLED,
                Boolean.parseBoolean(attributes.get(Dose.REMINDER_MORNING_ENABLED)));
        contentValues.put(Dose.REMINDER_NOON_ENABLED, Boolean.parseBoolean(attributes.get(Dose.REMINDER_NOON_ENABLED)));
        contentValues.put(Dose.REMINDER_EVENING_ENABLED,
                Boolean.parseBoolean(attributes.get(Dose.REMINDER_EVENING_ENABLED)));
        contentValues.put(Dose.REMINDER_NIGHT_ENABLED, Boolean.parseBoolean(attributes.get(Dose.REMINDER_NIGHT_ENABLED)));

        // recurrence attributes
        contentValues.put(Dose.RECURRENCE, Integer.parseInt(attributes.get(Dose.RECURRENCE)));
        // Missing or non-numeric recurrence and taking-time values throw NumberFormatException,
        // aborting this dose.
        contentValues.put(Dose.RECURRENCE_PERIODICAL_TIMES,
                Integer.parseInt(attributes.get(Dose.RECURRENCE_PERIODICAL_TIMES)));
        contentValues.put(Dose.RECURRENCE_PERIODICAL_START,
                Long.parseLong(attributes.get(Dose.RECURRENCE_PERIODICAL_START)));

        contentValues.put(Dose.RECURRENCE_MONDAY_SELECTED,
                Boolean.parseBoolean(attributes.get(Dose.RECURRENCE_MONDAY_SELECTED)));
        contentValues.put(Dose.RECURRENCE_TUESDAY_SELECTED,
                Boolean.parseBoolean(attributes.get(Dose.RECURRENCE_TUESDAY_SELECTED)));
        contentValues.put(Dose.RECURRENCE_WEDNESDAY_SELECTED,
                Boolean.parseBoolean(attributes.get(Dose.RECURRENCE_WEDNESDAY_SELECTED)));
        contentValues.put(Dose.RECURRENCE_THURSDAY_SELECTED,
                Boolean.parseBoolean(attributes.get(Dose.RECURRENCE_THURSDAY_SELECTED)));
        contentValues.put(Dose.RECURRENCE_FRIDAY_SELECTED,
                Boolean.parseBoolean(attributes.get(Dose.RECURRENCE_FRIDAY_SELECTED)));
        contentValues.put(Dose.RECURRENCE_SATURDAY_SELECTED,
                Boolean.parseBoolean(attributes.get(Dose.RECURRENCE_SATURDAY_SELECTED)));
        contentValues.put(Dose.RECURRENCE_SUNDAY_SELECTED,
                Boolean.parseBoolean(attributes.get(Dose.RECURRENCE_SUNDAY_SELECTED)));

        contentValues.put(Dose.TAKINGTIME, Integer.parseInt(attributes.get(Dose.TAKINGTIME)));

        // Notes arrive without brackets and cut at the first ';' or '|', as the attribute parsing
        // dictates.
        contentValues.put(Dose.NOTES, attributes.get(Dose.NOTES));

        contentValues.put(Dose.IMPORT_ID, importId);

        // insertOrThrow throws SQLException on failure, so the id passed on always names an
        // inserted row.
        long insertId = db.insertOrThrow("doses", null, contentValues);
        // Reloaded by id so the reminders are built from the stored row.
        Dose dose = Dose.loadById(insertId, person, drug, db, context);
        // insert reminders for the imported dose
        AlarmDialogActivity.insertReminders(context, person, dose, false);

        return Marshaller.STATUS_OK;
    }

    /**
     * removes separator brackets '[' and ']' from a string
     * 
     * @param transferStringElement to remove the separators from
     * @return the string without any '[' and ']'
     */
    private static String removeAttributeSeparator(String transferStringElement) {
        // Removes every bracket, including ones inside values. For example, a note "take [2]"
        // arrives as "take 2".
        String remainingWithoutAttributeSeparator =
                transferStringElement.replaceAll("\\" + IMarshalling.SEPARATOR_ATTRIBUTE_BEGIN, "");
        remainingWithoutAttributeSeparator =
                remainingWithoutAttributeSeparator.replaceAll("\\" + IMarshalling.SEPARATOR_ATTRIBUTE_END, "");

        return remainingWithoutAttributeSeparator;
    }

    /**
     * @param scanner will yield a attribute-key as first element, followed by
     *            the attribute-value.
     * @return all attributes in a Hashmap: key = attribute-key,
     *         value = attribute-value
     */
    private static Map<String, String> getAttributes(Scanner scanner) {

        // iterate through all pipe-separated attributes and put them into a
        // hashmap
        scanner.useDelimiter("\\" + IMarshalling.SEPARATOR_ATTRIBUTE_PIPE);
        // For example, "firstname;A|lastname;B|notes;" gives {firstname=A, lastname=B, notes=""}.
        // A repeated key keeps its last value.
        Map<String, String> attributes = new HashMap<String, String>();
        while (scanner.hasNext()) {
            // splits key and value at every ;
            String[] elements = scanner.next().split(IMarshalling.SEPARATOR_COLUMN);
            // A token without ';' becomes a key with an empty value.
            String key = elements[0];
            String value = "";
            if (elements.length > 1) {
                value = elements[1]; // a value containing ; gets truncated
            }
            attributes.put(key, value);
        }
        return attributes;
    }
}
