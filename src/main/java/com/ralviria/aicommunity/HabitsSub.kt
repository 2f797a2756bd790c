/*
 * Shows a habit's streak in days; a missing or unparsable streak shows as 0.
 */
package com.ralviria.aicommunity

object HabitsSub : (Map<String, String>) -> String {
    override fun invoke(it: Map<String, String>): String {
            return "سلسلة: ${Ar.toAr(it["streak"]?.toLongOrNull() ?: 0L)} يوم"
    }
}
