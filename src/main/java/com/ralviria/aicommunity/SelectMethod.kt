/*
 * Applies a chosen method entry: stores its string key, reschedules, clears methodOpen and bumps
 * tick.
 */
package com.ralviria.aicommunity

import android.content.Context
import androidx.compose.runtime.MutableState

class SelectMethod(
    private val p: Prefs,
    private val m: Pair<String, Prayer.Method>,
    private val ctx: Context,
    private val methodOpen: MutableState<Boolean>,
    private val tick: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Only the Pair's first value is saved; the Prayer.Method half is not used here.
        p.prayerMethod = m.first
        Prayer.schedule(ctx, p)
        methodOpen.value = false
        tick.value = tick.value + 1
    }
}
