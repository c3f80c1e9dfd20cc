/*
 * Lists the stored persons with checkboxes, all checked at start, and exports the chosen ones
 * together with their doctor, call person, doses and drugs. export marshals each record into one
 * text line, and createFile encrypts that text under a fresh four-character code into a private
 * file. ExportAsyncTask then uploads the file to Dropbox off the UI thread. On success the code is
 * shown and saved in preferences so the info button can show it again; failures surface through
 * the error dialogs.
 */
package at.zallelia.plustime.impex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import at.zallelia.plustime.BaseListActivity;
import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.HelpWebViewActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.marshalling.Marshaller;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;

public class ExportActivity extends BaseListActivity implements Impex {
	private static final boolean D = false;
	private static final String TAG = ExportActivity.class.getSimpleName();
	/**
	 * Preference key holding the code of the last successful export; onCreate reads it to decide
	 * whether the info button is enabled.
	 */
	private static final String PREF_EXPORT_CODE = "exportCode";
	

	/**
	 * Accumulates the marshalled lines of one export; export replaces it with a new builder on
	 * each run and createFile encrypts its whole content.
	 */
	private StringBuilder builder = null;

	private ListView exportPersonView;
	private ProgressDialog mProgressDialog;

	private File mFileToTransmit;
	/**
	 * Code of the current or last export: loaded from preferences in onCreate, replaced by
	 * createFile on every export, and shown by showCode.
	 */
	private String mCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.d(TAG, "++ ON CREATE ++");

		setContentView(R.layout.impex_export);
		// set title
		String[] titles = getResources().getStringArray(R.array.impex_options);
		setTitle(titles[1]);
		
		enableBack(false);
		enableImportExport(true);
		enableSelectAll(true);
		
		mCode = ExtendedReminderConfigActivity.getSharedPreferences(this).getString(PREF_EXPORT_CODE, null);
		enableInfo(mCode != null);
		
