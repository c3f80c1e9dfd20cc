/*
 * Lists a person's blood pressure readings from a database cursor, filtered by the time frame and
 * day period settings, and opens the detail screen to add, view or edit one. Each onResume and
 * each deletion rebuilds the adapter through viewList, which also updates the tab host's filter
 * text and tells the callback whether the list is empty and whether selection mode is on. Deletion
 * comes in three kinds: all of the person's readings, one reading chosen by long press, or the
 * readings ticked in selection mode. The kind is written into this activity's own intent before
 * the shared confirm dialog is shown, and the dialog reads it back for both its title and its
 * action.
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
import at.zallelia.plustime.BloodPressureTabHost;
import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.HelpWebViewActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodPressure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BloodPressureListActivity extends BaseListActivity
{
	private static final boolean D = false;
	private static final String TAG = BloodPressureListActivity.class.getSimpleName();
	
	private static final int DIALOG_ID_CONFIRM_DELETE = 1000;
	private static final int DIALOG_ID_CONTEXT_MENU = 1001;
	/**
	 * Key and values kept in the activity's own intent; they tell the shared confirm dialog which
	 * deletion to run.
	 */
	private static final String EXTRA_DELETE_TYPE = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE";
	private static final String EXTRA_DELETE_TYPE_SINGLE = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE_SINGLE";
	private static final String EXTRA_DELETE_TYPE_SELECTED = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE_SELECTED";
	private static final String EXTRA_DELETE_TYPE_ALL = "at.zallelia.plustime.model.EXTRA_DELETE_TYPE_ALL";
	
	/**
	 * Key under which a reading is handed to the detail screen, which reads it with the same
	 * constant.
	 */
	public final static String EXTRA_ITEM = "at.zallelia.plustime.model.EXTRA_BLOODPRESSURE_ITEM";
	
	private Person person;
	
    /**
     * Readings ticked in selection mode. Rows are rebuilt from the cursor as new objects each
     * time, so membership tests rely on BloodPressure.equals.
     */
    private final List<BloodPressure> selectedEntries = new ArrayList<BloodPressure>();
    /**
     * Row last long-pressed; used by the context menu and by single deletion.
     */
    private BloodPressure selectedEntry = null;
    /**
     * True while selection mode is on; it makes the row checkboxes visible and is passed to the
     * callback.
     */
    private boolean selectedDeletionActive = false;
    
    /**
     * Set in onCreate to the most recently created instance; cleared when that one is destroyed.
     */
    public static BloodPressureListActivity _self;
    
    /**
     * Read from the intent extra "callback"; viewList and the selection methods call it without a
     * check, so it must be present.
     */
    private Callback callback;
    
    /**
     * Lets the host react to each refresh, given emptiness and the selection mode flag, and to the
     * start and end of selection mode.
     */
    public interface Callback extends Serializable
    {
    	public void onRefreshListView(boolean isEmpty, boolean active);
    	public void onDeleteSelectionStart();
    	public void onDeleteSelectionFinish();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bp_list);		
		
		callback = (Callback)getIntent().getSerializableExtra("callback");
		person = (Person)getIntent().getSerializableExtra(Person.EXTRA_PERSON);
		
	    // Rows do not take focus, so clicks go to the list's item listeners below.
	    getListView().setItemsCanFocus(false);
	    getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// The adapter's item is the cursor moved to that row; a reading is built from it
            	// and sent to the detail screen in edit mode.
            	Cursor c = (Cursor)parent.getItemAtPosition(position);
        		BloodPressure e = new BloodPressure(c);
                
        		Intent i = new Intent(BloodPressureListActivity.this, BloodPressureDetailActivity.class);
                i.putExtra(Person.EXTRA_PERSON, person);
                i.putExtra(EXTRA_ITEM,  e);
                startActivity(i);
            }
        });

	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
	    {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	Cursor c = (Cursor)parent.getItemAtPosition(position);
            	// Stored for the context menu, which is shown next.
            	selectedEntry = new BloodPressure(c);
                showDialog(DIALOG_ID_CONTEXT_MENU);
                //consume event... no additional click
                return true;
            }
        });
	    _self = this;
	    
	    // no entries yet: open the add screen right away
	    int amount = BloodPressure.getEntriesAmount(person);
    	if(amount==0)
    	{
    		add();
    	}
	}

	/**
	 * Reads the five filter settings anew on each call, so changes made on other screens show on
	 * the next resume.
	 */
	public void viewList()
	{
		int iTimeFrame = ExtendedReminderConfigActivity.getBPTimeFrame(this);
		int dayPeriodStartHour = ExtendedReminderConfigActivity.getBPDayPeriodStartHour(this);
		int dayPeriodStartMinute = ExtendedReminderConfigActivity.getBPDayPeriodStartMinute(this);
		int dayPeriodEndHour = ExtendedReminderConfigActivity.getBPDayPeriodEndHour(this);
		int dayPeriodEndMinute = ExtendedReminderConfigActivity.getBPDayPeriodEndMinute(this);
		
		Cursor c = BloodPressure.findAllAsCursor(person, iTimeFrame, dayPeriodStartHour, dayPeriodStartMinute, dayPeriodEndHour, dayPeriodEndMinute);
		
		// A null cursor leaves the current adapter in place, but the tab host and the callback are
		// still updated.
		if(c!=null)
		{
			// The cursor it replaces is shown no more.
			releaseCursor(getListAdapter());
			startManagingCursor(c);
	        
	        // Created with autoRequery on, so the adapter requeries when the cursor's data
	        // changes.
	        CursorAdapter adapter = new BloodPressureListAdapter(this, c);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
        
        // Relies on the tab host's static instance being set.
        BloodPressureTabHost._self.updateFilteredText();
        callback.onRefreshListView(getListAdapter().isEmpty(), selectedDeletionActive);
	}
	
	public void refresh()
	{
		viewList();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes on every return, which picks up readings added or edited in the detail screen.
		viewList();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Keeps no destroyed screen reachable, unless a newer one has taken its place.
		if(_self==this)
		{
			_self = null;
		}
	}
	
	@Override
	public void onNew(View v)
	{
		add();
	}

	@Override
	public void onDelete(View v)
	{
		getIntent().putExtra(EXTRA_DELETE_TYPE, EXTRA_DELETE_TYPE_ALL);
		showDialog(DIALOG_ID_CONFIRM_DELETE);
	}

	/**
	 * Starts selection mode with nothing ticked rather than ticking every row.
	 */
	@Override
	public void onSelectAll(View v)
	{
		deleteSelected();
	}

	@Override
	public void onHelp(View v)
	{
		HelpWebViewActivity.startHelpBloodPressureActivity(this);
	}
	
	private class BloodPressureListAdapter extends CursorAdapter
	{
		public BloodPressureListAdapter(Context context, Cursor c)
		{
			super(context, c, true);
		}

		/**
		 * super.getView calls bindView first, which puts a listener for this row's entry on the
		 * checkbox. The checkbox is then set from selectedEntries, so a recycled row does not keep
		 * the tick of the row it showed before. Changing the tick fires the new listener, which
		 * adds or removes this same entry and so leaves the selection consistent.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);
			// The adapter's item is the cursor at this position, so this entry matches the row
			// just bound.
			BloodPressure entry = new BloodPressure((Cursor)getListAdapter().getItem(position));
			CheckBox deleteCheck = (CheckBox)v.findViewById(R.id.delete_check);
			if(selectedEntries.contains(entry))
			{
				if(!deleteCheck.isChecked())
				{
					deleteCheck.setChecked(true);
				}
			}
			else
			{
				if(deleteCheck.isChecked())
				{
					deleteCheck.setChecked(false);
				}
			}
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor c)
		{
			final BloodPressure entry = new BloodPressure(c);
			
			TextView tvDatetime = (TextView)view.findViewById(R.id.bp_datetime);
			tvDatetime.setText(entry.getDatetime());
			
			TextView tvValues = (TextView)view.findViewById(R.id.bp_values);
			tvValues.setText(entry.getValues());
			
			TextView tvDescription = (TextView)view.findViewById(R.id.bp_description);
			tvDescription.setText(entry.description);
			
			CheckBox deleteCheck = (CheckBox)view.findViewById(R.id.delete_check);
			// Checkboxes appear only in selection mode; viewList rebuilds the rows whenever the
			// mode changes.
			deleteCheck.setVisibility(selectedDeletionActive?View.VISIBLE:View.GONE);
			
			// Setting a listener on a recycled checkbox replaces the one bound to its previous
			// entry.
			deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	            {
	            	// getView checks a recycled row whose entry is already selected: add it only once.
	            	if (isChecked) 
	            	{
	            		if (!selectedEntries.contains(entry))
	            		{
	            			selectedEntries.add(entry);
	            		}
	            	}
	            	else
	            	{
	            		selectedEntries.remove(entry);
	            	}
	            }
	        });
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.bloodpressure_list_item, null);
			
			return view;
		}
		
	}
	
	/**
	 * Each dialog is built once per id; the title is recomputed in onPrepareDialog because the
	 * delete kind can differ between shows.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
    {
		String title = createDialogTitle();
		
		AlertDialog.Builder builder = null;
    	switch (id) 
        {
        case DIALOG_ID_CONFIRM_DELETE:
        	builder = new AlertDialog.Builder(this)
             .setTitle(title)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
             {
                 public void onClick(DialogInterface dialog, int whichButton) 
                 {
                	 // The kind was stored in the intent just before this dialog was shown; a
                	 // missing or unknown kind deletes nothing.
                	 String deleteType = getIntent().getStringExtra(EXTRA_DELETE_TYPE);
             		 if(EXTRA_DELETE_TYPE_ALL.equals(deleteType))
             		 {
             			deleteAll();
             		 }
             		 else if(EXTRA_DELETE_TYPE_SINGLE.equals(deleteType))
             		 {
             			deleteSingle();
             		 }
             		 else if(EXTRA_DELETE_TYPE_SELECTED.equals(deleteType))
             		 {
             			deleteSelectedConfirm();
             		 }
                     dialog.dismiss();
                 }})
             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
             {
                 public void onClick(DialogInterface dialog, int whichButton) 
                 {
                     dialog.dismiss();
                 }});
        	break;
        case DIALOG_ID_CONTEXT_MENU:
        	builder = new AlertDialog.Builder(this)
        	.setItems(R.array.list_context, new DialogInterface.OnClickListener() 
        	{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Positions follow the list_context array: 0 opens the long-pressed reading
					// and 1 asks to delete it.
					switch(which)
					{
					case 0:
						Intent showIntent = new Intent(BloodPressureListActivity.this, BloodPressureDetailActivity.class);
						showIntent.putExtra(Person.EXTRA_PERSON, person);
						showIntent.putExtra(EXTRA_ITEM,  selectedEntry);
						startActivity(showIntent);
						break;
					case 1:
						// Stores the kind before showing, so the dialog's title and action both
						// use single deletion.
						getIntent().putExtra(EXTRA_DELETE_TYPE, EXTRA_DELETE_TYPE_SINGLE);
						showDialog(DIALOG_ID_CONFIRM_DELETE);
						break;
					}
				}
			});
        	break;
        }
    	if(builder!=null)
    	{
    		return builder.create();
    	}
    	return super.onCreateDialog(id);
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Applied to every dialog of this screen, the context menu included, each time it is
		// shown.
		dialog.setTitle(createDialogTitle());
	}
	
	/**
	 * Maps the stored delete kind to a title. Single and selected share one string, and a missing
	 * kind gives an empty title.
	 */
	private String createDialogTitle()
	{
		String title = "";
		String deleteType = getIntent().getStringExtra(EXTRA_DELETE_TYPE);
		if(EXTRA_DELETE_TYPE_ALL.equals(deleteType))
		{
			title = getString(R.string.dialog_confirm_delete_all_title);
		}
		else if(EXTRA_DELETE_TYPE_SINGLE.equals(deleteType))
		{
			title = getString(R.string.dialog_confirm_delete_selected_title);
		}
		else if(EXTRA_DELETE_TYPE_SELECTED.equals(deleteType))
		{
			title = getString(R.string.dialog_confirm_delete_selected_title);
		}
		return title;
	}
	
	private void add()
	{
		Intent i = new Intent(BloodPressureListActivity.this, BloodPressureDetailActivity.class);
        i.putExtra(Person.EXTRA_PERSON, person);
        startActivity(i);
	}
	
	/**
	 * Enters selection mode: tells the callback, shows the confirm and cancel buttons, empties the
	 * earlier selection and rebuilds the rows so the checkboxes appear unticked.
	 */
	private void deleteSelected()
	{
		selectedDeletionActive = true;
		callback.onDeleteSelectionStart();
		((LinearLayout)findViewById(R.id.list_delete_selected_buttons)).setVisibility(View.VISIBLE);
		
		selectedEntries.clear();
		viewList();
	}
	
	private void deleteAll()
	{
		BloodPressure.deleteAll(person);
		viewList();
	}
	
	private void deleteSingle()
	{
		// selectedEntry is the row from the last long press.
		selectedEntry.delete();
		viewList();
	}
	
	/**
	 * Confirm button of selection mode; it only asks, and the deletion runs from the dialog.
	 */
	public void onClickDeleteConfirm(View v)
	{
		getIntent().putExtra(EXTRA_DELETE_TYPE, EXTRA_DELETE_TYPE_SELECTED);
		showDialog(DIALOG_ID_CONFIRM_DELETE);
		
	}
	
	/**
	 * Deletes each ticked reading in turn, then leaves selection mode; the list of ticked readings
	 * is emptied only when selection mode next starts.
	 */
	private void deleteSelectedConfirm()
	{
		for(BloodPressure e : selectedEntries)
		{
			e.delete();
		}
		((LinearLayout)findViewById(R.id.list_delete_selected_buttons)).setVisibility(View.GONE);
		selectedDeletionActive = false;
		
		viewList();
		callback.onDeleteSelectionFinish();
	}
	
	/**
	 * Leaves selection mode without deleting; the ticked readings stay in the list until the next
	 * start clears them.
	 */
	public void onClickDeleteCancel(View v)
	{
		((LinearLayout)findViewById(R.id.list_delete_selected_buttons)).setVisibility(View.GONE);
		selectedDeletionActive = false;
		
		viewList();
		callback.onDeleteSelectionFinish();
	}
}
