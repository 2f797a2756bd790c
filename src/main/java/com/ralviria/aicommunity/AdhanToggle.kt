/*
 * Boolean callback that saves prayerOn, reschedules through Prayer.schedule with the updated
 * Prefs, and toasts one of two fixed messages.
 */
package com.ralviria.aicommunity

import android.content.Context
import androidx.compose.runtime.MutableState

class AdhanToggle(
    private val p: Prefs,
    private val ctx: Context,
    private val app: AppState,
    private val tick: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        p.prayerOn = on
        Prayer.schedule(ctx, p)
        app.toast(if (on) "اتظبط التنبيه" else "اتوقف التنبيه")
        // Incrementing tick changes Compose state, so any composable reading it recomposes.
        tick.value = tick.value + 1
    }
}
