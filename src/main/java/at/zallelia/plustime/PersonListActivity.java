/*
 * Shows the persons whose type has the lowest bit set as a sorted list, and acts as the hub for
 * adding, editing, deleting, dialing and mapping them. showPersons builds the list: it queries the
 * persons table, resolves each person's docId and callPersonId into linked Person objects with one
 * extra query each, then sorts the adapter and attaches it. onResume calls it every time, and the
 * add and edit flows call it again when they return. On the first resume with no matching rows,
 * the edit screen opens at once so a first person can be created. Row taps and long-press menus in
 * PersonListAdapter start the follow-up screens.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

public class PersonListActivity extends BaseListActivity
{

	private static final boolean D = false;

	private static final String TAG = PersonListActivity.class.getSimpleName();

	/**
	 * One request code serves both the add flow and the edit flow, so onActivityResult refreshes
	 * the list the same way after either.
	 */
	private static final int REQUEST_CODE_ADD_UPDATE_CONTACT = 1;

	/**
	 * True only until the first onResume has checked for an empty table, so the automatic jump to
	 * the edit screen happens at most once per activity instance.
	 */
	private boolean showEdit = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.person_list);
		setTitle(R.string.person_list_title);
		enableBack(false);
		enableNew(true);
	}

	@Override
	public void onNew(View v)
	{
		addPerson();
	}
	@Override
	public void onHelp(View v)
	{
		HelpWebViewActivity.startHelpPersonListActivity(this);
	}
	private void addPerson()
	{
		Intent intent = new Intent(PersonListActivity.this, PersonEditActivity2.class);
		// The edit screen receives this class's simple name under "fromActivity", the same extra
		// that edit() and onResume send.
		intent.putExtra("fromActivity", PersonListActivity.class.getSimpleName());
		startActivityForResult(intent, REQUEST_CODE_ADD_UPDATE_CONTACT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case REQUEST_CODE_ADD_UPDATE_CONTACT:
				// A refresh needs both RESULT_OK and a non-null result intent; a cancelled edit
				// leaves the current list in place.
				if(resultCode == RESULT_OK && data != null) {
					showPersons();
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPersons()
	{
		PlustimeDatabase databaseHelper = PlustimeDatabase.getInstance(PersonListActivity.this);
		SQLiteDatabase db = databaseHelper.getDatabase();

		try {
			// The adapter is filled and sorted completely before setListAdapter, so the list view
			// never shows a partly built list.
			PersonListAdapter adapter = new PersonListAdapter(PersonListActivity.this, R.layout.person_listitem);

			// SQLite evaluates & before >, so the filter reads (1 & type) > 0 and keeps only rows
			// whose type has bit 1 set; no ORDER BY is given because the adapter sorts afterwards.
			Cursor c = db.query("persons", Person.ALL_COLUMNS, "1 & type > 0", null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$

			while(c.moveToNext()) {
				// person
				Person person = new Person(c);

				// doc
				long docId = c.getLong(c.getColumnIndex("docId")); //$NON-NLS-1$
				// The linked doc is looked up by primary key; if no row has that id, person.doc
				// keeps whatever value the Person constructor gave it.
				Cursor docC = db.query("persons", Person.ALL_COLUMNS, "persons._id = ?", //$NON-NLS-1$ //$NON-NLS-2$
						new String[] { String.valueOf(docId) }, null, null, null);
				if(docC.moveToNext()) {
					Person doc = new Person(docC);

					// link
					person.doc = doc;
				}
				docC.close();

				// callPerson
				long callPId = c.getLong(c.getColumnIndex("callPersonId")); //$NON-NLS-1$
				// The call person is resolved the same way as the doc, through its own cursor,
				// which is closed before the next row.
				Cursor callPC = db.query("persons", Person.ALL_COLUMNS, "persons._id = ?", //$NON-NLS-1$ //$NON-NLS-2$
						new String[] { String.valueOf(callPId) }, null, null, null);
				if(callPC.moveToNext()) {
					Person callPerson = new Person(callPC);

					// link
					person.callPerson = callPerson;
				}
				callPC.close();

				adapter.add(person);
			}
			c.close();
			// CompareToBuilder.append(Object, Object) falls back to the objects' own compareTo, so
			// the order comes from Person's natural ordering and not from the SQL query.
			adapter.sort(new Comparator<Person>()
			{
				@Override
				public int compare(Person person1, Person person2)
				{
					return new CompareToBuilder().append(person1, person2).toComparison();
				}
			});

			setListAdapter(adapter);

		} catch(Exception e) {
			// Any failure while querying or building is only logged, and the adapter is not
			// attached, so the previous list stays visible.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(showEdit) {
			SQLiteDatabase db = PlustimeDatabase.getInstance(PersonListActivity.this).getDatabase();
			Cursor c = db.query("persons", Person.ALL_COLUMNS, "1 & type > 0", null, null, null, null); //$NON-NLS-1$ //$NON-NLS-2$
			// The activity manages this cursor, so it is released with the activity's lifecycle
			// and is not closed here.
			startManagingCursor(c);
			// The edit screen opens with plain startActivity, so no result arrives; the next
			// onResume rebuilds the list instead.
			if(c.getCount() == 0) {
				Intent nextIntent = new Intent(PersonListActivity.this, PersonEditActivity2.class);
				nextIntent.putExtra("fromActivity", PersonListActivity.class.getSimpleName());
				startActivity(nextIntent);
			}
			showEdit = false;
		}
		// This runs on every resume, so changes made on other screens show up without needing a
		// result code.
		showPersons();
	}

	private void showConfirmDeleteDialog(final Person person)
	{
		final Context activity = PersonListActivity.this;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.delete_person).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The list is rebuilt only after the delete has run, so the removed row
						// disappears at once.
						person.delete(activity, true, true);

						dialog.dismiss();
						showPersons();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	class PersonListAdapter extends ArrayAdapter<Person>
	{
		public PersonListAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// A new row is inflated on every call, so each row gets listeners bound to its own
			// Person.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.person_listitem, null);

			final Person person = getItem(position);

			TextView tvName = (TextView) view.findViewById(R.id.person_name);
			tvName.setText(person.getDisplayNameReverse());
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(android.view.View v)
				{
					select(person);
				}
			});

			Button ibPhone = (Button) view.findViewById(R.id.phone);
			// INVISIBLE rather than GONE keeps the button's space, so the rows stay aligned.
			if(StringUtils.isEmpty(person.phone)) {
				ibPhone.setVisibility(View.INVISIBLE);
			} else {
				ibPhone.setVisibility(View.VISIBLE);
				ibPhone.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// ACTION_DIAL with a tel: URI opens the dialer with the number filled in
						// but does not place the call.
						Uri uri = Uri.fromParts("tel", person.phone, null); //$NON-NLS-1$
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
					}
				});
			}

			Button ibMap = (Button) view.findViewById(R.id.go_map);
			// The map button is hidden only when street, zip and city are all empty; any one of
			// them is enough to show it.
			if(StringUtils.isEmpty(person.street) && StringUtils.isEmpty(person.zip) && StringUtils.isEmpty(person.city)) {
				ibMap.setVisibility(View.INVISIBLE);
			} else {
				ibMap.setVisibility(View.VISIBLE);
				ibMap.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// defaultString turns null into an empty string, so street "Main St", zip
						// null and city "Town" give "Main St  Town", with two spaces.
						String address = StringUtils.defaultString(person.street) + " " + StringUtils.defaultString(person.zip) + " " + StringUtils.defaultString(person.city); //$NON-NLS-1$
						// A geo:0,0 URI with an encoded q parameter asks a map app to search for
						// the address text rather than open fixed coordinates.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))); //$NON-NLS-1$
						startActivity(intent);
					}
				});
			}

			view.setOnLongClickListener(new View.OnLongClickListener()
			{

				@Override
				public boolean onLongClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.actions);

					builder.setItems(R.array.person_list_action_array, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							// The item indices follow the entry order of person_list_action_array,
							// so reordering that array changes which action runs.
							switch(item) {
								case 0:
									// Use Profile
									select(person);
								break;
								case 1:
									// Edit
									edit(person.id);
								break;
								case 2:
									// Delete
									showConfirmDeleteDialog(person);
								break;
							}

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();

					// Returning true consumes the long press, so the row's normal click listener
					// does not also fire.
					return true;
				}
			});

			final String notes = person.notes;
			TextView tvInfo = (TextView) view.findViewById(R.id.person_info);
			if(TextUtils.isEmpty(notes)) {
				tvInfo.setText(""); //$NON-NLS-1$
				// GONE removes the notes line entirely, so persons without notes get a shorter
				// row.
				tvInfo.setVisibility(View.GONE);
			} else {
				tvInfo.setText(notes);
				tvInfo.setVisibility(View.VISIBLE);

				tvInfo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(PersonListActivity.this);
						// The dialog is not cancelable, so only the close button dismisses it.
						builder.setMessage(notes).setCancelable(false)
								.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
						Window window = alert.getWindow();
						// The notes dialog window is stretched to fill the screen, giving long
						// notes room.
						window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					}
				});
			}

			return view;
		}

		/**
		 * Passes the whole Person object as an extra to the feature selection screen.
		 */
		private void select(Person person)
		{
			Intent intent = new Intent(getContext(), FeatureSelectionActivity.class);
			intent.putExtra(Person.EXTRA_PERSON, person);
			startActivity(intent);

		}

		/**
		 * Uses startActivityForResult with the shared request code, so a successful save refreshes
		 * the list through onActivityResult.
		 */
		private void edit(long id)
		{
			Intent intent = new Intent(getContext(), PersonEditActivity2.class);
			intent.putExtra("_id", id); //$NON-NLS-1$
			intent.putExtra("fromActivity", PersonListActivity.class.getSimpleName());
			startActivityForResult(intent, REQUEST_CODE_ADD_UPDATE_CONTACT);
		}
	}
}
