/*
 * Constants and callbacks shared with the export screen: Dropbox app credentials, a fixed token
 * pair, preference names, the full-Dropbox access type, and dialog ids passed to showDialog and
 * handled in onCreateDialog.
 */
package at.zallelia.plustime.impex;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.Session;

public interface Impex {
	// Your app's key and secret.
	public final static String CONSUMER_KEY = "YOUR_APP_KEY";
	public final static String CONSUMER_SECRET = "YOUR_APP_SECRET";

	public final static String TOKEN_KEY = "YOUR_TOKEN_KEY";
	public final static String TOKEN_SECRET = "YOUR_TOKEN_SECRET";

	public final static String ACCOUNT_PREFS_NAME = "prefs";
	public final static String ACCESS_KEY_NAME = "ACCESS_KEY";
	public final static String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	public final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

	public static final int DIALOG_IMPORT_ERROR = 1;
	public static final int DIALOG_EXPORT_ERROR = 2;
	public static final int DIALOG_IMPEX_ERROR = 3;

	/**
	 * ExportActivity builds this instance lazily and reuses it.
	 */
	public DropboxAPI<AndroidAuthSession> getAPI();

	/**
	 * Show dialog
	 * 
	 * @param id
	 */
	public void showDialog(int id);

}
