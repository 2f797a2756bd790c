/*
 * Applies a chosen Prayer.City: copies its name and coordinates into Prefs, reschedules, clears
 * cityOpen and bumps tick.
 */
package com.ralviria.aicommunity

import android.content.Context
import androidx.compose.runtime.MutableState

class SelectCity(
    private val p: Prefs,
    private val c: Prayer.City,
    private val ctx: Context,
    private val cityOpen: MutableState<Boolean>,
    private val tick: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        p.prayerCity = c.name
        p.prayerLat = c.lat
        p.prayerLon = c.lon
        // Both coordinates are written first, so this call receives Prefs already holding the new
        // place.
        Prayer.schedule(ctx, p)
        cityOpen.value = false
        tick.value = tick.value + 1
    }
}
