/*
 * Lists one person's blood sugar entries for a set time frame from a cursor query, and handles
 * adding, viewing and deleting them. Each refresh goes through viewList, which runs the query
 * again, swaps in a new BloodSugarListAdapter and tells the Callback and the tab host whether the
 * list is empty and whether selection mode is on. Deletion has three modes: all entries, the one
 * long-pressed entry, or several checked entries. The chosen mode is stored as an extra on the
 * activity's own intent, where the shared confirm dialog's title and OK handler read it back.
 * Entries checked during selection mode are kept in selectedEntries.
 */
package at.zallelia.plustime.model.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.zallelia.plustime.BaseListActivity;
import at.zallelia.plustime.BloodSugarTabHost;
import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.HelpWebViewActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodSugar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BloodSugarListActivity extends BaseListActivity {

    private static final String TAG = BloodSugarListActivity.class.getSimpleName();
    private static final boolean D = false;

    /**
     * Key for the BloodSugar passed to BloodSugarDetailActivity; add() starts that screen without
     * it and passes only the person.
     */
    public static final String EXTRA_ITEM = "at.zallelia.plustime.model.EXTRA_BLOODSUGAR_ITEM";
    /**
     * Key under which the pending delete mode is put on this activity's intent. The three values
     * below are compared with equals, so a missing or other value makes the confirm dialog's OK
     * only close it.
     */
    private static final String EXTRA_DELETE_TYPE = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE";
    private static final String EXTRA_DELETE_TYPE_ALL = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE_ALL";
    private static final String EXTRA_DELETE_TYPE_SELECTED = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE_SELECTED";
    private static final String EXTRA_DELETE_TYPE_SINGLE = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE_SINGLE";

    /**
     * IDs for showDialog. The activity creates each dialog once and reuses it, so onPrepareDialog
     * sets the title again before each showing.
     */
    private static final int DIALOG_ID_CONFIRM_DELETE = 1000;
    private static final int DIALOG_ID_CONTEXT_MENU = 1001;

    private Person person;
    private Callback callback;

    /**
     * Entries checked while selection mode is on. The row checkbox listeners fill it, and it is
     * cleared each time selection mode starts. Each row builds a new BloodSugar from the cursor,
     * so membership depends on BloodSugar's equals.
     */
    private final List<BloodSugar> selectedEntries = new ArrayList<BloodSugar>();
    /**
     * Entry from the last long press; the context menu's view and delete actions act on it.
     */
    private BloodSugar selectedEntry = null;
    /**
     * True from deleteSelected until confirm or cancel; bindView uses it to show the checkboxes,
     * and it is passed to the callback.
     */
    private boolean selectedDeletionActive = false;

    /**
     * Set to the most recently created instance in onCreate.
     */
    public static BloodSugarListActivity _self;

    /**
     * Passed in the launch intent under "callback", so it must be Serializable. It is told after
     * each refresh whether the list is empty and whether selection mode is on, and when selection
     * mode starts and ends.
     */
    public interface Callback extends Serializable {
        public void onRefreshListView(boolean isEmpty, boolean isDeleteSelectionActive);
        public void onDeleteSelectionStart();
        public void onDeleteSelectionFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bs_list);

        // viewList calls the callback without a null check, so the launching intent must carry it.
        this.callback = (Callback) getIntent().getSerializableExtra("callback");
        this.person = (Person) getIntent().getSerializableExtra(Person.EXTRA_PERSON);

        // Rows take focus rather than their child views, such as the delete checkbox.
        getListView().setItemsCanFocus(false);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is backed by a cursor, so the item is that cursor moved to the
                // tapped row.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                BloodSugar item = new BloodSugar(c);

                Intent intent = new Intent(BloodSugarListActivity.this, BloodSugarDetailActivity.class);
                intent.putExtra(Person.EXTRA_PERSON, person);
                intent.putExtra(BloodSugarListActivity.EXTRA_ITEM, item);

                BloodSugarListActivity.this.startActivity(intent);
            }
        });

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                selectedEntry = new BloodSugar(c);

                // Returning true consumes the long press, so the item click listener does not also
                // open the detail screen.
                showDialog(DIALOG_ID_CONTEXT_MENU);
                return true;
            }
        });

        _self = this;

        // If the person has no entries, the entry screen opens straight away so a first value can
        // be added.
        final int amount = BloodSugar.getEntriesAmount(person);

        if (amount == 0) {
            add();
        }
    }

    public void refresh() {
        viewList();
    }

    /**
     * Builds a new adapter from a fresh cursor on each call; startManagingCursor ties the cursor's
     * lifetime to this activity until the next call closes it. If the query returns null, the
     * previous adapter stays in place.
     */
    public void viewList() {
        // The time frame setting limits which entries the query returns.
        final int timeFrame = ExtendedReminderConfigActivity.getBSTimeFrame(this);
        Cursor c = BloodSugar.findAllAsCursor(person, timeFrame);

        if (c != null) {
            // The cursor it replaces is shown no more.
            releaseCursor(getListAdapter());
            startManagingCursor(c);

            CursorAdapter adapter = new BloodSugarListAdapter(this, c);
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // The tab host's static instance and the callback are both used without null checks.
        // isEmpty comes from whichever adapter is set now, so a null query reports on the old
        // data.
        BloodSugarTabHost._self.updateFilteredText();
        callback.onRefreshListView(getListAdapter().isEmpty(), selectedDeletionActive);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the query again each time the screen returns, so entries added or changed in the
        // detail screen show up.
        viewList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

// -------------------------------------------------------------------------
// User Interface
// -------------------------------------------------------------------------

    @Override
    public void onNew(View view) {
        add();
    }

    @Override
    public void onDelete(View view) {
        // Records the mode before showing the dialog, because its title and its OK handler both
        // read the mode from the intent.
        getIntent().putExtra(EXTRA_DELETE_TYPE, EXTRA_DELETE_TYPE_ALL);
        showDialog(DIALOG_ID_CONFIRM_DELETE);
    }

    @Override
    public void onSelectAll(View view) {
        // Starts selection mode; the entries are deleted later through onClickDeleteConfirm.
        deleteSelected();
    }

    @Override
    public void onChangeType(View view) {
        changeType();
    }

    @Override
    public void onHelp(View view) {
        HelpWebViewActivity.startHelpBloodSugarActivity(this);
    }


// -------------------------------------------------------------------------
// Dialogs
// -------------------------------------------------------------------------

    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder alertBuilder = null;
        // The title set here is replaced by onPrepareDialog on every showing, because a created
        // dialog is reused.
        final String title = createDialogTitle();

        switch (id) {
            case DIALOG_ID_CONFIRM_DELETE:
                alertBuilder = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the mode at click time, not when the dialog was built, so
                                // the one cached dialog serves all three delete modes.
                                final String deleteType = getIntent().getStringExtra(EXTRA_DELETE_TYPE);

                                if (EXTRA_DELETE_TYPE_ALL.equals(deleteType)) {
                                    deleteAll();
                                } else if (EXTRA_DELETE_TYPE_SINGLE.equals(deleteType)) {
                                    deleteSingle();
                                } else if (EXTRA_DELETE_TYPE_SELECTED.equals(deleteType)) {
                                    deleteSelectedConfirm();
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            }
                        });
                break;

            case DIALOG_ID_CONTEXT_MENU:
                alertBuilder = new AlertDialog.Builder(this)
                        .setItems(R.array.list_context, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case 0:    // Show item in detail view (result view)
                                        Intent showIntent = new Intent(BloodSugarListActivity.this, BloodSugarDetailActivity.class);
                                        showIntent.putExtra(Person.EXTRA_PERSON, person);
                                        showIntent.putExtra(BloodSugarListActivity.EXTRA_ITEM, selectedEntry);
                                        BloodSugarListActivity.this.startActivity(showIntent);
                                        break;

                                    case 1:    // Delete item
                                        // Single mode makes the OK handler call deleteSingle,
                                        // which deletes selectedEntry.
                                        getIntent().putExtra(EXTRA_DELETE_TYPE, EXTRA_DELETE_TYPE_SINGLE);
                                        showDialog(DIALOG_ID_CONFIRM_DELETE);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                break;

            default:
                break;
        }

        // Unknown IDs fall through to the default Activity behaviour.
        return alertBuilder == null ? super.onCreateDialog(id) : alertBuilder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so a reused confirm dialog gets the title for the mode set
        // just before it.
        dialog.setTitle(createDialogTitle());
    }

    private String createDialogTitle() {
        // Stays empty when no mode is set. Single and selected deletion share one title.
        String title = "";
        final String deleteType = getIntent().getStringExtra(EXTRA_DELETE_TYPE);

        if (EXTRA_DELETE_TYPE_ALL.equals(deleteType)) {
            title = getString(R.string.dialog_confirm_delete_all_title);
        } else if (EXTRA_DELETE_TYPE_SINGLE.equals(deleteType)) {
            title = getString(R.string.dialog_confirm_delete_selected_title);
        } else if (EXTRA_DELETE_TYPE_SELECTED.equals(deleteType)) {
            title = getString(R.string.dialog_confirm_delete_selected_title);
        }

        return title;
    }


