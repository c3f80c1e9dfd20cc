/*
 * Lists the tags of stored imports as a single-choice list, and on the clean button loads the
 * checked import and deletes it on a background task while a progress dialog blocks the screen.
 * The progress dialog field is shared between onClickClean, which creates it before the task
 * starts, and onPostExecute, which dismisses it. After the task ends, a success or error alert is
 * shown and the list is queried again so the removed tag disappears.
 */
package at.zallelia.plustime.impex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import at.zallelia.plustime.BaseListActivity;
import at.zallelia.plustime.HelpWebViewActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Import;
import at.zallelia.plustime.model.util.PlustimeDatabase;

/**
 * Lists the tags of earlier imports and removes the chosen import with all persons it brought in.
 */
public class CleanImportActivity extends BaseListActivity {
	private static final boolean D = false;
	private static final String TAG = CleanImportActivity.class.getSimpleName();

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.d(TAG, "++ ON CREATE ++");

		setContentView(R.layout.impex_clean_import);
		// The title is the third entry of the impex_options array, not a string of its own.
		setTitle(getResources().getStringArray(R.array.impex_options)[2]);

		enableBack(false);

		viewList();
	}

	/**
	 * Shows the tags as a single choice list. Without any import the empty view of the layout is
	 * shown.
	 */
	private void viewList() {
		SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
		// The managed cursor is tied to the activity's lifecycle, so it is not closed here.
		Cursor cursor = db.query(Import.TABLE_NAME, Import.ALL_COLUMNS, null, null, null, null, Import.ORDER_BY);
		startManagingCursor(cursor);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, cursor,
				new String[] { Import.TAG }, new int[] { android.R.id.text1 }));
	}

	public void onClickClean(View v) {
		// Without a checked row this is INVALID_POSITION and the click does nothing.
		int position = getListView().getCheckedItemPosition();
		if (position == ListView.INVALID_POSITION) {
			return;
		}
		// A SimpleCursorAdapter returns the row's _id column as the item id. When load finds no
		// import, no dialog or task is started.
		Import imp = Import.load(getListAdapter().getItemId(position), this);
		if (imp != null) {
			// Assigned before the task runs, because onPostExecute dismisses this same dialog.
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.impex_clean_import_progress_msg));
			new CleanImportAsyncTask().execute(imp);
		}
	}

	@Override
	public void onHelp(View v) {
		HelpWebViewActivity.startHelpCleanImportActivity(this);
	}

	class CleanImportAsyncTask extends AsyncTask<Import, Void, Boolean> {
		private String tag;

		@Override
		protected Boolean doInBackground(Import... imports) {
			// The tag is kept before the delete so the success message can still name the import
			// afterwards.
			tag = imports[0].tag;
			try {
				imports[0].delete(CleanImportActivity.this);
				return true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(CleanImportActivity.this);
			if (result) {
				builder.setTitle(R.string.impex_clean_import_success_title)
						.setMessage(getString(R.string.impex_clean_import_success, tag))
						.setIcon(android.R.drawable.ic_dialog_info);
			} else {
				builder.setTitle(R.string.impex_error_title)
						.setMessage(R.string.impex_clean_import_error)
						.setIcon(android.R.drawable.ic_dialog_alert);
			}
			builder.setPositiveButton(android.R.string.ok, null).show();
			// A new cursor and adapter are built, so the deleted tag no longer appears.
			viewList();
		}
	}
}
