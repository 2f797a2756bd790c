/*
 * Builds a header with the city label, then one line per Prayer.NAMES entry formatted by
 * Prayer.fmt, and hands the text to Share.prayer.
 */
package com.ralviria.aicommunity

import android.content.Context

class SharePrayerTimes(
    private val p: Prefs,
    private val times: LongArray,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        val sb = StringBuilder("مواقيت الصلاة — ${p.prayerCityLabel()}\n")
        // times needs at least as many entries as Prayer.NAMES, or indexing throws.
        for (i in Prayer.NAMES.indices) sb.append("${Prayer.NAMES[i]}: ${Prayer.fmt(times[i])}\n")
        Share.prayer(ctx, sb.toString())
    }
}
