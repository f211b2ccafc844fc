/*
 * Dismisses the notification whose ID comes in the broadcast's cancel_notify_id extra, then calls
 * BLEProximityBridge.SetAlarmLockDisconnect_PlaySound with false.
 */
package com.g.pulse.alarm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Cancel notification

public class AlarmCancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, so notification ID 0 is cancelled.
        int notifyID = intent.getIntExtra("cancel_notify_id", 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyID);
        BLEProximityBridge.SetAlarmLockDisconnect_PlaySound(false);
    }
}
