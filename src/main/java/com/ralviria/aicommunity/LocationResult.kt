/*
 * Receives a latitude and longitude, stores both in Prefs, reschedules, bumps tick, then toasts
 * the coordinates.
 */
package com.ralviria.aicommunity

import android.content.Context
import androidx.compose.runtime.MutableState

class LocationResult(
    private val p: Prefs,
    private val ctx: Context,
    private val app: AppState,
    private val tick: MutableState<Int>
) : (Double, Double) -> Unit {
    override fun invoke(la: Double, lo: Double) {
        p.prayerLat = la
        p.prayerLon = lo
        // The literal "loc" takes the place that SelectCity fills with a city name.
        p.prayerCity = "loc"
        Prayer.schedule(ctx, p)
        tick.value = tick.value + 1
        // %.3f rounds to three decimals using the default locale, so 30.04441 shows as 30.044.
        app.toast("اتحدد موقعك: %.3f, %.3f".format(la, lo))
    }
}
