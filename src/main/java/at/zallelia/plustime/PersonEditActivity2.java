/*
 * Creates or edits one row of the SQLite "persons" table, together with an optional linked doc row
 * and call-person row, through a form whose six name fields offer autocomplete over stored display
 * names. onCreate wires the fields and, when an "_id" extra is given, loads the person and its
 * linked rows into the person, doc and callPerson fields. Saving runs validate, then a name lookup
 * that may fill the duplicate* fields, then saveInternal. saveInternal writes the doc and
 * call-person rows before the main row, so their ids exist when the main row references them. The
 * getters fill blank inputs from those duplicates.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import org.apache.commons.lang.StringUtils;

public class PersonEditActivity2 extends BaseActivity {

    private static final boolean D = false;
    private static final String TAG = PersonEditActivity2.class.getSimpleName();

    public static final String FROM_ACTIVITY = "fromActivity";

    /**
     * Name fields for the edited person; their autocomplete filters read each other's text, so the
     * first-name query also depends on the last name typed.
     */
    private AutoCompleteTextView actvFirstname;
    private AutoCompleteTextView actvLastname;
    private EditText etPhone;
    private EditText etStreet;
    private EditText etZip;
    private EditText etCity;
    private EditText etNotes;

    private LinearLayout llBloodPressure;
    private EditText etWeight;
    private EditText etAge;
    private EditText etHeight;
    private RadioButton rbSexFemale;
    private RadioButton rbSexMale;

    private TextView lblMail;
    private EditText etMail;

    private AutoCompleteTextView actvDocFirstname;
    private AutoCompleteTextView actvDocLastname;
    private EditText etDocPhone;
    private EditText etDocMail;

    private AutoCompleteTextView actvCallPersonFirstname;
    private AutoCompleteTextView actvCallPersonLastname;
    private EditText etCallPersonPhone;

    /**
     * Objects loaded from the database or picked from autocomplete; an id of 0 means the row is
     * not stored yet.
     */
    private Person person;
    private Person doc;
    private Person callPerson;

    /**
     * Set only during save() when another row has the same first and last name. While set, it
     * replaces the loaded object and supplies values for blank inputs.
     */
    private Person duplicatePerson;
    private Person duplicateDoc;
    private Person duplicateCallPerson;

    /**
     * Type flags used for new rows and to decide which fields are hidden; onCreate overwrites this
     * from the "extra_type" extra, defaulting to the client type.
     */
    private byte mType = Person.TYPE_UNDEFINED;

    /**
     * Simple class name of the calling activity; when it equals PersonListActivity's name, saved
     * rows get the client type.
     */
    private String fromActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_edit2);
        setTitle(R.string.personAddLabel);
        enableSave(true);
        enableBack(false);

        // May be null when the caller sets no extra; the comparison in saveInternal calls equals
        // on the constant, so null simply fails to match.
        fromActivity = getIntent().getStringExtra(FROM_ACTIVITY);

        mType = getIntent().getByteExtra("extra_type", Person.TYPE_CLIENT);

        final SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();

        actvFirstname = (AutoCompleteTextView) findViewById(R.id.firstname_auto);
        actvLastname = (AutoCompleteTextView) findViewById(R.id.lastname_auto);

        // Each autocomplete field gets its own cursor, because NamesAdapter.changeCursor closes
        // the cursor it replaces and a shared one would be closed under another adapter.
        Cursor c = db.query("persons", Person.DISPLAY_NAME_COLUMN, null, null, null, null, "displayName");
        startManagingCursor(c);

        CursorAdapter firstNamesAdapter = new NamesAdapter(this, R.layout.auto_list_item, c, new String[] { "displayName" }, new int[] { R.id.name });
        // The true flag marks a first-name field, so runQuery appends the last name typed so far
        // to the LIKE pattern.
        firstNamesAdapter.setFilterQueryProvider(new DisplaynameFilterQueryProvider(PersonEditActivity2.this, Person.TYPE_CLIENT, true));
        actvFirstname.setAdapter(firstNamesAdapter);
        // A threshold of 0 is treated as 1 by AutoCompleteTextView, so suggestions start after the
        // first character.
        actvFirstname.setThreshold(0);
        // One listener serves both name fields of a group, since picking a suggestion in either
        // field loads the same row.
        AdapterView.OnItemClickListener autoCompleteDisplayNameOnItemClickListener = new AutoCompleteDisplayNameOnItemClickListener(this, Person.TYPE_CLIENT);
        actvFirstname.setOnItemClickListener(autoCompleteDisplayNameOnItemClickListener);

        Cursor lc = db.query("persons", Person.DISPLAY_NAME_COLUMN, null, null, null, null, "displayName");
        startManagingCursor(lc);

        CursorAdapter lastNamesAdapter = new NamesAdapter(this, R.layout.auto_list_item, lc, new String[] { "displayName" }, new int[] { R.id.name });
        lastNamesAdapter.setFilterQueryProvider(new DisplaynameFilterQueryProvider(PersonEditActivity2.this, Person.TYPE_CLIENT, false));
        actvLastname.setAdapter(lastNamesAdapter);
        actvLastname.setThreshold(0);
        actvLastname.setOnItemClickListener(autoCompleteDisplayNameOnItemClickListener);

        etStreet = (EditText) findViewById(R.id.street);
        etZip = (EditText) findViewById(R.id.zip);
        etCity = (EditText) findViewById(R.id.city);
        etPhone = (EditText) findViewById(R.id.phone);
        etNotes = (EditText) findViewById(R.id.notes);

        lblMail = (TextView) findViewById(R.id.lbl_mail);
        etMail = (EditText) findViewById(R.id.mail);

        llBloodPressure = (LinearLayout) findViewById(R.id.ll_bloodpressure);
        etWeight = (EditText) findViewById(R.id.weight);
        etAge = (EditText) findViewById(R.id.age);
        etHeight = (EditText) findViewById(R.id.height);
        rbSexFemale = (RadioButton) findViewById(R.id.female);
        rbSexMale = (RadioButton) findViewById(R.id.male);

        actvDocFirstname = (AutoCompleteTextView) findViewById(R.id.doc_firstname_auto);
        actvDocLastname = (AutoCompleteTextView) findViewById(R.id.doc_lastname_auto);
        etDocPhone = (EditText) findViewById(R.id.doc_phone);
        etDocMail = (EditText) findViewById(R.id.doc_mail);

        Cursor dc = db.query("persons", Person.DISPLAY_NAME_COLUMN, null, null, null, null, "displayName");
        startManagingCursor(dc);

        CursorAdapter docFirstNamesAdapter = new NamesAdapter(this, R.layout.auto_list_item, dc, new String[] { "displayName" }, new int[] { R.id.name });
        docFirstNamesAdapter.setFilterQueryProvider(new DisplaynameFilterQueryProvider(PersonEditActivity2.this, Person.TYPE_DOC, true));
        actvDocFirstname.setAdapter(docFirstNamesAdapter);
        actvDocFirstname.setThreshold(0);
        AdapterView.OnItemClickListener docAutoCompleteDisplayNameOnItemClickListener = new AutoCompleteDisplayNameOnItemClickListener(this, Person.TYPE_DOC);
        actvDocFirstname.setOnItemClickListener(docAutoCompleteDisplayNameOnItemClickListener);

        Cursor ldc = db.query("persons", Person.DISPLAY_NAME_COLUMN, null, null, null, null, "displayName");
        startManagingCursor(ldc);

        CursorAdapter docLastNamesAdapter = new NamesAdapter(this, R.layout.auto_list_item, ldc, new String[] { "displayName" }, new int[] { R.id.name });
        docLastNamesAdapter.setFilterQueryProvider(new DisplaynameFilterQueryProvider(PersonEditActivity2.this, Person.TYPE_DOC, false));
        actvDocLastname.setAdapter(docLastNamesAdapter);
        actvDocLastname.setThreshold(0);
        actvDocLastname.setOnItemClickListener(docAutoCompleteDisplayNameOnItemClickListener);

        actvCallPersonFirstname = (AutoCompleteTextView) findViewById(R.id.call_person_firstname_auto);
        actvCallPersonLastname = (AutoCompleteTextView) findViewById(R.id.call_person_lastname_auto);
        etCallPersonPhone = (EditText) findViewById(R.id.call_person_phone);

        Cursor cc = db.query("persons", Person.DISPLAY_NAME_COLUMN, null, null, null, null, "displayName");
        startManagingCursor(cc);

        CursorAdapter callFirstNamesAdapter = new NamesAdapter(this, R.layout.auto_list_item, cc, new String[] { "displayName" }, new int[] { R.id.name });
        callFirstNamesAdapter.setFilterQueryProvider(new DisplaynameFilterQueryProvider(PersonEditActivity2.this, Person.TYPE_CALL_PERSON, true));
        actvCallPersonFirstname.setAdapter(callFirstNamesAdapter);
        actvCallPersonFirstname.setThreshold(0);
        AdapterView.OnItemClickListener callAutoCompleteDisplayNameOnItemClickListener = new AutoCompleteDisplayNameOnItemClickListener(this, Person.TYPE_CALL_PERSON);
        actvCallPersonFirstname.setOnItemClickListener(callAutoCompleteDisplayNameOnItemClickListener);

        Cursor lcc = db.query("persons", Person.DISPLAY_NAME_COLUMN, null, null, null, null, "displayName");
        startManagingCursor(lcc);

        CursorAdapter callLastNamesAdapter = new NamesAdapter(this, R.layout.auto_list_item, lcc, new String[] { "displayName" }, new int[] { R.id.name });
        callLastNamesAdapter.setFilterQueryProvider(new DisplaynameFilterQueryProvider(PersonEditActivity2.this, Person.TYPE_CALL_PERSON, false));
        actvCallPersonLastname.setAdapter(callLastNamesAdapter);
        actvCallPersonLastname.setThreshold(0);
        actvCallPersonLastname.setOnItemClickListener(callAutoCompleteDisplayNameOnItemClickListener);

        // -1 marks a new person; any other value is a row id to load, and fillFields finishes the
        // activity if no such row exists.
        long personId = getIntent().getLongExtra("_id", -1);
        if (personId != -1) {
            fillFields(personId);
        }
        else {
            person = new Person();
        }

        // Delete is offered only for a stored row; a new Person keeps id 0 and so leaves the
        // button disabled.
        enableDelete(null != person && 0 < person.id);
        // Reflects only the address loaded from the database, not text typed later.
        enablePlace(hasPlaceInformation());

        hideFields();
    }

    /**
     * Hide all fields that are not allowed to edit by the type
     * that can be passed by the intent
     */
    private void hideFields() {
        // The undefined and client types keep the full form; any other type reduces it to name,
        // phone and possibly mail, hiding address, notes, body data and the doc and call-person
        // sections.
        if (mType != Person.TYPE_UNDEFINED && mType != Person.TYPE_CLIENT) {
            findViewById(R.id.lbl_street).setVisibility(View.GONE);
            findViewById(R.id.lbl_zip).setVisibility(View.GONE);
            findViewById(R.id.lbl_city).setVisibility(View.GONE);
            findViewById(R.id.lbl_notes).setVisibility(View.GONE);
            etStreet.setVisibility(View.GONE);
            etZip.setVisibility(View.GONE);
            etCity.setVisibility(View.GONE);
            etNotes.setVisibility(View.GONE);
            llBloodPressure.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            findViewById(R.id.doc_label).setVisibility(View.GONE);
            findViewById(R.id.ll_doc).setVisibility(View.GONE);
            findViewById(R.id.call_person_label).setVisibility(View.GONE);
            findViewById(R.id.ll_call_person).setVisibility(View.GONE);

            // Type values are bit flags, so a row that is both a doc and a call person still shows
            // the mail field.
            if ((mType & Person.TYPE_DOC) > 0) {
                lblMail.setVisibility(View.VISIBLE);
                etMail.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the person row and, when its doc or call-person id is set, those rows too, filling
     * each section of the form. Missing linked rows are only logged and their sections stay empty.
     * A missing main row ends the activity with RESULT_CANCELED.
     */
    private void fillFields(long id) {
        final SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
        Cursor c = db.query("persons", Person.ALL_COLUMNS, "persons._id = ?", PlustimeDatabase.toStringArray(id),
                null, null, null);
        startManagingCursor(c);
        if (c.moveToNext()) {
            person = new Person(c);
            // Editing an existing person keeps the keyboard closed on entry, since the fields are
            // already filled.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            fillPersonFields(person);

            if (person.isDocSet()) {
                c = db.query("persons", Person.COMMON_COLUMNS, "persons._id = ?", person.getWhereArgsDocId(),
                        null, null, null);
                startManagingCursor(c);
                if (c.moveToNext()) {
                    doc = Person.createPerson(c);
                    // Attaching the loaded doc to person.doc lets createPerson see it as formerDoc
                    // later and drop the doc's type when the link is removed.
                    person.doc = doc;
                    fillDocFields(doc);
                }
                else {
                    Log.e(TAG, "Could not find doc with id '" + person.docIdAsString() + "' in database.");
                }
            }

            if (person.isCallPersonSet()) {
                c = db.query("persons", Person.COMMON_COLUMNS, "persons._id = ?", person.getWhereArgsCallPersonId(),
                        null, null, null);
                startManagingCursor(c);
                if (c.moveToNext()) {
                    callPerson = Person.createPerson(c);
                    person.callPerson = callPerson;
                    fillCallPersonFields(callPerson);
                }
                else {
                    Log.e(TAG, "Could not find call person with id '" + person.callPersonIdAsString() + "' in database.");
                }
            }

        }
        else {
            Log.e(TAG, "Could not find person with id '" + id + "' in database.");
            Toast.makeText(this, R.string.personLoadFailure, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Also used when a client suggestion is picked, so it must work for a Person that is not the
     * one held in the person field.
     */
    private void fillPersonFields(Person person) {
        actvFirstname.setText(person.firstname);
        actvLastname.setText(person.lastname);

        etStreet.setText(person.street);
        etZip.setText(person.zip);
        etCity.setText(person.city);
        etPhone.setText(person.phone);
        etNotes.setText(person.notes);
        etMail.setText(person.mail);

        // Only clients make the body-data block visible; for other types it keeps whatever
        // visibility hideFields or the layout gave it.
        if (person.isClient()) {
            llBloodPressure.setVisibility(View.VISIBLE);
        }
        // Unset integers are shown as "0"; the numeric getters treat 0 as empty and may then fall
        // back to the duplicate's value.
        etWeight.setText(String.valueOf(person.weight));
        etAge.setText(String.valueOf(person.age));
        etHeight.setText(String.valueOf(person.height));
        // Any sex value other than female, including null, checks the male button.
        if (person.isFemale()) {
            rbSexFemale.setChecked(true);
            rbSexMale.setChecked(false);
        }
        else {
            rbSexFemale.setChecked(false);
            rbSexMale.setChecked(true);
        }

        setTitle(getString(R.string.person_label, person.firstname, person.lastname));
    }

    private void fillDocFields(Person person) {
        if (null != person) {
            actvDocFirstname.setText(person.firstname);
            actvDocLastname.setText(person.lastname);
            etDocPhone.setText(person.phone);
            etDocMail.setText(person.mail);
        }
    }

    private void fillCallPersonFields(Person person) {
        if (null != person) {
            actvCallPersonFirstname.setText(person.firstname);
            actvCallPersonLastname.setText(person.lastname);
            etCallPersonPhone.setText(person.phone);
        }
    }

    public void onClickSave(View v) {
        save();
    }

    /**
     * Stores a doc or call person from a name and phone; returns null without touching the
     * database when both names are blank, which leaves the main person unlinked. A null person or
     * id 0 leads to an insert, otherwise the existing row is updated. Example: blank first name
     * and last name "Berg" still saves, since only one name must be non-blank.
     */
    private Person createPerson(Person person, String firstname, String lastname, String phone, byte type, String mail) {
        Person p = null;

        if (!StringUtils.isBlank(firstname) || !StringUtils.isBlank(lastname)) {
            long id = 0L;

            if (person == null) {
                person = new Person();
            }
            else {
                id = person.id;
            }
            person.firstname = firstname;
            person.lastname = lastname;
            person.phone = phone;
            // Adds the given flag to the row's existing types rather than replacing them, so a
            // person can be a doc and a call person at once.
            person.addType(type);
            // Mail is written only for rows that carry the doc type, so a call person's stored
            // mail is left as it is.
            if (person.isDoc()) {
                person.mail = mail;
            }

            final SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
            final ContentValues values = new ContentValues();
            values.put("firstname", person.firstname);
            values.put("lastname", person.lastname);
            values.put("phone", person.phone);
            values.put("type", person.getType());
            if (person.isDoc()) {
                values.put("mail", person.mail);
            }

            if (0L == id) {
                // insertOrThrow raises SQLException on failure instead of returning -1, so a
                // failed insert never leaves -1 in person.id.
                id = db.insertOrThrow("persons", null, values);

                person.id = id;
            }
            else {
                // A user edit clears the import id of the row and of its doses; the update is
                // matched by the row id.
                values.putNull("import_id");

                db.update("persons", values, "persons._id = ?", person.getWhereArgsId());

                // clear the import id of the person's doses as well
                ContentValues doseValues = new ContentValues(1);
                doseValues.putNull(Dose.IMPORT_ID);
                db.update("doses", doseValues, Dose.WHERE_PERSON_ID, person.getWhereArgsId());
            }

            p = person;
        }

        return p;
    }

    /**
     * Writes the main person with all form values and its links to doc and call person, returning
     * the same object with its id set. Insert versus update follows the same id rule as the short
     * overload. When a link is removed from a stored person, the linked row loses its doc or
     * call-person type if no other person still points to it.
     */
    private Person createPerson(Person person, String firstname, String lastname, String street, String zip,
            String city, String phone, String notes, byte type, Person doc, Person callPerson, String mail,
            int weight, int age, int height, String sex) {
        long id = 0L;

        if (person == null) {
            person = new Person();
        }
        else {
            id = person.id;
        }
        person.firstname = firstname;
        person.lastname = lastname;
        person.street = street;
        person.zip = zip;
        person.city = city;
        person.phone = phone;
        person.notes = notes;
        person.addType(type);

        person.mail = mail;

        person.weight = weight;
        person.age = age;
        person.height = height;
        person.sex = sex;

        // Captured before the links are reassigned below, so the previous doc and call person are
        // still known when deciding whether to strip their types.
        Person formerDoc = person.doc;
        Person formerCallPerson = person.callPerson;

        // When the form matched an existing person by name, that row's stored links are kept and
        // the doc and call person from the form are not attached.
        if (!isDuplicatedPerson()) {
            person.doc = doc;
            person.callPerson = callPerson;
        }

        final SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
        final ContentValues values = new ContentValues();
        values.put("firstname", person.firstname);
        values.put("lastname", person.lastname);
        values.put("street", person.street);
        values.put("zip", person.zip);
        values.put("city", person.city);
        values.put("phone", person.phone);
        values.put("notes", person.notes);
        values.put("mail", person.mail);
        values.put("weight", person.weight);
        values.put("age", person.age);
        values.put("height", person.height);
        values.put("sex", person.sex);
        values.put("type", person.getType());
        if (person.doc != null) {
            values.put("docId", person.doc.id);
        }
        else {
            // Only a stored person can have an old link to clear; a new row simply omits docId.
            if (id != 0L && person.doc == null) {
                values.putNull("docId");

                // doc gets reset here; drop its doc type if this person was its only one
                if (formerDoc != null) {
                    // The count runs before this person's own row is updated, so its old reference
                    // is still counted. Example: a doc linked only to this client gives 1 and
                    // loses the doc type; a doc linked to two clients gives 2 and keeps it.
                    Cursor c = db.query("persons", Person.ALL_COLUMNS, "persons.docId = ?", formerDoc.getWhereArgsId(),
                            null, null, null);
                    startManagingCursor(c);
                    int count = c.getCount();

                    if (count == 1) {
                        formerDoc.removeType(Person.TYPE_DOC);

                        ContentValues docValues = new ContentValues();
                        docValues.put("type", formerDoc.getType());
                        db.update("persons", docValues, "persons._id = ?", formerDoc.getWhereArgsId());
                    }
                }
            }
        }
        if (person.callPerson != null) {
            values.put("callPersonId", person.callPerson.id);
        }
        else {
            if (id != 0L && person.callPerson == null) {
                values.putNull("callPersonId");

                // call person gets reset here; drop its call person type if this person was its only one
                if (formerCallPerson != null) {
                    // Same rule as for the doc: the call-person type is dropped only when this
                    // person was the last one pointing to that row.
                    Cursor c = db.query("persons", Person.ALL_COLUMNS, "persons.callPersonId = ?", PlustimeDatabase.toStringArray(formerCallPerson.id),
                            null, null, null);
                    startManagingCursor(c);
                    int count = c.getCount();

                    if (count == 1) {
                        formerCallPerson.removeType(Person.TYPE_CALL_PERSON);

                        ContentValues cPValues = new ContentValues();
                        cPValues.put("type", formerCallPerson.getType());
                        db.update("persons", cPValues, "persons._id = ?", formerCallPerson.getWhereArgsId());
                    }
                }
            }
        }

        // id was read before any field changed, so a person picked from suggestions with id reset
        // to 0 and no duplicate match is inserted as a new row.
        if (0L == id) {
            id = db.insertOrThrow("persons", null, values);

            person.id = id;
        }
        else {
            values.putNull("import_id");

            db.update("persons", values, "persons._id = ?", person.getWhereArgsId());

            // clear the import id of the person's doses as well
            ContentValues doseValues = new ContentValues(1);
            doseValues.putNull(Dose.IMPORT_ID);
            db.update("doses", doseValues, Dose.WHERE_PERSON_ID, person.getWhereArgsId());
        }

        return person;
    }

    private String getFirstname() {
        return actvFirstname.getText().toString();
    }

    private String getLastname() {
        return actvLastname.getText().toString();
    }

    private String getDocFirstname() {
        return actvDocFirstname.getText().toString();
    }

    private String getDocLastname() {
        return actvDocLastname.getText().toString();
    }

    private String getCallPersonFirstname() {
        return actvCallPersonFirstname.getText().toString();
    }

    private String getCallPersonLastname() {
        return actvCallPersonLastname.getText().toString();
    }

    /**
     * Save sequence: validate the names, clear duplicates left from an earlier attempt, look up
     * name matches for the person, doc and call person, then write. A failed validation only shows
     * a toast and keeps the activity open.
     */
    private void save() {
        if (validate()) {
            // Without this reset, a match found on an earlier save attempt would still redirect
            // the write after the names were changed.
            resetDuplicates();
            if (!(checkDuplicates(getFirstname(), getLastname(), person, Person.TYPE_CLIENT)
                    || checkDuplicates(getDocFirstname(), getDocLastname(), doc, Person.TYPE_DOC)
                    || checkDuplicates(getCallPersonFirstname(), getCallPersonLastname(), callPerson, Person.TYPE_CALL_PERSON))) {
                saveInternal();
            }
        }
    }

    private void resetDuplicates() {
        duplicatePerson = null;
        duplicateDoc = null;
        duplicateCallPerson = null;
    }

    /**
     * Writes all rows and closes the activity with RESULT_OK. Objects are picked first, preferring
     * name matches, then each is passed to createPerson with the current inputs.
     */
    private void saveInternal() {
        Person p = getPersonToSave();
        Person d = getDocToSave();
        Person cp = getCallPersonToSave();

        byte type;

        if (PersonListActivity.class.getSimpleName().equals(fromActivity)) {
            type = Person.TYPE_CLIENT;
        }
        else {
            // A stored person keeps its current type flags; a new one takes the type passed in the
            // intent.
            type = p != null && 0L != p.id ? p.getType() : mType;
        }

        // Doc and call person are saved first so their new ids can be written into the main row's
        // docId and callPersonId.
        d = createPerson(d, getDocFirstname(), getDocLastname(), getDocPhone(), Person.TYPE_DOC, getDocMail());
        cp = createPerson(cp, getCallPersonFirstname(), getCallPersonLastname(), getCallPersonPhone(), Person.TYPE_CALL_PERSON, null);
        createPerson(p, getFirstname(), getLastname(), getStreet(), getZip(),
                getCity(), getPhone(), getNotes(), type, d, cp, getMail(),
                getWeight(), getAge(), getHeight(), getSex());

        Toast.makeText(this, R.string.personSaveSuccess, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    private Person getPersonToSave() {
        return duplicatePerson != null ? duplicatePerson : person;
    }

    private boolean isDuplicatedPerson() {
        return duplicatePerson != null;
    }

    private Person getDocToSave() {
        return duplicateDoc != null ? duplicateDoc : doc;
    }

    private Person getCallPersonToSave() {
        return duplicateCallPerson != null ? duplicateCallPerson : callPerson;
    }

    /**
     * Each string getter returns the field text and substitutes the duplicate's non-blank value
     * only when the text is blank, so typed text always wins over the stored row. Example: empty
     * street with a duplicate holding a street returns that street.
     */
    private String getStreet() {
        String value = etStreet.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicatePerson != null && StringUtils.isNotBlank(duplicatePerson.street)) {
                value = duplicatePerson.street;
            }
        }
        return value;
    }

    private String getZip() {
        String value = etZip.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicatePerson != null && StringUtils.isNotBlank(duplicatePerson.zip)) {
                value = duplicatePerson.zip;
            }
        }
        return value;
    }

    private String getCity() {
        String value = etCity.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicatePerson != null && StringUtils.isNotBlank(duplicatePerson.city)) {
                value = duplicatePerson.city;
            }
        }
        return value;
    }

    private String getPhone() {
        String value = etPhone.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicatePerson != null && StringUtils.isNotBlank(duplicatePerson.phone)) {
                value = duplicatePerson.phone;
            }
        }
        return value;
    }

    private String getNotes() {
        String value = etNotes.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicatePerson != null && StringUtils.isNotBlank(duplicatePerson.notes)) {
                value = duplicatePerson.notes;
            }
        }
        return value;
    }

    private String getMail() {
        String value = etMail.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicatePerson != null && StringUtils.isNotBlank(duplicatePerson.mail)) {
                value = duplicatePerson.mail;
            }
        }
        return value;
    }

    /**
     * Non-numeric or empty text throws NumberFormatException, which is logged and leaves 0. Then 0
     * falls back to the duplicate's value. Example: "" gives 0, and a duplicate weight of 70
     * returns 70.
     */
    private int getWeight() {
        int value = 0;
        try {
            value = Integer.parseInt(etWeight.getText().toString());
        }
        catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (value == 0) {
            if (duplicatePerson != null && duplicatePerson.weight != 0) {
                value = duplicatePerson.weight;
            }
        }
        return value;
    }

    private int getAge() {
        int value = 0;
        try {
            value = Integer.parseInt(etAge.getText().toString());
        }
        catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (value == 0) {
            if (duplicatePerson != null && duplicatePerson.age != 0) {
                value = duplicatePerson.age;
            }
        }
        return value;
    }

    private int getHeight() {
        int value = 0;
        try {
            value = Integer.parseInt(etHeight.getText().toString());
        }
        catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (value == 0) {
            if (duplicatePerson != null && duplicatePerson.height != 0) {
                value = duplicatePerson.height;
            }
        }
        return value;
    }

    /**
     * Unlike the other getters, a duplicate with a non-blank sex overrides the radio selection
     * even when the user chose otherwise.
     */
    private String getSex() {
        String s = rbSexFemale.isChecked() ? "female" : "male";
        if (duplicatePerson != null) {
            s = StringUtils.isNotBlank(duplicatePerson.sex) ? duplicatePerson.sex : s;
        }
        return s;
    }

    private String getDocPhone() {
        String value = etDocPhone.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicateDoc != null && StringUtils.isNotBlank(duplicateDoc.phone)) {
                value = duplicateDoc.phone;
            }
        }
        return value;
    }

    private String getDocMail() {
        String value = etDocMail.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicateDoc != null && StringUtils.isNotBlank(duplicateDoc.mail)) {
                value = duplicateDoc.mail;
            }
        }
        return value;
    }

    private String getCallPersonPhone() {
        String value = etCallPersonPhone.getText().toString();
        if (StringUtils.isBlank(value)) {
            if (duplicateCallPerson != null && StringUtils.isNotBlank(duplicateCallPerson.phone)) {
                value = duplicateCallPerson.phone;
            }
        }
        return value;
    }

    /**
     * Only runs a lookup when the given object is not stored yet, meaning it is null or has id 0.
     * The lookup matches exact first and last names and ignores type. The first matching row goes
     * into the duplicate field chosen by type. An unknown type records nothing.
     */
    private boolean checkDuplicates(String firstname, String lastname, Person person, int type) {
        boolean duplicated = false;

        if (person == null || 0L == person.id) {
            final SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
            // Blank names still query with empty strings, which matches only rows whose stored
            // names are empty strings.
            Cursor c = db.query("persons", Person.ALL_COLUMNS, "persons.firstname = ? AND persons.lastname = ?", new String[] { firstname, lastname }, null,
                    null, null);
            startManagingCursor(c);
            if (c.moveToNext()) {
                switch (type) {
                case Person.TYPE_CLIENT:
                    duplicatePerson = new Person(c);
                    break;
                case Person.TYPE_DOC:
                    duplicateDoc = new Person(c);
                    break;
                case Person.TYPE_CALL_PERSON:
                    duplicateCallPerson = new Person(c);
                    break;
                default:
                    break;
                }
            }
        }

        return duplicated;
    }

    /**
     * The person's first and last name are both required. For doc and call person, the two names
     * must be given together or both left blank. All problems are collected into one toast and any
     * problem returns false.
     */
    private boolean validate() {
        boolean validation = true;

        StringBuilder builder = new StringBuilder();

        if (StringUtils.isBlank(getFirstname())) {
            appendMsg(getString(R.string.msg_err_missing, getString(R.string.msg_err_missing_person, getString(R.string.firstname))), builder);
        }
        if (StringUtils.isBlank(getLastname())) {
            appendMsg(getString(R.string.msg_err_missing, getString(R.string.msg_err_missing_person, getString(R.string.lastname))), builder);
        }

        if (StringUtils.isBlank(getDocFirstname()) && StringUtils.isNotBlank(getDocLastname())) {
            appendMsg(getString(R.string.msg_err_missing, getString(R.string.msg_err_missing_doc, getString(R.string.firstname))), builder);
        }
        if (StringUtils.isBlank(getDocLastname()) && StringUtils.isNotBlank(getDocFirstname())) {
            appendMsg(getString(R.string.msg_err_missing, getString(R.string.msg_err_missing_doc, getString(R.string.lastname))), builder);
        }

        if (StringUtils.isBlank(getCallPersonFirstname()) && StringUtils.isNotBlank(getCallPersonLastname())) {
            appendMsg(getString(R.string.msg_err_missing, getString(R.string.msg_err_missing_call_person, getString(R.string.firstname))), builder);
        }
        if (StringUtils.isBlank(getCallPersonLastname()) && StringUtils.isNotBlank(getCallPersonFirstname())) {
            appendMsg(getString(R.string.msg_err_missing, getString(R.string.msg_err_missing_call_person, getString(R.string.lastname))), builder);
        }

        String msg = builder.toString();
        if (StringUtils.isNotBlank(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            validation = false;
        }

        return validation;
    }

    /**
     * Puts a newline before every message except the first, so the toast shows one problem per
     * line.
     */
    private void appendMsg(String msg, StringBuilder builder) {
        if (StringUtils.isNotBlank(builder.toString())) {
            builder.append("\n");
        }
        builder.append(msg);
    }

    private void delete() {
        showConfirmDeleteDialog(person);
    }

    /**
     * Any one of street, zip or city is enough to enable the map action.
     */
    private boolean hasPlaceInformation() {
        return null != person && (!StringUtils.isEmpty(person.street) || !StringUtils.isEmpty(person.zip) || !StringUtils.isEmpty(person.city));
    }

    private void showPlaceOnMap() {
        // Uses the getters, so blank address fields may be filled from a duplicate only after a
        // save attempt set one.
        String address = new StringBuilder(getStreet()).append(" ").append(getZip()).append(" ").append(getCity()).toString();
        // A geo URI with coordinates 0,0 and a q parameter asks the map app to search the encoded
        // address instead of showing a fixed point.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        startActivity(intent);
    }

    @Override
    public void onSave(View v) {
        save();
    }

    @Override
    public void onDelete(View v) {
        delete();
    }

    @Override
    public void onPlace(View v) {
        showPlaceOnMap();
    }

    @Override
    public void onHelp(View v) {
        HelpWebViewActivity.startHelpPersonMasterDataActivity(this);
    }

    private class NamesAdapter extends SimpleCursorAdapter {
        public NamesAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // The replaced cursor gets closed, so the activity stops managing it first.
            stopManagingCursor(getCursor());
            super.changeCursor(cursor);
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // Supplies the text put into the field when a suggestion is picked, so the field
            // receives the whole display name.
            return cursor.getString(cursor.getColumnIndex("displayName"));
        }
    }

    /**
     * Builds the autocomplete query for one name field. The type only selects which sibling field
     * supplies the other name; the SQL itself does not filter by type.
     */
    private class DisplaynameFilterQueryProvider implements FilterQueryProvider {
        private final Context context;
        private final int type;
        private final boolean isFirstname;

        public DisplaynameFilterQueryProvider(Context context, int type, boolean isFirstname) {
            this.context = context;
            this.type = type;
            this.isFirstname = isFirstname;
        }

        public Cursor runQuery(CharSequence constraint) {
            String selection = null;
            String[] selectionArgs = null;

            // A null constraint leaves selection and args null, which returns every person ordered
            // by display name.
            if (constraint != null) {
                String name = "";

                switch (type) {
                case Person.TYPE_CLIENT:
                    if (isFirstname) {
                        name = actvLastname.getText().toString();
                    }
                    else {
                        name = actvFirstname.getText().toString();
                    }
                    break;
                case Person.TYPE_DOC:
                    if (isFirstname) {
                        name = actvDocLastname.getText().toString();
                    }
                    else {
                        name = actvDocFirstname.getText().toString();
                    }
                    break;
                case Person.TYPE_CALL_PERSON:
                    if (isFirstname) {
                        name = actvCallPersonLastname.getText().toString();
                    }
                    else {
                        name = actvCallPersonFirstname.getText().toString();
                    }
                    break;
                default:
                    break;
                }

                selection = "displayName LIKE ?";
                if (isFirstname) {
                    // Example: typing "An" into a first-name field while the last name is "Berg"
                    // gives the pattern "%An%Berg", which matches names that contain "An" and end
                    // with "Berg".
                    selectionArgs = new String[] { "%" + constraint.toString() + "%" + name };
                }
                else {
                    // For a last-name field the other name becomes the prefix: first name "Anna"
                    // and typed "Be" give "Anna%Be%".
                    selectionArgs = new String[] { name + "%" + constraint.toString() + "%" };
                }
            }
            final SQLiteDatabase db = PlustimeDatabase.getInstance(context).getDatabase();
            Cursor c = db.query("persons", Person.DISPLAY_NAME_COLUMN, selection, selectionArgs, null, null, "displayName");
            // The activity manages the cursor until NamesAdapter.changeCursor stops managing it on
            // the next replacement.
            startManagingCursor(c);
            return c;
        }
    }

    private class AutoCompleteDisplayNameOnItemClickListener implements AdapterView.OnItemClickListener {

        private final Context context;
        private final int type;

        public AutoCompleteDisplayNameOnItemClickListener(Context context, int type) {
            this.context = context;
            this.type = type;
        }

        /**
         * The id argument is the _id of the picked suggestion row. That row is loaded in full and
         * copied into the form section for this listener's type; a missing row ends the activity.
         */
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            final SQLiteDatabase db = PlustimeDatabase.getInstance(context).getDatabase();
            Cursor c = db.query("persons", Person.ALL_COLUMNS, "persons._id = ?", PlustimeDatabase.toStringArray(id), null, null, null);
            startManagingCursor(c);
            if (c.moveToNext()) {
                Person selectedPerson = new Person(c);

                switch (type) {
                case Person.TYPE_CLIENT:
                    // Resetting the id makes save() treat the pick as unsaved, so checkDuplicates
                    // runs and, if the names are unchanged, maps it back to the stored row through
                    // duplicatePerson.
                    selectedPerson.id = 0;
                    fillPersonFields(selectedPerson);
                    // fillDocFields and fillCallPersonFields ignore null, so a picked client
                    // without linked rows leaves those sections as they were.
                    fillDocFields(selectedPerson.doc);
                    fillCallPersonFields(selectedPerson.callPerson);
                    person = selectedPerson;
                    break;
                case Person.TYPE_DOC:
                    fillDocFields(selectedPerson);
                    // A picked doc or call person keeps its stored id, so saving updates that row
                    // instead of inserting a new one.
                    doc = selectedPerson;
                    break;
                case Person.TYPE_CALL_PERSON:
                    fillCallPersonFields(selectedPerson);
                    callPerson = selectedPerson;
                    break;
                default:
                    break;
                }
            }
            else {
                Log.e(TAG, "Could not select person with id: " + id);
                Toast.makeText(v.getContext(), R.string.personLoadFailure, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Asks for confirmation before deleting the given person. The dialog cannot be dismissed with
     * the back key, so one of its two buttons must be chosen.
     */
    private void showConfirmDeleteDialog(final Person person) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Context activity = this;
        builder.setMessage(R.string.delete_person).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                person.delete(activity, true, true);
                dialog.dismiss();
                // The result reports whether deletion took effect; the activity finishes either
                // way.
                if (person.isDeleted()) {
                    setResult(RESULT_OK);
                }
                else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each phone handler reads through the getter, so a blank field may dial a duplicate's number
     * after a save attempt found one.
     */
    public void onClickPhonePerson(View v) {
        startPhoneCall(getPhone());
    }

    public void onClickPhoneDoc(View v) {
        startPhoneCall(getDocPhone());
    }

    public void onClickPhoneCallPerson(View v) {
        startPhoneCall(getCallPersonPhone());
    }

    private void startPhoneCall(final String phone) {
        Uri uri = Uri.fromParts("tel", phone, null);
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(intent);
    }

}
