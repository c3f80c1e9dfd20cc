/*
 * Hosts two tabs for one person's blood pressure readings, a list and a chart, and holds the
 * filter that both tabs share: a time frame picked from a list, plus a daily start and end time.
 * The filter values are written through ExtendedReminderConfigActivity setters and read back
 * through its getters. The four time fields are kept as local copies for the pickers and labels.
 * Every filter change takes the same path: store the value, refresh its label, rebuild the list,
 * update the clear-filter button, then redraw the chart if its activity has registered itself.
 * Header button clicks are forwarded to whichever tab activity is current.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodPressure;
import at.zallelia.plustime.model.gui.BloodPressureChartActivity;
import at.zallelia.plustime.model.gui.BloodPressureListActivity;

public class BloodPressureTabHost extends BaseTabActivity implements BloodPressureListActivity.Callback {
	private final static boolean D = false;
    private static final String TAG = BloodPressureTabHost.class.getSimpleName();
    
    private static final String TAB_ID_LIST = "tabBPList";
    private static final String TAB_ID_DIAGRAM = "tabBPDiagram";
    
    private static final int DIALOG_ID_TIME_FRAME = 1000;
    private static final int DIALOG_ID_DAY_PERIOD_START = 1001;
    private static final int DIALOG_ID_DAY_PERIOD_END = 1002;
    
    /**
     * Assigned only at the end of onCreate; the header handlers reach the current tab through it,
     * so they rely on onCreate having finished.
     */
    public static BloodPressureTabHost _self;
    
    private Person person;
    
    private TabWidget tab;
    private LinearLayout llTabBP;
    private Button btnClearFiltered;
    private TextView tvTimeFrame;
    private TextView tvDayPeriodStart;
    private TextView tvDayPeriodEnd;
    /**
     * These defaults of 08:00 and 16:00 are replaced in onCreate by the stored values before any
     * label or picker uses them.
     */
    private int dayPeriodStartHour = 8;
    private int dayPeriodStartMinute = 0;
    private int dayPeriodEndHour = 16;
    private int dayPeriodEndMinute = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.tab_host);
    	
    	tab = (TabWidget) findViewById(android.R.id.tabs);
    	llTabBP = (LinearLayout) findViewById(R.id.ll_tab_bp);
    	// In landscape both the tab bar and the ll_tab_bp block are hidden, which leaves only the
    	// current tab's content on screen.
    	if (isPortraitOrientation()) {
    		llTabBP.setVisibility(View.VISIBLE);
    		tab.setVisibility(View.VISIBLE);
    	}
    	else {
    		llTabBP.setVisibility(View.GONE);
        	tab.setVisibility(View.GONE);
    	}
    	
    	btnClearFiltered = (Button) findViewById(R.id.clearFiltered);
    	
    	tvTimeFrame = (TextView) findViewById(R.id.time_frame); 
		// The stored time frame is an index into R.array.time_frame, and it is used directly to
		// look up the label text.
		updateDisplayTimeFrame(ExtendedReminderConfigActivity.getBPTimeFrame(this));
    	tvDayPeriodStart = (TextView) findViewById(R.id.day_period_start); 
    	tvDayPeriodEnd = (TextView) findViewById(R.id.day_period_end); 
    	// The fields must be loaded before the two labels are drawn, because
    	// updateDisplayDayPeriodStart and updateDisplayDayPeriodEnd format the fields, not the
    	// stored values.
    	dayPeriodStartHour = ExtendedReminderConfigActivity.getBPDayPeriodStartHour(this);
		dayPeriodStartMinute = ExtendedReminderConfigActivity.getBPDayPeriodStartMinute(this);
		dayPeriodEndHour = ExtendedReminderConfigActivity.getBPDayPeriodEndHour(this);
		dayPeriodEndMinute = ExtendedReminderConfigActivity.getBPDayPeriodEndMinute(this);
    	updateDisplayDayPeriodStart();
    	updateDisplayDayPeriodEnd();
    	
    	// The launching intent must carry the person; its names fill the title and it is passed on
    	// to both tabs.
    	person = (Person) getIntent().getSerializableExtra(Person.EXTRA_PERSON);
    	
    	setTitle(getString(R.string.bp_title, person.firstname, person.lastname));
    	
        TabHost tabHost = getTabHost(); 
        
        View tabList = LayoutInflater.from(this).inflate(R.layout.tab_template, null); 
        ((ImageView) tabList.findViewById(R.id.pic)).setImageResource(R.drawable.ic_tab_list);
        ((TextView) tabList.findViewById(R.id.tab_text)).setText(R.string.bp_list);
         
        View tabDiagram = LayoutInflater.from(this).inflate(R.layout.tab_template, null);
        ((ImageView) tabDiagram.findViewById(R.id.pic)).setImageResource(R.drawable.ic_tab_diagram);
        ((TextView) tabDiagram.findViewById(R.id.tab_text)).setText(R.string.bp_diagram);

        // Tab for List
        Intent intent = new Intent().setClass(this, BloodPressureListActivity.class);
        intent.putExtra(Person.EXTRA_PERSON, person);
        // The list tab receives this host under the key callback, which matches the
        // BloodPressureListActivity.Callback interface this class implements.
        intent.putExtra("callback", this);
        TabSpec spec = tabHost.newTabSpec(TAB_ID_LIST).setIndicator(tabList).setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for Diagram
        intent = new Intent().setClass(this, BloodPressureChartActivity.class);
        intent.putExtra(Person.EXTRA_PERSON, person);
        spec = tabHost.newTabSpec(TAB_ID_DIAGRAM).setIndicator(tabDiagram).setContent(intent);
        tabHost.addTab(spec);
        
        // Header buttons are switched per tab: on the chart only send is enabled, and on the list
        // new, delete and select-all are enabled instead.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// If the diagram tab is chosen before the chart activity has set its _self, the
				// list branch runs and the list is refreshed instead.
				if (TAB_ID_DIAGRAM.equals(tabId) && (BloodPressureChartActivity._self != null)) {
					BloodPressureChartActivity._self.viewChart();
					enableSend(true);
	    			enableNew(false);
	    			enableDelete(false);
	    			enableSelectAll(false);
				}
				else {
					enableSend(false);
	    			enableNew(true);
	    			enableDelete(true);
	    			enableSelectAll(true);
	    			BloodPressureListActivity._self.refresh();
				}
			}
        });
        
        tabHost.setCurrentTab(0);
        
        // These match the list tab, which is made current just above.
        enableBack(false);
        enableNew(true);
        enableDelete(true);
        enableSelectAll(true);
        enableHeaderHome(true);
        
        _self = this;
    }

	@Override
	public void onHome(View v) {
		MainActivity.show(this);
	}
	
	@Override
	public void onHelp(View v) {
		// Help goes to whichever tab is showing; any activity that is not the list is cast to the
		// chart activity.
		if (_self.getCurrentActivity() instanceof BloodPressureListActivity)
			((BloodPressureListActivity) _self.getCurrentActivity()).onHelp(v);
		else
			((BloodPressureChartActivity) _self.getCurrentActivity()).onHelp(v);
	}
	
	@Override
	public void onNew(View v) {
		// New, delete and select-all act only on the list tab; on the chart tab they do nothing,
		// in line with the buttons onTabChanged disables there.
		if (_self.getCurrentActivity() instanceof BloodPressureListActivity)
			((BloodPressureListActivity) _self.getCurrentActivity()).onNew(v);
	}
	
	@Override
	public void onDelete(View v) {
		if (_self.getCurrentActivity() instanceof BloodPressureListActivity)
			((BloodPressureListActivity) _self.getCurrentActivity()).onDelete(v);
	}
	
	@Override
	public void onSelectAll(View v) {
		if (_self.getCurrentActivity() instanceof BloodPressureListActivity)
			((BloodPressureListActivity) _self.getCurrentActivity()).onSelectAll(v);
	}

	@Override
	public void onSend(View v) {
		// Send is handled only by the chart tab.
		if (_self.getCurrentActivity() instanceof BloodPressureChartActivity)
			((BloodPressureChartActivity) _self.getCurrentActivity()).onSend(v);
	}
	
	public void onClickTimeFrame(View v) {
		showDialog(DIALOG_ID_TIME_FRAME);
	}
	
	public void onClickDayPeriodStart(View v) {
		showDialog(DIALOG_ID_DAY_PERIOD_START);
	}
	
	public void onClickDayPeriodEnd(View v) {
		showDialog(DIALOG_ID_DAY_PERIOD_END);
	}
	
	/**
	 * Android builds a managed dialog once per id through showDialog and reuses it, so the picker
	 * times are refreshed in onPrepareDialog rather than here.
	 */
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_TIME_FRAME:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.bp_time_frame)
			.setItems(R.array.time_frame, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the position of the tapped item in R.array.time_frame, and it is
					// both shown and stored as that index.
					updateDisplayTimeFrame(which);
					ExtendedReminderConfigActivity.setBPTimeFrame(BloodPressureTabHost.this, which);
					BloodPressureListActivity._self.viewList();
					updateFilteredText();
					if (BloodPressureChartActivity._self != null) {
						// The chart's settings are reset only when the time frame changes; a
						// day-period change just redraws the chart.
						BloodPressureChartActivity._self.resetSettings();
						BloodPressureChartActivity._self.viewChart();
					}
					dialog.dismiss();
				}
			})
			.create();
			break;
		case DIALOG_ID_DAY_PERIOD_START: {
			dialog = new TimePickerDialog(
					this, 
					dayPeriodStartTimeSetListener,
					dayPeriodStartHour,
					dayPeriodStartMinute,
					true);
			break; }
		case DIALOG_ID_DAY_PERIOD_END: {
			dialog = new TimePickerDialog(
					this, 
					dayPeriodEndTimeSetListener,
					dayPeriodEndHour,
					dayPeriodEndMinute,
					true);
			break; }
		default:
			super.onCreateDialog(id);
		}
		return dialog;
	}
    
	/**
	 * This runs on every showDialog, so a reused picker opens at the current field values, for
	 * example 00:00 after the filter is cleared.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ID_DAY_PERIOD_START: {
			TimePickerDialog dlgStart = (TimePickerDialog) dialog;
			dlgStart.updateTime(dayPeriodStartHour, dayPeriodStartMinute);
			break; }
		case DIALOG_ID_DAY_PERIOD_END: {
			TimePickerDialog dlgEnd = (TimePickerDialog) dialog;
			dlgEnd.updateTime(dayPeriodEndHour, dayPeriodEndMinute);
			break; }
		default:
			super.onPrepareDialog(id, dialog);
		}
    }
	
    /**
     * Zero-pads to two digits so times read as hh:mm: pad(7) gives "07" and pad(12) gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
	}

	private void updateDisplayTimeFrame(int which) {
		String[] timeFrameValues = getResources().getStringArray(R.array.time_frame);
		tvTimeFrame.setText(timeFrameValues[which]);
	}
	
	private void updateDisplayDayPeriodStart() {
		tvDayPeriodStart.setText(new StringBuilder()
		.append(pad(dayPeriodStartHour)).append(":")
		.append(pad(dayPeriodStartMinute)));
	}
	
	private void updateDisplayDayPeriodEnd() {
		tvDayPeriodEnd.setText(new StringBuilder()
		.append(pad(dayPeriodEndHour)).append(":")
		.append(pad(dayPeriodEndMinute)));
	}
	
	/**
	 * The configuration's orientation, whatever the display's natural one (a tablet's is landscape).
	 */
	private boolean isPortraitOrientation() {
	    // Reads the current configuration, so the result changes with rotation and is checked
	    // again each time onCreate runs.
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	return true;
	    }
	    else {
	    	return false;
	    }
	}
	
	private final TimePickerDialog.OnTimeSetListener dayPeriodStartTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
    			// The listener keeps the field and the stored value in step, then reuses the
    			// shared refresh path; the end-time listener below follows the same pattern.
    			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    				dayPeriodStartHour = hourOfDay;
    				dayPeriodStartMinute = minute;
    				ExtendedReminderConfigActivity.setBPDayPeriodStartHour(BloodPressureTabHost.this, dayPeriodStartHour);
    				ExtendedReminderConfigActivity.setBPDayPeriodStartMinute(BloodPressureTabHost.this, dayPeriodStartMinute);
    				updateDisplayDayPeriodStart();
    				BloodPressureListActivity._self.viewList();
    				updateFilteredText();
    				if (BloodPressureChartActivity._self != null) {
						BloodPressureChartActivity._self.viewChart();
					}
    			}
            };
    			
    private final TimePickerDialog.OnTimeSetListener dayPeriodEndTimeSetListener =
    			new TimePickerDialog.OnTimeSetListener() {
        			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        				dayPeriodEndHour = hourOfDay;
        				dayPeriodEndMinute = minute;
        				ExtendedReminderConfigActivity.setBPDayPeriodEndHour(BloodPressureTabHost.this, dayPeriodEndHour);
        				ExtendedReminderConfigActivity.setBPDayPeriodEndMinute(BloodPressureTabHost.this, dayPeriodEndMinute);
        				updateDisplayDayPeriodEnd();
        				BloodPressureListActivity._self.viewList();
        				updateFilteredText();
        				if (BloodPressureChartActivity._self != null) {
    						BloodPressureChartActivity._self.viewChart();
    					}
        			}
                };
    
    /**
     * Shows the clear-filter button only when the current filter hides at least one entry. For
     * example, with 20 entries in total and a cursor of 15, filteredAmount is 5 and the button is
     * shown. With no entries at all the cursor is never opened. If the cursor is null, the button
     * keeps its current visibility.
     */
    public void updateFilteredText() {
    	int totalAmount = BloodPressure.getEntriesAmount(person);
    	if (totalAmount == 0) {
    		this.btnClearFiltered.setVisibility(View.GONE);
    	}
    	else {
    		// These locals shadow the fields and read the stored values, so the count always
    		// follows what was last saved.
    		int timeFrame = ExtendedReminderConfigActivity.getBPTimeFrame(this);
    		int dayPeriodStartHour = ExtendedReminderConfigActivity.getBPDayPeriodStartHour(this);
    		int dayPeriodStartMinute = ExtendedReminderConfigActivity.getBPDayPeriodStartMinute(this);
    		int dayPeriodEndHour = ExtendedReminderConfigActivity.getBPDayPeriodEndHour(this);
    		int dayPeriodEndMinute = ExtendedReminderConfigActivity.getBPDayPeriodEndMinute(this);
    		
    		Cursor c = BloodPressure.findAllAsCursor(person, timeFrame, dayPeriodStartHour, dayPeriodStartMinute, dayPeriodEndHour, dayPeriodEndMinute);
    		if (c != null) {
    			// Only its count is needed, so it is closed right away.
    			int filteredAmount = totalAmount - c.getCount();
    			c.close();
    			this.btnClearFiltered.setVisibility(filteredAmount == 0 ? View.GONE : View.VISIBLE);
    		}
    	}
    }
    
    public void onClickClearFiltered(View v) {
    	// Stores time-frame index 2 and a day period from 0:00 to 23:59, which covers the whole
    	// day.
    	ExtendedReminderConfigActivity.setBPTimeFrame(this, 2);
    	ExtendedReminderConfigActivity.setBPDayPeriodStartHour(this, 0);
    	ExtendedReminderConfigActivity.setBPDayPeriodStartMinute(this, 0);
    	ExtendedReminderConfigActivity.setBPDayPeriodEndHour(this, 23);
    	ExtendedReminderConfigActivity.setBPDayPeriodEndMinute(this, 59);
    	
    	// The fields are read back from storage rather than assigned directly, so they mirror what
    	// was saved; the labels then show 00:00 and 23:59.
    	updateDisplayTimeFrame(ExtendedReminderConfigActivity.getBPTimeFrame(this));
    	dayPeriodStartHour = ExtendedReminderConfigActivity.getBPDayPeriodStartHour(this);
		dayPeriodStartMinute = ExtendedReminderConfigActivity.getBPDayPeriodStartMinute(this);
		dayPeriodEndHour = ExtendedReminderConfigActivity.getBPDayPeriodEndHour(this);
		dayPeriodEndMinute = ExtendedReminderConfigActivity.getBPDayPeriodEndMinute(this);
    	updateDisplayDayPeriodStart();
    	updateDisplayDayPeriodEnd();
    	
    	BloodPressureListActivity._self.viewList();
    	
    	updateFilteredText();
    	if (BloodPressureChartActivity._self != null) {
			BloodPressureChartActivity._self.viewChart();
		}
    }
    
	/**
	 * While a deletion selection is in progress, the buttons that would change the list are
	 * disabled; onDeleteSelectionFinish enables them again.
	 */
	public void onDeleteSelectionStart() {
		enableNew(false);
        enableDelete(false);
        enableSelectAll(false);
    }
    
	public void onDeleteSelectionFinish() {
		enableNew(true);
        enableDelete(true);
        enableSelectAll(true);
    }
    
	/**
	 * Outside a deletion selection, delete and select-all are enabled only when the list has
	 * entries; during one, their state is left unchanged.
	 */
	public void onRefreshListView(boolean isEmpty, boolean selectedDeletionActive) {
        if (!selectedDeletionActive) {
        	enableDelete(!isEmpty);
        	enableSelectAll(isEmpty == false);
        }
    }
}
