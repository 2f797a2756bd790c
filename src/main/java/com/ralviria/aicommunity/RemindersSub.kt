/*
 * Builds a reminder subtitle that joins its time text and its repeat label with a separator.
 */
package com.ralviria.aicommunity

object RemindersSub : (Map<String, String>) -> String {
    val repeats = listOf("" to "مرة واحدة", "daily" to "يومي", "weekly" to "أسبوعي", "monthly" to "شهري", "yearly" to "سنوي")

    override fun invoke(it: Map<String, String>): String {
            return dtText(it["at"]) + " · " + lab(repeats, it["repeat"])
    }
}
