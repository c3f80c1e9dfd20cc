/*
 * Checks MainActivity's start: today's date and the version label, the EULA dialog that holds back
 * the client list until it is accepted, and the app closing when it is refused. A single stored
 * client leads straight to its feature screen, and the Info button shows the EULA again. Dialogs
 * are read after idling the main looper, and started intents are read from the activity's shadow.
 */
package at.zallelia.plustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/** The start with the EULA, the client list and the EULA again from Info. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void closeDatabase() {
		// The helper is a static singleton: close it so the next test opens its own database.
		PlustimeDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
	}

	private static AlertDialog latestDialog() {
		// The dialog is shown from posted work, so the looper runs first.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void firstStartShowsDateVersionAndEulaThenOpensClientList() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The expected text uses the same format as the screen, applied to the current date.
		assertEquals(MainActivity.DATE_FORMAT_FULL.format(new Date()),
				((TextView) main.findViewById(R.id.cur_date)).getText().toString());
		assertEquals("v1.0", ((TextView) main.findViewById(R.id.tvAppVersion)).getText().toString());

		AlertDialog eula = latestDialog();
		assertEquals(main.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
		// Until the EULA is accepted, nothing is started.
		assertNull(shadowOf(main).getNextStartedActivity());
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(PersonListActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Accepted once: the next start goes straight on, without the EULA.
		ShadowAlertDialog.reset();
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertNull(latestDialog());
		assertEquals(PersonListActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusingTheEulaClosesTheApp() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Refusing finishes MainActivity and starts no list.
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void exactlyOneClientOpensItsFeatureScreenOnTopAndInfoShowsTheEula() {
		// Pre-accepts the EULA so the start goes on without its dialog.
		PlustimePreferenes.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("eula_accepted", true).commit();
		ContentValues client = new ContentValues();
		client.put(Person.FIRSTNAME, "Anna");
		client.put(Person.LASTNAME, "Berger");
		client.put(Person.TYPE, Person.TYPE_CLIENT);
		PlustimeDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
				.insert(Person.TABLE_NAME, null, client);

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The feature screen is started last, on top of the list.
		Intent feature = shadowOf(main).getNextStartedActivity();
		assertEquals(FeatureSelectionActivity.class.getName(), feature.getComponent().getClassName());
		assertEquals("Berger", ((Person) feature.getSerializableExtra(Person.EXTRA_PERSON)).lastname);
		assertEquals(PersonListActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The Info button shows the EULA dialog again, with the eula_info text as its message.
		main.findViewById(R.id.footerButtonInfo).performClick();
		AlertDialog eula = latestDialog();
		assertEquals(main.getString(R.string.eula_info), shadowOf(eula).getMessage().toString());
		assertTrue(eula.isShowing());
	}
}