		viewList();
	}

	/**
	 * Starts true because viewList checks every row; onSelectAll toggles it, so the first press
	 * unchecks all rows.
	 */
	private boolean allSelected = true;
	private void viewList() {
		exportPersonView = (ListView) findViewById(android.R.id.list);

		SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();

		Cursor cursor = db.query("persons", Person.ALL_COLUMNS, "1 & type > 0", null, null, null,
				"persons.lastname, persons.firstname");
		// A managed cursor is deactivated, requeried and closed by the activity along its own
		// lifecycle.
		startManagingCursor(cursor);

		CursorAdapter adapter = new PersonExportAdapter(this, cursor);
		exportPersonView.setItemsCanFocus(false);
		// Multiple choice mode makes the ListView track checked rows, which getCheckItemIds in
		// export relies on.
		exportPersonView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		exportPersonView.setAdapter(adapter);
		
		// Every person starts checked, so an export without changes sends all of them.
		for (int i =0;i< exportPersonView.getCount();i++) {
			exportPersonView.setItemChecked(i, true);
		}
	}

	public void onClickExport(View v) {
		export();
	}

	private void export() {
		// With no row checked nothing happens: no progress dialog, no file and no message.
		if (isPersonsSelected()) {
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.impex_export_progress_msg));
			mProgressDialog.show();

			builder = new StringBuilder();

			// These are the adapter's row ids, i.e. the cursor's _id values, loaded below as
			// person ids.
			long[] checkedIds = exportPersonView.getCheckItemIds();
			// Persons go into a set so someone who is both selected and another person's doctor or
			// call person is sent once, as far as Person's equality matches the two loaded copies;
			// the maps record which person each doctor and call person belongs to.
			Set<Person> personsToSend = new HashSet<Person>();
			Map<Person, Person> docsToAdd = new HashMap<Person, Person>();
			Map<Person, Person> callPersonsToAdd = new HashMap<Person, Person>();
			Set<Drug> drugsToSend = new HashSet<Drug>();
			List<Dose> dosesToSend = new ArrayList<Dose>();
			for (long id : checkedIds) {
				Person person = Person.loadPerson(id, this);
				personsToSend.add(person);
				if (person.isDocSet()) {
					Person doc = Person.loadPerson(person.doc.id, this);
					personsToSend.add(doc);
					docsToAdd.put(person, doc);
				}
				if (person.isCallPersonSet()) {
					Person callPerson = Person.loadPerson(person.callPerson.id, this);
					personsToSend.add(callPerson);
					callPersonsToAdd.put(person, callPerson);
				}
				for (Dose dose : person.doses) {
					drugsToSend.add(dose.drug);
					dosesToSend.add(dose);
				}
			}
			// Output order is all person lines first, then doctor links, call person links, drugs
			// and doses, so each link line follows the lines of both persons it joins.
			for (Person person : personsToSend) {
				appendMessage(Marshaller.addPerson(person));
			}
			for (Person person : docsToAdd.keySet()) {
				appendMessage(Marshaller.addDoc(person, docsToAdd.get(person)));
			}
			for (Person person : callPersonsToAdd.keySet()) {
				appendMessage(Marshaller.addCallPerson(person, callPersonsToAdd.get(person)));
			}
			for (Drug drug : drugsToSend) {
				appendMessage(Marshaller.addDrug(drug, getContentResolver()));
			}
			for (Dose dose : dosesToSend) {
				appendMessage(Marshaller.addDose(dose));
			}
			// If writing the file fails, the error dialog is shown and no upload starts; creating
			// that dialog also dismisses the progress dialog.
			try {
				mFileToTransmit = createFile();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				showDialog(DIALOG_EXPORT_ERROR);
				return;
			}

			// The upload runs on a worker thread, and its result comes back in onPostExecute on
			// the UI thread.
			new ExportAsyncTask().execute();
			return;
		}

	}

	/**
	 * Sets the fixed access token pair from Impex on the shared session rather than authenticating
	 * interactively; it is called on the worker thread before each upload.
	 */
	private void dropboxLogin() {
		AndroidAuthSession session = getAPI().getSession();

		session.setAccessTokenPair(new AccessTokenPair(TOKEN_KEY, TOKEN_SECRET));
	}

	/**
	 * Called after every upload attempt, whether or not it succeeded.
	 */
	private void dropboxLogout() {
		// Remove credentials from the session
		getAPI().getSession().unlink();
	}

	/**
	 * Each marshalled record becomes one newline-terminated line; builder must already be set,
	 * which export does first.
	 */
	private void appendMessage(String message) {
		this.builder.append(message).append("\n");
	}

	private File createFile() throws Exception {
		// Four characters drawn from letters and digits with SecureRandom, then uppercased, e.g. a
		// draw of a7kQ becomes A7KQ; the same code is passed to Cipher both to derive the file
		// name and to encrypt the content.
		mCode = RandomStringUtils.random(4, 0, 0, true, true, null, new SecureRandom()).toUpperCase();
		String filename;
		BufferedOutputStream out = null;
		try {
			filename = Cipher.getInstance(mCode).simpleEncrypt(mCode);
			// MODE_PRIVATE keeps the file in app-private storage and overwrites an earlier file of
			// the same name; getFileStreamPath later returns that same location.
			out = new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE));
			
			// getBytes uses the platform default charset.
			out.write(Cipher.getInstance(mCode).encrypt(builder.toString().getBytes()));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
		
		return getFileStreamPath(filename);
	}

	@Override
	public void onHelp(View v) {
		HelpWebViewActivity.startHelpExportActivity(this);
	}

	@Override
	public void onSelectAll(View v) {
		setSelection(!allSelected);
		allSelected = !allSelected;
	}

	@Override
	public void onImportExport(View v) {
		export();
	}

	@Override
	public void onInfo(View v) {
		showCode();
	}

	private void setSelection(boolean selected) {
		for (int i = 0; i < exportPersonView.getCount(); i++) {
			exportPersonView.setItemChecked(i, selected);
		}
	}

	/**
	 * Stops at the first checked row; returns false for an empty list.
	 */
	private boolean isPersonsSelected() {
		for (int i = 0; i < exportPersonView.getCount(); i++) {
			if (exportPersonView.isItemChecked(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Created lazily by getAPI and reused for login, upload and logout within one export.
	 */
	private DropboxAPI<AndroidAuthSession> mApi;

	@Override
	public DropboxAPI<AndroidAuthSession> getAPI() {
		if (mApi == null) {
			AppKeyPair appKeys = new AppKeyPair(CONSUMER_KEY, CONSUMER_SECRET);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
			mApi = new DropboxAPI<AndroidAuthSession>(session);
		}

		return mApi;
	}

	/**
	 * Runs on the worker thread and uploads to the Dropbox root under the local file name. A null
	 * result means failure; otherwise the local copy is deleted. Any exception also yields false,
	 * and the progress dialog is then dismissed when the error dialog is created or prepared.
	 */
	private boolean transmitFile() {
		if (mFileToTransmit.exists()) {
			try {
				if (D) Log.d(TAG, "Upload file");
				FileInputStream inputStream = new FileInputStream(mFileToTransmit);
				DropboxAPI.Entry result;
				try {
					// No parent revision and no progress listener are passed.
					result = getAPI().putFile("/" + mFileToTransmit.getName(), inputStream, mFileToTransmit.length(), null, null);
				} finally {
					// The stream is closed even if the upload throws.
					inputStream.close();
				}
				if (result == null) {
					return false;
				} else {
					
					mFileToTransmit.delete();		
				}

				if (D) Log.d(TAG, "The uploaded file's rev is: " + result.rev);
			} catch (Exception e) {
				Log.e(TAG, "Error exporting file", e);
				return false;
			}
		} else {
			Log.d(TAG, "File " + mFileToTransmit.toString() + " does not exist");
		}
		mProgressDialog.dismiss();
		return true;
	}
	
	/**
	 * Shows the code, stores it in preferences and enables the info button; pressing OK also
	 * finishes the activity, including when the dialog was opened through onInfo.
	 */
	private void showCode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.impex_export_code_title)
    		.setMessage(Html.fromHtml(getString(R.string.impex_export_code_msg, mCode)))
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				ExportActivity.this.finish();
    			}
    		});
    	builder.create().show();
    	// commit writes the preference synchronously before returning.
    	ExtendedReminderConfigActivity.getSharedPreferences(this).edit().putString(PREF_EXPORT_CODE, mCode).commit();
    	enableInfo(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_EXPORT_ERROR:
			builder.setTitle(R.string.impex_error_title).setMessage(R.string.impex_export_error);
			break;
		case DIALOG_IMPEX_ERROR:
			builder.setTitle(R.string.impex_error_title).setMessage(R.string.impex_error);
			break;
		default:
			return super.onCreateDialog(id);
		}

		builder.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// The progress dialog from export is still showing when an error is reported, so it is
		// closed here.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// a dialog shown again skips onCreateDialog
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}


	/**
	 * Performs login and upload in the background and reports the outcome on the UI thread.
	 */
	class ExportAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			dropboxLogin();
			return transmitFile();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showCode();
			} else {
				// failed on the worker thread: the dialog is shown here, on the UI thread
				showDialog(DIALOG_EXPORT_ERROR);
			}
			dropboxLogout();

		}

	}

	/**
	 * Binds persons to the platform multiple-choice rows; CursorAdapter needs an _id column, whose
	 * values become the checked item ids.
	 */
	class PersonExportAdapter extends CursorAdapter {

		public PersonExportAdapter(Context context, Cursor c) {
			// true turns on auto-requery when the cursor's data changes.
			super(context, c, true);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds a Person from the current row, which needs the columns queried in viewList.
			Person person = new Person(cursor);

			CheckedTextView tvPersonName = (CheckedTextView) view.findViewById(android.R.id.text1);

			tvPersonName.setText(person.getDisplayNameReverse());
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the ListView supplies the layout parameters.
			View view = li.inflate(android.R.layout.simple_list_item_multiple_choice, null);
			return view;
		}

	}

}
