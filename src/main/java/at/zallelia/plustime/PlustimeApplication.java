/*
 * Holds the process-wide lock state for password protection and the password prompt that clears
 * it. restricted is a static flag: onCreate clears it, restrict() sets it, and checkAccess shows a
 * full-screen, non-cancelable password dialog while the flag is set and a password is enabled. A
 * correct entry clears the lock and notifies the activity if it implements OnPasswordAccepted; a
 * wrong entry keeps the lock and finishes the activity. getAppVersion formats the installed
 * version name for display.
 */
package at.zallelia.plustime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import at.zallelia.plustime.model.util.PlustimeDatabase;

public class PlustimeApplication extends Application
{

	private static final boolean D = false;
	private static final String TAG = PlustimeApplication.class.getSimpleName();

	/**
	 * Static and shared by every activity in the process, so clearing it after one correct
	 * password unlocks all screens until restrict() is called again.
	 */
	public static boolean restricted = false;

	@Override
	public void onCreate()
	{
		super.onCreate();

		restricted = false;

		// The database singleton is obtained once at startup with the application context.
		PlustimeDatabase.getInstance(this);
	}

	public static void restrict()
	{
		restricted = true;
	}

	public static String getAppVersion(Context inContext)
	{
		// Stays "0" only when the package manager cannot find this app's own package; otherwise
		// the result is "v" followed by versionName.
		String sVersionName = "0"; //$NON-NLS-1$
		try {
			PackageInfo pInfo = inContext.getPackageManager().getPackageInfo(inContext.getPackageName(), 0);
			sVersionName = "v" + pInfo.versionName; //$NON-NLS-1$
		} catch(PackageManager.NameNotFoundException e) {
			return sVersionName;
		}
		return sVersionName;

	}

	interface OnPasswordAccepted
	{
		void onPasswordAccepted();
	}

	@SuppressWarnings("deprecation")
	public static boolean checkAccess(final Activity activity)
	{
		// The prompt appears only when a password is enabled and the app is currently locked;
		// otherwise the method returns at once without showing anything.
		if(PlustimePreferenes.isPasswordSet(activity) && restricted) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.pwd_dialog, null);
			final EditText etPwd = (EditText) layout.findViewById(R.id.pwd);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Setting cancelable to false blocks the back key, so the only way out is entering a
			// password and pressing OK.
			builder
					.setView(layout)
					.setTitle(R.string.pwd_title)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							String pwd = etPwd.getText().toString();
							boolean passwordValid = PlustimePreferenes.isPasswordValid(activity, pwd);
							if(passwordValid) {
								restricted = false;
								if(activity instanceof OnPasswordAccepted) {
									((OnPasswordAccepted) activity).onPasswordAccepted();
								}
							}
							else {
								// A wrong password keeps the lock, shows a message and closes the
								// calling activity.
								restricted = true;
								Toast.makeText(activity, R.string.pwd_wrong, Toast.LENGTH_LONG).show();
								activity.finish();
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();

			Window window = alert.getWindow();
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// The dialog answers later, so this returns the lock state at the time of the call: true
		// while the prompt is still open.
		return restricted;
	}
}
