/*
 * Reacts to each broadcast it receives by pausing SleepUp's shared player and cancelling its timer
 * alarm.
 */
package cn.zenlerio.sleepup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SleepUp.pauseSong();
	}
}
