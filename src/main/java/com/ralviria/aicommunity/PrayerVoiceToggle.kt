/*
 * Boolean callback that stores prayerVoice and bumps tick; Prayer.channels runs only when
 * switching on, and nothing is rescheduled.
 */
package com.ralviria.aicommunity

import android.content.Context
import androidx.compose.runtime.MutableState

class PrayerVoiceToggle(
    private val p: Prefs,
    private val ctx: Context,
    private val tick: MutableState<Int>
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        p.prayerVoice = on
        if (on) Prayer.channels(ctx)
        tick.value = tick.value + 1
    }
}
