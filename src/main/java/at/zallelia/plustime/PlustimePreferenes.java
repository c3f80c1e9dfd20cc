/*
 * Reads and writes the password and its on/off switch in the app's private SharedPreferences file,
 * which uses the same name as the default preferences file. Callers enable protection with
 * setPasswordSet and store the value with setPassword, and isPasswordValid compares user input
 * against that value.
 */
package at.zallelia.plustime;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.lang.StringUtils;

public class PlustimePreferenes {
	private static final String PWD_STRING = "password"; //$NON-NLS-1$
	private static final String PWD_ENABLED = "pwd_enabled"; //$NON-NLS-1$

	private PlustimePreferenes()
	{
	}

	public static final SharedPreferences getSharedPreferences(Context context)
	{
		// packageName + "_preferences" is the same file that the default preferences use, so
		// settings screens built on them see these keys.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE); //$NON-NLS-1$
	}

	public static final void setPassword(Context context, String pwd)
	{
		// commit writes synchronously, so the new value is on disk before the call returns.
		getSharedPreferences(context).edit().putString(PWD_STRING, pwd).commit();
	}

	public static final String getPassword(Context context)
	{
		return getSharedPreferences(context).getString(PWD_STRING, ""); //$NON-NLS-1$
	}

	public static final void setPasswordSet(Context context, boolean passwordSet)
	{
		getSharedPreferences(context).edit().putBoolean(PWD_ENABLED, passwordSet).commit();
	}

	public static final boolean isPasswordSet(Context context)
	{
		return getSharedPreferences(context).getBoolean(PWD_ENABLED, false);
	}

	public static final boolean isPasswordValid(Context context, String pwd)
	{
		// StringUtils.equals handles null on either side without throwing and compares for exact
		// equality.
		return StringUtils.equals(pwd, getPassword(context));
	}
}
