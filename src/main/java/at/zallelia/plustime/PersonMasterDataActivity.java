/*
 * Lists the persons of one type, passed in through EXTRA_TYPE, sorted by last name and then first
 * name, and lets the user add, edit, delete, dial or map them. viewList queries with the type as a
 * bit mask, swaps in a new CursorAdapter and releases the previous cursor. The title and
 * empty-list text depend on the type. The add flow and the delete dialog both call viewList again
 * to show the changed rows.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import org.apache.commons.lang.StringUtils;

public class PersonMasterDataActivity extends BaseListActivity
{
	private static final boolean D = false;

	private static final String TAG = PersonMasterDataActivity.class.getSimpleName();

	private static final int REQUEST_CODE_ADD_PERSON = 0;

	/**
	 * The same key is read in onCreate and forwarded to the edit screen, so new and edited persons
	 * keep the type being listed.
	 */
	static final String EXTRA_TYPE = "extra_type";

	/**
	 * Holds the bit mask used in the query; if the intent carries no type, it stays
	 * Person.TYPE_UNDEFINED.
	 */
	private byte type = Person.TYPE_UNDEFINED;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.person_master_data_list);

		type = getIntent().getByteExtra(EXTRA_TYPE, Person.TYPE_UNDEFINED);
		// Only the doc and call-person types set a title; any other type keeps the layout's
		// default title and empty text.
		if(type == Person.TYPE_DOC) {
			setTitle(R.string.lbl_docs);
		} else if(type == Person.TYPE_CALL_PERSON) {
			setTitle(R.string.lbl_callPersons);
			((TextView) findViewById(android.R.id.empty)).setText(R.string.person_master_data_no_call_person_entries);
		}

		enableBack(false);
		enableNew(true);

		viewList();
	}

	private void viewList()
	{
		PlustimeDatabase databaseHelper = PlustimeDatabase.getInstance(PersonMasterDataActivity.this);
		SQLiteDatabase db = databaseHelper.getDatabase();
		// The type value is placed into the SQL itself, so the filter is (type & column type) > 0
		// and matches every row that shares a bit with the requested type.
		Cursor cursor = db.query("persons", Person.ALL_COLUMNS, type + " & " + "type" + " > 0", null, null, null, "persons.lastname, persons.firstname"); //$NON-NLS-1$
		// The activity manages the cursor's lifecycle, while the explicit release below frees the
		// previous one when the list is rebuilt.
		startManagingCursor(cursor);

		// The cursor of the list shown before is released.
		releaseCursor(getListAdapter());
		// The adapter is replaced on each call instead of requerying the old one.
		CursorAdapter adapter = new PersonMasterDataAdapter(PersonMasterDataActivity.this, cursor);
		setListAdapter(adapter);
	}

	private void showConfirmDeleteDialog(final Person person)
	{
		final Context activity = PersonMasterDataActivity.this;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.delete_person).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Once the delete has run, viewList rebuilds the list from a fresh query.
						person.delete(activity, true, true);

						dialog.dismiss();
						viewList();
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

	@Override
	public void onHelp(View v)
	{
		HelpWebViewActivity.startHelpPersonMasterDataActivity(this);
	}
	
	@Override
	public void onNew(View v)
	{
		addPerson();
	}

	private void addPerson()
	{
		Intent intent = new Intent(PersonMasterDataActivity.this, PersonEditActivity2.class);
		intent.putExtra("fromActivity", PersonMasterDataActivity.class.getSimpleName());
		// The current type is forwarded so a new person is created with the type being listed.
		intent.putExtra(EXTRA_TYPE, type);
		
		startActivityForResult(intent, REQUEST_CODE_ADD_PERSON);
	}

	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		switch(requestCode) {
			case REQUEST_CODE_ADD_PERSON:
				// Only the add flow uses startActivityForResult; any RESULT_OK rebuilds the list,
				// with or without a result intent.
				if(resultCode == RESULT_OK) {
					viewList();
				}
			break;
		}
	};

	class PersonMasterDataAdapter extends CursorAdapter
	{
		public PersonMasterDataAdapter(Context context, Cursor c)
		{
			// Passing true enables the adapter's auto-requery, so content changes on the cursor
			// refresh the rows.
			super(context, c, true);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor)
		{
			// A Person is built from the cursor's current row on each bind, and the listeners
			// capture that object.
			final Person person = new Person(cursor);

			TextView tvPersonName = (TextView) view.findViewById(R.id.person_name);
			tvPersonName.setText(person.getDisplayNameReverse());
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(android.view.View v)
				{
					edit(context, person);
				}
			});

			ImageButton ibPhone = (ImageButton) view.findViewById(R.id.phone);
			// INVISIBLE keeps the button's space, so the rows stay aligned whether or not a phone
			// number exists.
			if(StringUtils.isEmpty(person.phone)) {
				ibPhone.setVisibility(View.INVISIBLE);
			} else {
				ibPhone.setVisibility(View.VISIBLE);
				ibPhone.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Uri uri = Uri.fromParts("tel", person.phone, null); //$NON-NLS-1$
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
					}
				});
			}

			ImageButton ibMap = (ImageButton) view.findViewById(R.id.go_map);
			// The map button is hidden only when all three address fields are empty.
			if(StringUtils.isEmpty(person.street) && StringUtils.isEmpty(person.zip) && StringUtils.isEmpty(person.city)) {
				ibMap.setVisibility(View.INVISIBLE);
			} else {
				ibMap.setVisibility(View.VISIBLE);
				ibMap.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Null parts become empty strings, so the address keeps both separating
						// spaces even when a part is missing.
						String address = StringUtils.defaultString(person.street) + " " + StringUtils.defaultString(person.zip) + " " + StringUtils.defaultString(person.city); //$NON-NLS-1$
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
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.actions);
					// Index 0 means edit and index 1 means delete, following the order of
					// person_master_data_action_array.
					builder.setItems(R.array.person_master_data_action_array, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							switch(item) {
								case 0:
									// Edit
									edit(context, person);
								break;
								case 1:
									// Delete
									showConfirmDeleteDialog(person);
								break;
							}

						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					// Consuming the long press stops the row's click listener from also opening
					// the editor.
					return true;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each new row is inflated from person_master_data_listitem; bindView fills it in
			// afterwards.
			return inflater.inflate(R.layout.person_master_data_listitem, null);
		}

		private void edit(Context context, Person person)
		{
			Intent intent = new Intent(context, PersonEditActivity2.class);
			intent.putExtra("_id", person.id); //$NON-NLS-1$
			intent.putExtra("fromActivity", PersonMasterDataActivity.class.getSimpleName());
			intent.putExtra(EXTRA_TYPE, type);
			// Plain startActivity returns no result here, so unlike the add flow, onActivityResult
			// does not call viewList after an edit.
			startActivity(intent);
		}
	}
}
