/*
 * Forwards each received broadcast, extras included, to AlarmDialogActivity, starting it in a new
 * task from the receiver's context.
 */
package at.zallelia.plustime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		intent.setClass(context, AlarmDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
