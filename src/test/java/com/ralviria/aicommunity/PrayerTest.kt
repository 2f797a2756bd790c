/*
 * Tests the prayer screen against the Prayer calculator itself. Each UI test computes the expected
 * times with Prayer.forDay or Prayer.forPrefs and compares them to the formatted text read off the
 * screen, while settings are checked through Prefs(ctx). Alarms are counted by filtering
 * AlarmManager's scheduled pending intents down to those aimed at PrayerReceiver, and the receiver
 * is fired directly with a broadcast. One test pins the calculation to a fixed day and time zone,
 * and another checks how the minute-adjustment CSV is parsed.
 */
package com.ralviria.aicommunity

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrayerTest {
    @get:Rule val rule = AppRule()

    private fun open() = launchReady(Intent(ctx, MainActivity::class.java).putExtra("screen", "prayer"))
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Finds the label's vertical centre after scrolling and clicks the toggleable node whose
     * bounds span that y, which is the switch on the label's row even when several switches are on
     * screen.
     */
    private fun switch(label: String) {
        val y = rule.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        rule.onNode(isToggleable() and SemanticsMatcher("beside $label") { y in it.boundsInRoot.top..it.boundsInRoot.bottom }).performClick()
    }
    /** The time on each prayer's row: k texts after its name (4 while the minute buttons are open). */
    private fun shown(k: Int = 1) = rule.texts().let { t -> Prayer.NAMES.map { t[t.indexOf(it) + k] } }
    /**
     * Defaults are the Cairo coordinates from the timetable test and the "egypt" method;
     * IntArray(6) means no minute adjustments.
     */
    private fun today(lat: Double = 30.0444, lon: Double = 31.2357, method: String = "egypt", hanafi: Boolean = false) =
        Prayer.forDay(Prayer.midnight(System.currentTimeMillis()), lat, lon, method, hanafi, IntArray(6)).all()
    /**
     * Keeps only alarms whose pending intent targets PrayerReceiver, so any other alarms do not
     * count.
     */
    private fun adhanAlarms() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == PrayerReceiver::class.java.name }

    @Test fun choosingAlexandriaSavesItsCoordinatesAndShowsItsTimes() {
        open()
        val cairo = shown()
        click("🏙️ اختار المدينة")
        click("الإسكندرية")
        val p = Prefs(ctx)
        assertEquals(31.2001 to 29.9187, p.prayerLat to p.prayerLon)
        rule.onNodeWithText("📍 الإسكندرية").assertExists()
        // The shown times must equal those computed for the saved coordinates and must differ from
        // Cairo's.
        assertEquals(today(31.2001, 29.9187).map(Prayer::fmt), shown())
        assertNotEquals(cairo, shown())
    }

    @Test fun methodAndHanafiMoveFajrIshaAndAsrAsComputed() {
        open()
        val egypt = shown()
        click("🧮 طريقة الحساب")
        click("رابطة العالم الإسلامي")
        val mwl = shown()
        assertEquals(today(method = "mwl").map(Prayer::fmt), mwl)
        // Switching the method must move indices 0 and 5, and the Hanafi switch then moves index
        // 3.
        assertTrue(mwl[0] != egypt[0] && mwl[5] != egypt[5])
        switch("العصر على المذهب الحنفي")
        assertEquals(today(method = "mwl", hanafi = true).map(Prayer::fmt), shown())
        assertNotEquals(mwl[3], shown()[3])
    }

    @Test fun plusOnFajrsRowMovesFajrOneMinute() {
        open()
        click("⏱ تعديل الدقائق")
        rule.onAllNodesWithText("+")[0].performClick()
        assertEquals(1, Prefs(ctx).prayerAdj()[0])
        // With the minute buttons open, the adjustment sits two texts after the name and the time
        // four; one minute later means 60,000 ms past the computed time.
        assertEquals("١", shown(2)[0])
        assertEquals(Prayer.fmt(today()[0] + 60_000), shown(4)[0])
    }

    @Test fun adhanSwitchSchedulesTheFivePrayersAndOffCancelsThem() {
        open()
        switch("إشعار الأذان")
        val now = System.currentTimeMillis()
        val day = Prayer.forPrefs(ctx, Prayer.midnight(now)).all()
        val next = Prayer.forPrefs(ctx, Prayer.midnight(now) + 86_400_000L).all()
        // Each of the five indices expects today's time if it is still ahead of now, else the next
        // day's; index 1 is not scheduled.
        val want = listOf(0, 2, 3, 4, 5).associateWith { if (day[it] > now) day[it] else next[it] }
        // Alarms are keyed by the "idx" extra of their saved intent, so both the set of prayers
        // and each trigger time are compared.
        assertEquals(want, adhanAlarms().associate { shadowOf(it.operation).savedIntent.getIntExtra("idx", -1) to it.triggerAtTime })
        switch("إشعار الأذان")
        assertEquals(0, adhanAlarms().size)
    }

    @Test fun firedAdhanPostsOnTheVoiceOrSilentChannelOnlyWhenOn() {
        fun fire(idx: Int, on: Boolean, voice: Boolean) {
            Prefs(ctx).apply { prayerOn = on; prayerVoice = voice }
            ctx.sendBroadcast(Intent(ctx, PrayerReceiver::class.java).putExtra("idx", idx)); idle()
        }
        fire(2, true, true)
        // After one firing, five adhan alarms must be scheduled.
        assertEquals(5, adhanAlarms().size)
        fire(5, true, false)
        // With prayer off, this firing must post nothing, which the exact two-element set below
        // checks.
        fire(0, false, true)
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) to it.channelId }.toSet()
        assertEquals(setOf("أذان الظهر" to "prayer_adhan", "أذان العشاء" to "prayer_silent"), posted)
    }

    @Test fun cairoTimesMatchThePublishedTimetable() {
        val tz = TimeZone.getDefault()
        try {
            // The zone is swapped so that local midnight and the expected clock times are Cairo's,
            // and it is restored in finally so later tests keep the original zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"))
            val day = Calendar.getInstance().apply { clear(); set(2024, Calendar.JANUARY, 1) }.timeInMillis
            val t = Prayer.forDay(day, 30.0444, 31.2357, "egypt", false, IntArray(6)).all()
            // Cairo, 1 January 2024, Egyptian General Authority of Survey method.
            listOf("5:18", "6:50", "11:58", "14:47", "17:06", "18:28").forEachIndexed { i, s ->
                val (h, m) = s.split(":").map(String::toInt)
                // Compares minutes since midnight with a 3-minute tolerance, e.g. 5:18 is 318.
                assertEquals(Prayer.NAMES[i], h * 60.0 + m, (t[i] - day) / 60_000.0, 3.0)
            }
        } finally { TimeZone.setDefault(tz) }
    }

    @Test fun minuteAdjustmentsParseToSixNumbers() {
        val p = Prefs(ctx)
        // The cases show the parse: unreadable entries are dropped rather than zeroed, spaces are
        // ignored, the list is cut or padded with zeros to six, and empty input gives six zeros.
        for ((csv, adj) in listOf("5,x,-3" to "5,-3,0,0,0,0", "7" to "7,0,0,0,0,0", "1,2,3,4,5,6,7" to "1,2,3,4,5,6", " 2 , 4" to "2,4,0,0,0,0", "" to "0,0,0,0,0,0")) {
            p.prayerAdjCsv = csv
            assertEquals(csv, adj, p.prayerAdj().joinToString(","))
        }
    }
}
