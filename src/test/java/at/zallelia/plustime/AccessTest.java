/*
 * Robolectric tests of the password settings screen, the lock and password prompt at start, and
 * the help screens. Each test drives activities through helpers statically imported from
 * PersonsTest, which start activities, click, type and answer dialogs. before() and after() wrap
 * every test with PersonsTest.acceptEula and PersonsTest.closeDatabase. The help test reads the
 * help pages straight from the assets to check their links and headings.
 */
package at.zallelia.plustime;

import static at.zallelia.plustime.PersonsTest.click;
import static at.zallelia.plustime.PersonsTest.ctx;
import static at.zallelia.plustime.PersonsTest.dialog;
import static at.zallelia.plustime.PersonsTest.intent;
import static at.zallelia.plustime.PersonsTest.next;
import static at.zallelia.plustime.PersonsTest.start;
import static at.zallelia.plustime.PersonsTest.text;
import static at.zallelia.plustime.PersonsTest.toast;
import static at.zallelia.plustime.PersonsTest.type;
import static at.zallelia.plustime.PersonsTest.yes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import at.zallelia.plustime.model.Person;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password settings, lock, help. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

	/**
	 * The asset folder help/2/ that asset() reads from is the same folder as this URL prefix.
	 */
	private static final String BASE = "file:///android_asset/help/2/";

	@Before
	public void before() {
		PersonsTest.acceptEula();
	}

	@After
	public void after() {
		PersonsTest.closeDatabase();
	}

	@Test
	public void passwordSettings() {
		Activity main = start(intent(MainActivity.class));
		click(main, "Passwort");
		Activity config = start(next(main, PasswordConfigActivity.class));
		View fields = config.findViewById(R.id.password_config_password);
		// The password fields stay invisible until the enable checkbox is ticked.
		assertEquals(View.INVISIBLE, fields.getVisibility());
		click(config, R.id.password_config_enable_password);
		assertEquals(View.VISIBLE, fields.getVisibility());

		// unequal, then empty passwords are refused
		type(config, R.id.password_config_password_value, "geheim");
		type(config, R.id.password_config_password_repeat_value, "geheim2");
		click(config, R.id.headerButtonSave);
		assertEquals(ctx().getString(R.string.pwd_string_err_msg), shadowOf(dialog()).getMessage());
		yes();
		type(config, R.id.password_config_password_value, "");
		type(config, R.id.password_config_password_repeat_value, "");
		click(config, R.id.headerButtonSave);
		assertEquals(ctx().getString(R.string.pwd_string_empty_err_msg), shadowOf(dialog()).getMessage());
		yes();
		assertFalse(config.isFinishing());

		type(config, R.id.password_config_password_value, "geheim");
		type(config, R.id.password_config_password_repeat_value, "geheim");
		click(config, R.id.headerButtonSave);
		assertTrue(config.isFinishing());
		// A valid pair both sets the flag and stores a password that checks as valid.
		assertTrue(PlustimePreferenes.isPasswordSet(ctx()));
		assertTrue(PlustimePreferenes.isPasswordValid(ctx(), "geheim"));

		// and off again
		config = start(intent(PasswordConfigActivity.class));
		// Reopening shows the stored state: the checkbox ticked and the password filled in.
		assertTrue(((CheckBox) config.findViewById(R.id.password_config_enable_password)).isChecked());
		assertEquals("geheim", text(config, R.id.password_config_password_value));
		click(config, R.id.password_config_enable_password);
		click(config, R.id.headerButtonSave);
		assertTrue(config.isFinishing());
		assertFalse(PlustimePreferenes.isPasswordSet(ctx()));

		// a refused password and Abbrechen leave it off
		config = start(intent(PasswordConfigActivity.class));
		click(config, R.id.password_config_enable_password);
		type(config, R.id.password_config_password_value, "Mond");
		type(config, R.id.password_config_password_repeat_value, "Mund");
		click(config, R.id.headerButtonSave);
		// yes() only closes the mismatch dialog; Cancel then finishes without enabling anything.
		yes();
		click(config, R.id.headerButtonCancel);
		assertTrue(config.isFinishing());
		assertFalse(PlustimePreferenes.isPasswordSet(ctx()));
	}

	@Test
	public void lock() {
		Activity main = start(intent(MainActivity.class));
		// With no password set, the secure button is not shown.
		assertFalse(main.findViewById(R.id.headerButtonSecure).isShown());
		next(main, PersonListActivity.class);
		// The password is put straight into the preferences, bypassing the config screen.
		PlustimePreferenes.setPassword(ctx(), "geheim");
		PlustimePreferenes.setPasswordSet(ctx(), true);

		main = start(intent(MainActivity.class));
		next(main, PersonListActivity.class);
		click(main, "Sperren");
		assertTrue(main.isFinishing());

		// the next start asks for the password: a wrong one closes
		main = start(intent(MainActivity.class));
		assertEquals(ctx().getString(R.string.pwd_title), shadowOf(dialog()).getTitle());
		((TextView) dialog().findViewById(R.id.pwd)).setText("falsch");
		yes();
		assertEquals(ctx().getString(R.string.pwd_wrong), toast());
		assertTrue(main.isFinishing());
		// After a wrong password the toast shows, main finishes, and no activity is started.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// a right one goes on
		main = start(intent(MainActivity.class));
		((TextView) dialog().findViewById(R.id.pwd)).setText("geheim");
		yes();
		assertFalse(main.isFinishing());
		next(main, PersonListActivity.class);
	}

	@Test
	public void help() throws Exception {
		Person person = new Person();
		person.firstname = "Otto";
		// screens and pages are parallel arrays: the footer help button of screens[i] must open
		// BASE + pages[i] + ".html", so the three person screens share one page.
		Activity[] screens = { start(intent(MainActivity.class)), start(intent(PersonListActivity.class)),
				start(intent(PersonMasterDataActivity.class).putExtra("extra_type", Person.TYPE_DOC)),
				start(intent(PersonEditActivity2.class)),
				start(intent(FeatureSelectionActivity.class).putExtra(Person.EXTRA_PERSON, person)),
				start(intent(PasswordConfigActivity.class)) };
		String[] pages = { "help", "persons", "persons", "persons", "feature_selection", "settings" };
		Intent helpIntent = null;
		for (int i = 0; i < screens.length; i++) {
			// Clears activities started while the screen was created, such as the person list that
			// MainActivity opens, so next() finds the help intent.
			shadowOf(screens[i]).clearNextStartedActivities();
			click(screens[i], R.id.footerButtonHelp);
			Intent intent = next(screens[i], HelpWebViewActivity.class);
			assertEquals(BASE + pages[i] + ".html", intent.getStringExtra("EXTRA_FILE"));
			// The intent from MainActivity is kept so the help screen can be started with the
			// start page.
			if (i == 0) helpIntent = intent;
		}

		// the start page links to the other eight pages, each of which exists
		Activity help = start(helpIntent);
		WebView web = (WebView) help.findViewById(R.id.help_webview);
		assertEquals(BASE + "help.html", shadowOf(web).getLastLoadedUrl());
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(asset("help.html"));
		while (m.find()) links.add(m.group(1));
		// Nine links: the eight pages checked below plus the mailto link checked afterwards.
		assertEquals(9, links.size());
		for (String page : new String[] { "feature_selection", "persons", "drugs", "medications", "settings",
				"blood_pressure", "blood_sugar", "import_export" }) {
			assertTrue(page, links.contains(page + ".html"));
			// asset() opening the file proves the page exists; each page must also have an h1
			// heading.
			assertTrue(asset(page + ".html").contains("<h1>"));
		}

		// a link stays in the help, a mailto link opens a mail app
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning true means the help WebView loads the linked page itself rather than handing
		// it on.
		assertTrue(client.shouldOverrideUrlLoading(web, BASE + "persons.html"));
		assertEquals(BASE + "persons.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(links.contains("mailto:support@example.com"));
		// A mailto link starts an ACTION_SEND intent carrying the address in EXTRA_EMAIL and a
		// fixed subject.
		client.shouldOverrideUrlLoading(web, "mailto:support@example.com");
		Intent mail = shadowOf(help).getNextStartedActivity();
		assertNotNull(mail);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Plustime Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click(help, R.id.headerButtonCancel);
		assertTrue(help.isFinishing());
	}

	private static String asset(String page) throws Exception {
		InputStream in = ctx().getAssets().open("help/2/" + page);
		// With the delimiter \A the whole stream is a single token, so next() returns the full
		// page; closing the scanner also closes the stream.
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}
}
