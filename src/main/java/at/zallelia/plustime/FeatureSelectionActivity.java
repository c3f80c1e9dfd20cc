/*
 * Shows the feature menu for one person, who arrives as a serialized Person extra, and opens the
 * chosen screen. The drugs screen gets only the person's id, while the blood pressure and blood
 * sugar screens get the whole Person object. Before blood sugar opens, the diabetes type is read
 * again; while it is undefined, a dialog asks for a type, stores it and then opens the blood sugar
 * screen.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.gui.DiabetesType;
import at.zallelia.plustime.model.gui.DiabetesTypeSelectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class FeatureSelectionActivity extends BaseActivity {

	private static final String TAG = FeatureSelectionActivity.class
			.getSimpleName();

	private static final boolean D = true;

	private Person person;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_selection);
		// The Person extra must be present, because the title below reads its names directly.
		person = (Person) getIntent().getSerializableExtra(Person.EXTRA_PERSON);
		if (D) {
			Log.d(TAG, "feature selection for person: " + person);
		}
		setTitle(getString(R.string.feature_title, person.firstname,
				person.lastname));
		enableBack(false);
		enableHeaderHome(true);
	}

	public void onClickDrugs(View v) {
		Intent nextIntent = new Intent(this, DayOverviewActivity.class);
		// Only the row id is passed, under the BaseColumns _ID key, unlike the other screens,
		// which receive the full object.
		nextIntent.putExtra(BaseColumns._ID, person.id);
		startActivity(nextIntent);
	}

	public void onClickBloodPressure(View v) {
		Intent nextIntent = new Intent(this, BloodPressureTabHost.class);
		nextIntent.putExtra(Person.EXTRA_PERSON, person);
		startActivity(nextIntent);
	}

	public void onClickBloodSugar(View v) {
		// The blood sugar screen may have changed the type, so it is read back from the database.
		person.diabetesType = (int) DatabaseUtils.longForQuery(Person.db,
				"SELECT " + Person.DIABETES_TYPE + " FROM " + Person.TABLE_NAME + " WHERE " + Person.WHERE_ID,
				person.getWhereArgsId());
		// An undefined type means no choice has been stored yet, so the user must pick one before
		// the blood sugar screen opens.
		if (person.diabetesType == Person.DIABETES_UNDEFINED) {
			showDiabetesTypeSelection();
		} else {
			openBloodSugarTabHost();
		}
	}

	private void openBloodSugarTabHost() {
		Intent nextIntent = new Intent(this, BloodSugarTabHost.class);
		nextIntent.putExtra(Person.EXTRA_PERSON, person);
		startActivity(nextIntent);
	}

	private void showDiabetesTypeSelection() {
		String[] diabetesTypes = getResources().getStringArray(
				R.array.diabetes_type);

		List<DiabetesType> list = new ArrayList<DiabetesType>();
		// Element 0 of the string array is skipped; the dialog rows are elements 1 and 2, each
		// flagged by whether it equals the person's current type.
		list.add(new DiabetesType(diabetesTypes[1], person.diabetesType == Person.DIABETES_TYPE_1));
		list.add(new DiabetesType(diabetesTypes[2], person.diabetesType == Person.DIABETES_TYPE_2));

		DiabetesTypeSelectionAdapter adapter = new DiabetesTypeSelectionAdapter(
				this, list);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.diabetes_type_selection_title));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The stored type is the row position plus one, so tapping the second row (item 1)
				// stores 2; person.save() is called before the blood sugar screen opens.
				person.diabetesType = item + 1;
				person.save();
				dialog.dismiss();
				openBloodSugarTabHost();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onHelp(View v) {
		HelpWebViewActivity.startHelpFeatureSelectionActivity(this);
	}

	@Override
	public void onHome(View v) {
		MainActivity.show(this);
	}
}
