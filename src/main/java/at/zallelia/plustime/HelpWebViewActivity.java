/*
 * Displays bundled HTML help pages from the app's assets in a WebView, with a separate entry page
 * for each calling screen. Each public start method picks a URL from Pages and hands it to
 * startHelp, which launches this activity with the URL as an extra; onCreate loads that URL, or
 * the general help page when no URL is given. The back key walks the WebView history until the
 * entry page shows again and then closes the activity, while mailto links go to an email app
 * instead of being loaded.
 */
package at.zallelia.plustime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpWebViewActivity extends BaseActivity {
    private static final String TAG = HelpWebViewActivity.class.getSimpleName();
    private static final boolean D = false;

    /**
     * Every help URL is built on this asset folder, so changing it moves all pages at once.
     */
    private static final String BASE = "file:///android_asset/help/2/";

    /**
     * Maps each screen to its help file, and several screens share one page: the drug and reminder
     * screens both open medications.html. All fields are compile-time constant strings, which is
     * what lets this inner class declare static fields.
     */
    private class Pages {
        public static final String MainActivity = START_PAGE;
        public static final String FeatureSelectionActivity = BASE + "feature_selection.html";
        public static final String PersonListActivity = BASE + "persons.html";
        public static final String PersonMasterDataActivity = PersonListActivity;
        public static final String DrugMasterDataActivity = BASE + "drugs.html";
        public static final String DayOverviewActivity = BASE + "medications.html";
        public static final String DrugActivity = DayOverviewActivity;
        public static final String ReminderActivity = DayOverviewActivity;
        public static final String GlobalReminderActivity = BASE + "settings.html";
        public static final String PasswordConfigActivity = GlobalReminderActivity;
        public static final String BloodPressureActivity = BASE + "blood_pressure.html";
        public static final String BloodSugarActivity = BASE + "blood_sugar.html";
        public static final String ExportActivity = BASE + "import_export.html";
        public static final String ImportActivity = ExportActivity;
        public static final String CleanImportActivity = ExportActivity;
    }

    private static final String START_PAGE = BASE + "help.html";

    private static final String EXTRA_FILE = "EXTRA_FILE";

    public static void startHelpMainActivity(Context context) {
        startHelp(context, Pages.MainActivity);
    }

    public static void startHelpPersonListActivity(Context context) {
        startHelp(context, Pages.PersonListActivity);
    }

    public static void startHelpFeatureSelectionActivity(Context context) {
        startHelp(context, Pages.FeatureSelectionActivity);
    }

    public static void startHelpPersonMasterDataActivity(Context context) {
        startHelp(context, Pages.PersonMasterDataActivity);
    }

    public static void startHelpDrugMasterDataActivity(Context context) {
        startHelp(context, Pages.DrugMasterDataActivity);
    }

    public static void startHelpDayOverviewActivity(Context context) {
        startHelp(context, Pages.DayOverviewActivity);
    }

    public static void startHelpDrugActivity(Context context) {
        startHelp(context, Pages.DrugActivity);
    }

    public static void startHelpReminderActivity(Context context) {
        startHelp(context, Pages.ReminderActivity);
    }

    public static void startHelpGlobalReminderActivity(Context context) {
        startHelp(context, Pages.GlobalReminderActivity);
    }

    public static void startHelpPasswordConfigActivity(Context context) {
        startHelp(context, Pages.PasswordConfigActivity);
    }

    public static void startHelpBloodPressureActivity(Context context) {
        startHelp(context, Pages.BloodPressureActivity);
    }

    public static void startHelpBloodSugarActivity(Context context) {
        startHelp(context, Pages.BloodSugarActivity);
    }

    public static void startHelpExportActivity(Context context) {
        startHelp(context, Pages.ExportActivity);
    }

    public static void startHelpImportActivity(Context context) {
        startHelp(context, Pages.ImportActivity);
    }

    public static void startHelpCleanImportActivity(Context context) {
        startHelp(context, Pages.CleanImportActivity);
    }

    /**
     * The chosen URL travels as the EXTRA_FILE string, which onCreate reads back.
     */
    private static void startHelp(Context context, String file) {
        Intent helpIntent = new Intent(context, HelpWebViewActivity.class);
        helpIntent.putExtra(EXTRA_FILE, file);
        context.startActivity(helpIntent);
    }

    private WebView mWebView;
    private String enterPage;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        setTitle(R.string.help_title);

        enableBack(false);
        enableCancel(true);
        mWebView = (WebView) findViewById(R.id.help_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Without the extra, the general help page is shown.
        String file = START_PAGE;
        if (getIntent().hasExtra(EXTRA_FILE))
            file = getIntent().getStringExtra(EXTRA_FILE);
        // Remembered so the back key can tell when the user has returned to the page this activity
        // opened with.
        enterPage = file;
        mWebView.loadUrl(file);
        // The client is in place before the user can tap a link, so every link tap goes through
        // MailToWebViewClient.
        mWebView.setWebViewClient(new MailToWebViewClient());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key is handled here; repeats go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // On the entry page back closes the help; on any other page it steps back in the
            // WebView history. Either way the key is consumed.
            if (enterPage.equals(mWebView.getUrl()))
                finish();
            else
                mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onCancel(View v) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView's page and history are kept across activity recreation, such as a rotation,
        // through the saved-state bundle.
        mWebView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mWebView.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL itself,
     * so this client decides what each link does.
     */
    private class MailToWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // The recipient is the text after the first colon, up to any further colon, placed
                // in a one-element EXTRA_EMAIL array; the subject comes from a string resource.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { url.split(
                        ":")[1] });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, HelpWebViewActivity.this
                        .getString(R.string.help_support_subject));
                startActivity(emailIntent);
            } else {
                // Other links load in this same WebView rather than an external browser, so they
                // join its back history.
                view.loadUrl(url);
            }
            return true;
        }
    }
}