// -------------------------------------------------------------------------
// CRUD
// -------------------------------------------------------------------------

    private void add() {
        // Unlike the click handlers, this puts no EXTRA_ITEM, so the detail screen receives only
        // the person.
        Intent intent = new Intent(BloodSugarListActivity.this, BloodSugarDetailActivity.class);
        intent.putExtra(Person.EXTRA_PERSON, person);
        startActivity(intent);
    }

    private void changeType() {
        showDiabetesTypeSelection();
    }

    private void showDiabetesTypeSelection() {
        // Index 0 of the type array is not offered: the two rows show entries 1 and 2.
        final String[] diabetesTypes = getResources().getStringArray(R.array.diabetes_type);
        List<DiabetesType> list = new ArrayList<DiabetesType>();
        list.add(new DiabetesType(diabetesTypes[1], person.diabetesType == Person.DIABETES_TYPE_1));
        list.add(new DiabetesType(diabetesTypes[2], person.diabetesType == Person.DIABETES_TYPE_2));
        DiabetesTypeSelectionAdapter adapter = new DiabetesTypeSelectionAdapter(this, list);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.diabetes_type_selection_title));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Stores the tapped position plus one, so the first row gives 1 and the second
                // gives 2. viewList then binds the rows again, and their values are formatted by
                // diabetes type.
                person.diabetesType = item + 1;
                person.save();

                dialog.dismiss();
                viewList();
            }
        });

        AlertDialog alert = builder.create();
        // Built again on each call, so the checkmarks follow the person's current type.
        alert.show();
    }

    private void deleteSelected() {
        // The flag is set before viewList, so the rebuilt rows show their checkboxes and the
        // callback is told that selection is active.
        selectedDeletionActive = true;
        callback.onDeleteSelectionStart();

        LinearLayout layout = (LinearLayout) findViewById(R.id.list_delete_selected_buttons);
        layout.setVisibility(View.VISIBLE);

        // Drops checks left over from an earlier, cancelled selection.
        selectedEntries.clear();
        viewList();
    }

    private void deleteAll() {
        BloodSugar.deleteAll(person);
        viewList();
    }

    private void deleteSingle() {
        // Uses the entry captured by the last long press.
        selectedEntry.delete();
        viewList();
    }

    public void onClickDeleteConfirm(View view) {
        // Called from the selection button bar. After OK, the dialog runs deleteSelectedConfirm.
        getIntent().putExtra(EXTRA_DELETE_TYPE, EXTRA_DELETE_TYPE_SELECTED);
        showDialog(DIALOG_ID_CONFIRM_DELETE);
    }

    private void deleteSelectedConfirm() {
        // An empty selection deletes nothing but still ends selection mode.
        for (BloodSugar e : selectedEntries) {
            e.delete();
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.list_delete_selected_buttons);
        layout.setVisibility(View.GONE);
        // Cleared before viewList so the rows bind with hidden checkboxes. The finish callback
        // comes after the refresh.
        selectedDeletionActive = false;

        viewList();
        callback.onDeleteSelectionFinish();
    }

    /**
     * Leaves selectedEntries as they are; deleteSelected clears them when selection starts again.
     */
    public void onClickDeleteCancel(View view) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.list_delete_selected_buttons);
        layout.setVisibility(View.GONE);
        selectedDeletionActive = false;

        viewList();
        callback.onDeleteSelectionFinish();
    }

    // -------------------------------------------------------------------------
