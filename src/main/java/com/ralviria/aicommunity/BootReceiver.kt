/*
 * On a completed boot only, reschedules reminders, prayer and morning schedules and refreshes the
 * widget; any other broadcast is ignored.
 */
package com.ralviria.aicommunity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action == Intent.ACTION_BOOT_COMPLETED) {
            Reminders.rescheduleAll(ctx)
            Prayer.schedule(ctx)
            Morning.schedule(ctx)
            AicWidget.update(ctx)
        }
    }
}
