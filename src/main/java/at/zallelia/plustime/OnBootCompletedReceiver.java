/*
 * Starts AlarmDialogActivity for any broadcast this receiver gets, with the boot-completed extra
 * set; NEW_TASK is needed because a receiver's context is not an activity.
 */
package at.zallelia.plustime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootCompletedReceiver extends BroadcastReceiver {
	private static final String TAG = OnBootCompletedReceiver.class
			.getSimpleName();

	private static final boolean D = false;

	static final String EXTRA_BOOT_COMPLETED = "bootCompleted";

	@Override
	public void onReceive(Context context, Intent data) {
		Intent intent = new Intent(context, AlarmDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_BOOT_COMPLETED, true);
		context.startActivity(intent);
	}
}
