/*
 * Lists every dose of the person whose id comes in the "_id" extra, one row each through
 * DrugListAllAdapter. showDrugs reloads the person and builds a new adapter; it runs in onCreate
 * and again on every onResume, so changes made elsewhere show on return.
 */
package at.zallelia.plustime;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Person;

public class DayOverviewAllActivity extends BaseListActivity {

	private static final boolean D = false;

	private static final String TAG = DayOverviewAllActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_overview_list_all);
		showDrugs();
		Log.d(TAG, "onCreate finished");
	}

	@Override
	protected void onResume() {
		super.onResume();
		showDrugs();
	}

	void showDrugs() {
		Log.d(TAG, "showDrugs()");

		try {

			// Load all drugs of the person and show them in a ListView
			final ListView lvActive = (ListView) findViewById(android.R.id.list);

			// Without the extra the id is -1; any exception while loading or filling is only
			// logged and the list keeps its previous adapter.
			long id = this.getIntent().getLongExtra("_id", -1);
			Person person = Person.loadPerson(id, this);
			DrugListAllAdapter activeDrugAdapter = new DrugListAllAdapter(this,
					R.layout.day_overview_listitem_all, person);

			// Add the drugs to the list adapter
			fillAdapter(activeDrugAdapter, person);

			lvActive.setAdapter(activeDrugAdapter);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void fillAdapter(DrugListAllAdapter drugAdapter, Person person) {
		for (Dose dose : person.doses) {
			drugAdapter.add(dose);
		}
	}

}
