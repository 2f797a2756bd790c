/*
 * Normalizes and formats Arabic text: it converts digits both ways, folds spelling variants so
 * that typed input can be matched, and renders timestamps as colloquial day-and-time phrases.
 */
package com.ralviria.aicommunity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Arabic/Egyptian text helpers. */
object Ar {
    /**
     * Keys are spelled as norm output (plain alef, final ه) and map to Calendar day-of-week
     * numbers, Sunday 1 to Saturday 7; two spellings each lead to 3 and 4.
     */
    val dayNames = mapOf("الاحد" to 1, "الاثنين" to 2, "التلات" to 3, "الثلاثاء" to 3,
        "الاربع" to 4, "الاربعاء" to 4, "الخميس" to 5, "الجمعه" to 6, "السبت" to 7)
    val dayLabel = mapOf(1 to "الأحد", 2 to "الاثنين", 3 to "الثلاثاء", 4 to "الأربعاء",
        5 to "الخميس", 6 to "الجمعة", 7 to "السبت")

    /** Arabic-Indic digits -> ASCII; decimal separator normalized. */
    fun digits(s: String): String {
        val sb = StringBuilder(s.length)
        for (c in s) {
            val m = when (c.code) {
                in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()
                in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()
                0x066B -> '.'
                else -> c
            }
            sb.append(m)
        }
        return sb.toString()
    }

    /** Normalize Arabic text for matching. */
    fun norm(input: String): String {
        var s = digits(input).lowercase(Locale.ROOT)
        s = s.replace(Regex("[\u064B-\u065F\u0670\u0640]"), "") // diacritics, tatweel
        s = s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        s = s.replace('ى', 'ي').replace('ة', 'ه')
        s = s.replace('ؤ', 'و').replace('ئ', 'ي')
        // Punctuation becomes a space before whitespace is collapsed, so "a?b" turns into "a b"
        // and a trailing "?" is trimmed away.
        s = Regex("[؟?!.,،؛]").replace(s, " ")
        s = Regex("\\s+").replace(s, " ").trim()
        return s
    }

    /** ASCII digits -> Arabic-Indic digits (for display). */
    fun toAr(n: Number): String {
        val s = n.toString()
        val sb = StringBuilder()
        // Non-digit characters pass through unchanged, so 12 gives "١٢" and -1.5 keeps its ASCII
        // minus and dot.
        for (c in s) sb.append(if (c in '0'..'9') (c.code - '0'.code + 0x0660).toChar() else c)
        return sb.toString()
    }

    /** Human Arabic date/time for outputs (device local). */
    fun fmt(ms: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        val h = cal.get(Calendar.HOUR_OF_DAY); val m = cal.get(Calendar.MINUTE)
        // Hour 0 shows as 12 and hour 13 shows as 1.
        val m12 = (h % 12).let { if (it == 0) 12 else it }
        // The bands before 4 and from 21 on share one label; 4–11, 12–14, 15–17 and 18–20 each get
        // their own.
        val period = when { h < 4 -> "بالليل"; h < 12 -> "الصبح"; h < 15 -> "الضهر"; h < 18 -> "العصر"; h < 21 -> "المغرب"; else -> "بالليل" }
        val now = Calendar.getInstance()
        val dayStart = cal.timeInMillis / 86400000L
        val nowStart = now.timeInMillis / 86400000L
        val day = when {
            cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) &&
            cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> "النهارده"
            (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }.let { t ->
                cal.get(Calendar.DAY_OF_YEAR) == t.get(Calendar.DAY_OF_YEAR) &&
                cal.get(Calendar.YEAR) == t.get(Calendar.YEAR) } -> "بكرة"
            else -> { val w = dayLabel[cal.get(Calendar.DAY_OF_WEEK)];
                "$w ${SimpleDateFormat("d/M", Locale.US).format(Date(ms))}" }
        }
        // Minutes are zero-padded, so 14:05 becomes "2:05" followed by the 12–14 band's label.
        return "$day $m12:${String.format("%02d", m)} $period"
    }
}
