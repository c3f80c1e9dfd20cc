/*
 * Shows one person's blood sugar entries in two tabs, a list and a chart, each its own activity
 * and given the person from the launching intent's extra. The shared header buttons are routed to
 * whichever tab activity is current. Which buttons are enabled depends on the tab shown and on
 * callbacks from the list. This host and the tab activities reach each other through static _self
 * fields, and the chart's _self is used only when non-null. Picking a time frame stores it,
 * reloads list and chart and recomputes whether entries are hidden.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.TabWidget;
import android.widget.TextView;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodSugar;
import at.zallelia.plustime.model.gui.BloodSugarChartActivity;
import at.zallelia.plustime.model.gui.BloodSugarListActivity;

public class BloodSugarTabHost extends BaseTabActivity implements BloodSugarListActivity.Callback {

	private static final boolean D = false;
	private static final String TAG = BloodSugarTabHost.class.getSimpleName();

	private static final int DIALOG_ID_TIME_FRAME = 1000;
	private static final int DIALOG_ID_DAY_PERIOD_START = 1001;
	private static final int DIALOG_ID_DAY_PERIOD_END = 1002;

	/**
	 * Tags of the two tabs; the change listener compares against them to choose which header
	 * buttons apply.
	 */
	private static final String TAB_ID_LIST = "tabBSList";
	private static final String TAB_ID_DIAGRAM = "tabBSDiagram";

	private Person person;
	private LinearLayout llTabBS;
	private TabWidget tab;
	private Button btnClearFiltered;
	private TextView tvTimeFrame;

	/**
	 * Set at the end of onCreate, cleared at destroy. The header handlers below reach the current
	 * tab activity through it.
	 */
	public static BloodSugarTabHost _self;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host_bs);

		tab = (TabWidget) findViewById(android.R.id.tabs);
		llTabBS = (LinearLayout) findViewById(R.id.ll_tab_bp);

		// In landscape both the tab bar and the layout holding it are hidden, leaving only the
		// current tab's content on screen.
		if (isPortraitOrientation()) {
			llTabBS.setVisibility(LinearLayout.VISIBLE);
			tab.setVisibility(TabWidget.VISIBLE);
		} else {
			llTabBS.setVisibility(LinearLayout.GONE);
			tab.setVisibility(TabWidget.GONE);
		}

		btnClearFiltered = (Button) findViewById(R.id.clearFiltered);
		tvTimeFrame = (TextView) findViewById(R.id.time_frame);
		// The label starts from the stored time frame index, which updateDisplayTimeFrame looks up
		// in the time_frame string array.
		updateDisplayTimeFrame(ExtendedReminderConfigActivity.getBSTimeFrame(this));

		// The person must arrive as a serializable extra; its names fill the title and it is
		// handed on to both tab activities.
		person = (Person) getIntent().getSerializableExtra(Person.EXTRA_PERSON);
		setTitle(getString(R.string.bs_title, person.firstname, person.lastname));

		// Mit der Methode getTabHost erhalten wir den TabHost
		TabHost tabHost = getTabHost();

		// Ab hier wird jeder Tab einzeln konfiguriert
		View bsList = LayoutInflater.from(this).inflate(R.layout.tab_template, null);
		ImageView bsPic = (ImageView) bsList.findViewById(R.id.pic);
		bsPic.setImageResource(R.drawable.ic_tab_list);
		TextView bsText = (TextView) bsList.findViewById(R.id.tab_text);
		bsText.setText(R.string.bs_list);

		// Mit TabSpec können Details für jeden Tab angegeben werden wie Icon oder Bezeichnung
		View bsDiagram = LayoutInflater.from(this).inflate(R.layout.tab_template, null);
		ImageView bsDiaPic = (ImageView) bsDiagram.findViewById(R.id.pic);
		bsDiaPic.setImageResource(R.drawable.ic_tab_diagram);
		TextView bsDiaText = (TextView) bsDiagram.findViewById(R.id.tab_text);
		bsDiaText.setText(R.string.bs_diagram);

		// Dann wird ein Intent für die View erzeugt und zugeordnet
		Intent intentBSList = new Intent().setClass(this, BloodSugarListActivity.class);
		intentBSList.putExtra(Person.EXTRA_PERSON, person);
		// The list tab gets this host as its callback, through which it reports deletion selection
		// and list refreshes to the Callback methods at the end.
		intentBSList.putExtra("callback", this);
		TabHost.TabSpec tabSpecList = tabHost.newTabSpec(TAB_ID_LIST).setIndicator(bsList).setContent(intentBSList);
		tabHost.addTab(tabSpecList);

		Intent intentBSDiagram = new Intent().setClass(this, BloodSugarChartActivity.class);
		intentBSDiagram.putExtra(Person.EXTRA_PERSON, person);
		TabHost.TabSpec tabSpecDiagram = tabHost.newTabSpec(TAB_ID_DIAGRAM).setIndicator(bsDiagram)
				.setContent(intentBSDiagram);
		tabHost.addTab(tabSpecDiagram);

		// Buttons je nach aktivem Tab umschalten
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Chart tab: redraw and allow only Send, skipped if the chart activity does not
				// exist yet. Any other tab id enables the list's buttons and refreshes the list.
				if (TAB_ID_DIAGRAM.equals(tabId) && BloodSugarChartActivity._self != null) {
					BloodSugarChartActivity._self.viewChart();

					enableSend(true);
					enableNew(false);
					enableDelete(false);
					enableSelectAll(false);
					enableChangeType(false);
				} else {
					enableSend(false);
					enableNew(true);
					enableDelete(true);
					enableSelectAll(true);
					enableChangeType(true);

					BloodSugarListActivity._self.refresh();
				}
			}
		});

		// The header buttons are then set to the list tab's state directly below, matching the
		// listener's list branch.
		tabHost.setCurrentTab(0);

		enableBack(false);
		enableNew(true);
		enableDelete(true);
		enableSelectAll(true);
		enableChangeType(true);
		enableHeaderHome(true);

		// Set only after the tabs exist, so code reaching _self finds a fully built host.
		_self = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps no destroyed screen reachable, unless a newer one has taken its place.
		if (_self == this) {
			_self = null;
		}
	}

	@Override
	public void onHome(View v) {
		MainActivity.show(this);
	}

	@Override
	public void onHelp(View v) {
		// Help goes to the current tab activity; anything that is not the list is cast to the
		// chart activity.
		if (_self.getCurrentActivity() instanceof BloodSugarListActivity) {
			((BloodSugarListActivity) _self.getCurrentActivity()).onHelp(v);
		} else {
			((BloodSugarChartActivity) _self.getCurrentActivity()).onHelp(v);
		}
	}

	@Override
	public void onNew(View v) {
		// New, Delete, Select all and Change type act only while the list tab is current; Send
		// below acts only on the chart tab.
		if (_self.getCurrentActivity() instanceof BloodSugarListActivity) {
			((BloodSugarListActivity) _self.getCurrentActivity()).onNew(v);
		}
	}

	@Override
	public void onDelete(View v) {
		if (_self.getCurrentActivity() instanceof BloodSugarListActivity) {
			((BloodSugarListActivity) _self.getCurrentActivity()).onDelete(v);
		}
	}

	@Override
	public void onSelectAll(View v) {
		if (_self.getCurrentActivity() instanceof BloodSugarListActivity) {
			((BloodSugarListActivity) _self.getCurrentActivity()).onSelectAll(v);
		}
	}

	@Override
	public void onChangeType(View v) {
		if (_self.getCurrentActivity() instanceof BloodSugarListActivity) {
			((BloodSugarListActivity) _self.getCurrentActivity()).onChangeType(v);
		}
	}

	@Override
	public void onSend(View v) {
		if (_self.getCurrentActivity() instanceof BloodSugarChartActivity) {
			((BloodSugarChartActivity) _self.getCurrentActivity()).onSend(v);
		}
	}

	public void onClickTimeFrame(View v) {
		// A managed dialog, so onCreateDialog builds it on first show and later shows reuse it.
		showDialog(DIALOG_ID_TIME_FRAME);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case DIALOG_ID_TIME_FRAME:
			// which is the tapped row's index in time_frame, shown and stored as the period.
			// Storing must precede updateFilteredText, which reads the period back; the chart, if
			// created, has its settings reset before redrawing.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.bs_time_frame)
					.setItems(R.array.time_frame, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateDisplayTimeFrame(which);
							ExtendedReminderConfigActivity.setBSTimeFrame(BloodSugarTabHost.this, which);
							BloodSugarListActivity._self.viewList();
							updateFilteredText();
							if (BloodSugarChartActivity._self != null) {
								BloodSugarChartActivity._self.resetSettings();
								BloodSugarChartActivity._self.viewChart();
							}

							dialog.dismiss();
						}
					}).create();

			break;

		default:
			super.onCreateDialog(id);
			break;
		}

		// Null for any id other than the time frame dialog.
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	private void updateDisplayTimeFrame(int which) {
		// which must be a valid index into the time_frame array, otherwise the lookup throws
		// ArrayIndexOutOfBoundsException.
		tvTimeFrame.setText(getResources().getStringArray(R.array.time_frame)[which]);
	}

	private boolean isPortraitOrientation() {
		// The configuration's orientation, whatever the display's natural one (a tablet's is landscape)
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Shows the clear-filter button only when the stored time frame hides entries: hidden equals
	 * all entries minus the rows the period query returns. Example: 10 entries with 7 in the
	 * period give 3 and a visible button; 10 of 10 give 0 and hide it. With no entries the button
	 * is hidden without a query; a null cursor leaves it unchanged.
	 */
	public void updateFilteredText() {
		// Get total entries
		int entries = BloodSugar.getEntriesAmount(person);
		int filtered;
		if (entries == 0) {
			btnClearFiltered.setVisibility(Button.GONE);
		} else {
			int period = ExtendedReminderConfigActivity.getBSTimeFrame(this);
			// Viewed entries
			Cursor c = BloodSugar.findAllAsCursor(person, period);
			// Filtered entries
			if (c != null) {
				// Only its count is needed, so it is closed right away.
				filtered = entries - c.getCount();
				c.close();

				if (filtered == 0) {
					btnClearFiltered.setVisibility(Button.GONE);
				} else {
					btnClearFiltered.setVisibility(Button.VISIBLE);
				}
			}
		}
	}

	public void onClickClearFiltered(View v) {
		// Stores index 2 of the time_frame array, then updates label, list, hidden count and chart
		// as the dialog does, but without resetting chart settings. The label is read back from
		// storage.
		ExtendedReminderConfigActivity.setBSTimeFrame(this, 2);
		updateDisplayTimeFrame(ExtendedReminderConfigActivity.getBSTimeFrame(this));
		BloodSugarListActivity._self.viewList();
		updateFilteredText();
		if (BloodSugarChartActivity._self != null) {
			BloodSugarChartActivity._self.viewChart();
		}
	}

	// *****************************************************************************************************************
	// Interface BloodSugarListActivity.Callback
	// *****************************************************************************************************************

	@Override
	public void onDeleteSelectionStart() {
		// While entries are being picked for deletion the other list buttons are off;
		// onDeleteSelectionFinish turns all four back on.
		enableNew(false);
		enableDelete(false);
		enableSelectAll(false);
		enableChangeType(false);
	}

	// *****************************************************************************************************************
	// Interface BloodSugarListActivity.Callback
	// *****************************************************************************************************************

	@Override
	public void onDeleteSelectionFinish() {
		enableNew(true);
		enableDelete(true);
		enableSelectAll(true);
		enableChangeType(true);
	}

	// *****************************************************************************************************************
	// Interface BloodSugarListActivity.Callback
	// *****************************************************************************************************************

	@Override
	public void onRefreshListView(boolean empty, boolean selectedDeletionActive) {
		// During deletion selection the buttons keep the state onDeleteSelectionStart gave them;
		// otherwise Delete and Select all follow the list, so an empty list disables both.
		if (!selectedDeletionActive) {
			enableDelete(!empty);
			enableSelectAll(!empty);
		}
	}
}
