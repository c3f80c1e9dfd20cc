package at.zallelia.plustime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the end user license agreement. It has to be accepted once before the app can be used.
 */
final class Eula {
	private static final String PREF_EULA_ACCEPTED = "eula_accepted"; //$NON-NLS-1$

	/**
	 * Implemented by the activity passed to showConfirm. It is called after the user accepted.
	 */
	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	private Eula() {
	}

	/**
	 * Returns true when the EULA was accepted before. Otherwise it shows the EULA in a dialog that
	 * cannot be cancelled and returns false: accept stores the acceptance and calls
	 * onEulaAgreedTo of the activity, refuse finishes the activity.
	 */
	static boolean showConfirm(final Activity activity) {
		final SharedPreferences prefs = PlustimePreferenes.getSharedPreferences(activity);
		if (prefs.getBoolean(PREF_EULA_ACCEPTED, false)) {
			return true;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_info)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_EULA_ACCEPTED, true).commit();
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				})
				.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
		return false;
	}

	/**
	 * Shows the EULA for reading only.
	 */
	static void show(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_info)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
