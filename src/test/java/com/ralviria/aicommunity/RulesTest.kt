/*
 * Plain JUnit checks of the time-phrase parser and the Ar helpers, run without the Android
 * runtime; passing a fixed now makes relative phrases resolve the same way on every run.
 */
package com.ralviria.aicommunity

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class RulesTest {
    @Test fun timeParserReadsRelativeDayHourAndDatePhrases() {
        // Builds local-time millis for a given year, month, day and hour, with minutes and seconds
        // zero.
        val cal = { y: Int, m: Int, d: Int, h: Int -> Calendar.getInstance().apply { clear(); set(y, m, d, h, 0, 0) }.timeInMillis }
        val now = cal(2024, Calendar.APRIL, 15, 10)
        fun p(s: String) = TimeParser.parse(s, now)
        // The expectations show the rules: relative hours add to now, a bare hour 5 at 10:00
        // resolves to 17:00, a day-month already past rolls into next year, date-only phrases get
        // 9:00 with the flag true, and the text returns normalised without the time phrase.
        assertEquals(TimeParse(now + 7_200_000, false, "اشرب ميه"), p("اشرب مية بعد ساعتين"))
        assertEquals(TimeParse(cal(2024, Calendar.APRIL, 16, 17), false, "كلم احمد"), p("كلم أحمد بكره الساعه 5"))
        assertEquals(TimeParse(cal(2024, Calendar.APRIL, 15, 21), false, "اقفل الغاز"), p("اقفل الغاز الساعه 9 بالليل"))
        assertEquals(TimeParse(cal(2024, Calendar.APRIL, 15, 17), false, "اشتري 2 عيش"), p("اشتري 2 عيش الساعه 5"))
        assertEquals(TimeParse(cal(2024, Calendar.APRIL, 18, 9), true, "اجتماع"), p("اجتماع يوم الخميس"))
        assertEquals(TimeParse(cal(2025, Calendar.MARCH, 15, 9), true, "ادفع الايجار"), p("ادفع الإيجار 15/3"))
        assertEquals(TimeParse(cal(2024, Calendar.JUNE, 5, 9), true, "عيد ميلاد ساره"), p("عيد ميلاد سارة 5 يونيو"))
        assertEquals(TimeParse(null, false, "اشتري عيش وجبنه"), p("اشتري عيش وجبنة"))
    }

    @Test fun arNormAndDigits() {
        assertEquals("احمد اسلام امنه سوال مسايل مستشفي علي جميل abc 3", Ar.norm("  أحمد؟ إسلام، آمنة! سؤال مسائل مستشفى عَلِيّ جـــميل ABC ٣. "))
        assertEquals("0123456789 0123456789 3.5 x", Ar.digits("٠١٢٣٤٥٦٧٨٩ ۰۱۲۳۴۵۶۷۸۹ ٣٫٥ x"))
    }
}