// CURSOR ADAPTER
// -------------------------------------------------------------------------

    private class BloodSugarListAdapter extends CursorAdapter {

        public BloodSugarListAdapter(Context context, Cursor cursor) {
            // autoRequery is true, so the adapter runs the query again when the cursor's content
            // changes.
            super(context, cursor, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView moves the cursor to this position and calls newView or bindView, so
            // the checkbox listener is already the one for this entry when the state is set below.
            View v = super.getView(position, convertView, parent);

            // A recycled row keeps the checked state of the entry it showed before, so the state
            // is set here from selectedEntries. Changing it fires the listener that bindView just
            // set.
            final BloodSugar entry = new BloodSugar((Cursor) getListAdapter().getItem(position));
            final CheckBox deleteCheck = (CheckBox) v.findViewById(R.id.delete_check);

            // Keep the checkbox in sync with the current selection
            if (selectedEntries.contains(entry) && !deleteCheck.isChecked()) {
                deleteCheck.setChecked(true);
            } else if (!selectedEntries.contains(entry) && deleteCheck.isChecked()) {
                deleteCheck.setChecked(false);
            }

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final BloodSugar entry = new BloodSugar(cursor);

            final TextView tvDate = (TextView) view.findViewById(R.id.bs_date);
            tvDate.setText(entry.getDate());

            final TextView tvValues = (TextView) view.findViewById(R.id.bs_values);
            final TextView tvValuesHbA1c = (TextView) view.findViewById(R.id.bs_values_hba1c);

            // Both texts depend on the person's diabetes type, so changing the type needs a new
            // bind.
            tvValues.setText(entry.getValues(person.diabetesType));
            tvValuesHbA1c.setText(entry.getValuesHbA1c(person.diabetesType));


            final CheckBox deleteCheck = (CheckBox) view.findViewById(R.id.delete_check);
            // The checkboxes are shown only in selection mode.
            deleteCheck.setVisibility(selectedDeletionActive ? View.VISIBLE : View.GONE);

            // Each bind replaces the listener left by the row's previous entry, so a recycled row
            // never updates the wrong entry.
            deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getView checks a recycled row whose entry is already selected: add it only once.
                    if (isChecked) { if (!selectedEntries.contains(entry)) selectedEntries.add(entry); }
                    else           selectedEntries.remove(entry);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.bloodsugar_list_item, null);
        }
    }

}
