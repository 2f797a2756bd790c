/*
 * Raises entry i of prayerAdj() by one, writes the array back as comma-joined prayerAdjCsv,
 * reschedules and bumps tick.
 */
package com.ralviria.aicommunity

import android.content.Context
import androidx.compose.runtime.MutableState

class AdjustUpAction(
    private val p: Prefs,
    private val i: Int,
    private val ctx: Context,
    private val tick: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        val a = p.prayerAdj()
        // The value is clamped to -30..30, so 30 stays 30.
        a[i] = (a[i] + 1).coerceIn(-30, 30)
        p.prayerAdjCsv = a.joinToString(",")
        Prayer.schedule(ctx, p)
        tick.value = tick.value + 1
    }
}
