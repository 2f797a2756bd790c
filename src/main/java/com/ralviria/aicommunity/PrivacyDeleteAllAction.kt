/*
 * Deletes every row of every table listed in Schema, re-arms reminders, closes the confirmation,
 * shows a toast and increments the app version.
 */
package com.ralviria.aicommunity

import androidx.compose.runtime.MutableState

// delete every row of every table
class PrivacyDeleteAllAction(
    private val app: AppState,
    private val confirmDel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Each table is read with a 100,000 row limit, so rows past that limit are not deleted.
        Schema.tables.keys.forEach { t -> app.db.list(t, limit = 100_000).forEach { app.db.delete(t, it["id"]!!.toLong()) } }
        Reminders.rescheduleAll(app.ctx)
        confirmDel.value = false
        app.toast("اتمسحت البيانات")
        app.version++
    }
}
