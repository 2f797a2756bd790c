/*
 * Boolean callback that stores hanafi, reschedules through Prayer.schedule and increments tick;
 * unlike AdhanToggle it shows no toast.
 */
package com.ralviria.aicommunity

import android.content.Context
import androidx.compose.runtime.MutableState

class HanafiToggle(
    private val p: Prefs,
    private val ctx: Context,
    private val tick: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        p.hanafi = on
        Prayer.schedule(ctx, p)
        tick.value = tick.value + 1
    }
}
