/*
 * Computes the six daily prayer times offline from a latitude, longitude and calculation method,
 * and schedules one adhan alarm for each of the five adhan prayers. forDay runs the solar math:
 * julian and sun give the declination and equation of time, then angleTime and asrTime turn those
 * into local solar hours, which forDay shifts to wall-clock milliseconds. forPrefs and next feed
 * saved Prefs into forDay. schedule cancels and re-arms alarms through pi, whose request codes
 * must stay stable. channels must run before adhan notifications can use CH_ADHAN or CH_SILENT.
 */
package com.ralviria.aicommunity

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * مواقيت الصلاة — تقدير فلكي غير متصل بالإنترنت.
 * الحساب محلي على الموبايل باستخدام الإحداثيات التي يختارها المستخدم (مدينة أو GPS).
 */
object Prayer {
    /**
     * Notification channel ids. channels creates both, and other code must post with exactly these
     * strings.
     */
    const val CH_ADHAN = "prayer_adhan"
    const val CH_SILENT = "prayer_silent"
    /**
     * The order matches the six times in PrayerDay: index 1 is sunrise, which has no adhan.
     */
    val NAMES = listOf("الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء")
    /**
     * These are indexes into NAMES and into the array from PrayerDay.all(). The same values become
     * alarm request codes in pi.
     */
    val ADHAN_IDX = intArrayOf(0, 2, 3, 4, 5) // الصلوات اللي بأذان (مش الشروق)

    /**
     * fajr and isha are sun angles in degrees below the horizon. A positive ishaMinutes makes isha
     * a fixed delay after maghrib, and the isha angle is then ignored (Umm al-Qura: 90 → maghrib +
     * 1.5 h).
     */
    class Method(val label: String, val fajr: Double, val isha: Double, val ishaMinutes: Int = 0)
    /**
     * The keys are what forDay receives as method. An unknown key falls back to the first entry,
     * egypt.
     */
    val METHODS = listOf(
        "egypt" to Method("الهيئة المصرية العامة للمساحة", 19.5, 17.5),
        "mwl" to Method("رابطة العالم الإسلامي", 18.0, 17.0),
        "makkah" to Method("أم القرى (مكة المكرمة)", 18.5, 0.0, 90),
        "isna" to Method("ISNA (أمريكا الشمالية)", 15.0, 15.0),
        "karachi" to Method("جامعة كراتشي", 18.0, 18.0)
    )

    /** مدن مصرية للاختيار السريع (الإحداثيات تقريبية). */
    class City(val name: String, val lat: Double, val lon: Double)
    /**
     * Decimal degrees, with north and east positive. forDay takes lon as lng.
     */
    val CITIES = listOf(
        City("القاهرة", 30.0444, 31.2357), City("الجيزة", 30.0131, 31.2089),
        City("الإسكندرية", 31.2001, 29.9187), City("بنها (القليوبية)", 30.4641, 31.1848),
        City("الزقازيق (الشرقية)", 30.5877, 31.5020), City("المنصورة (الدقهلية)", 31.0409, 31.3785),
        City("طنطا (الغربية)", 30.7865, 31.0004), City("شبين الكوم (المنوفية)", 30.5542, 31.0106),
        City("دمنهور (البحيرة)", 31.0341, 30.4682), City("كفر الشيخ", 31.1107, 30.9388),
        City("دمياط", 31.4165, 31.8133), City("بورسعيد", 31.2653, 32.3019),
        City("الإسماعيلية", 30.5965, 32.2715), City("السويس", 29.9668, 32.5498),
        City("العريش (شمال سيناء)", 31.1316, 33.7984), City("الطور (جنوب سيناء)", 28.2417, 33.6222),
        City("الفيوم", 29.3084, 30.8428), City("بني سويف", 29.0661, 31.0994),
        City("المنيا", 28.1099, 30.7503), City("أسيوط", 27.1809, 31.1837),
        City("سوهاج", 26.5591, 31.6957), City("قنا", 26.1551, 32.7160),
        City("الأقصر", 25.6872, 32.6396), City("أسوان", 24.0889, 32.8998),
        City("الغردقة (البحر الأحمر)", 27.2579, 33.8116), City("الخارجة (الوادي الجديد)", 25.4390, 30.5586),
        City("مرسى مطروح", 31.3543, 27.2373)
    )

    // ===== حساب =====
    private fun dsin(d: Double) = sin(Math.toRadians(d)); private fun dcos(d: Double) = cos(Math.toRadians(d))
    private fun dtan(d: Double) = tan(Math.toRadians(d)); private fun dasin(x: Double) = Math.toDegrees(asin(x))
    /**
     * dacot(x) = atan(1/x) in degrees, the arc-cotangent that asrTime needs.
     */
    private fun dacos(x: Double) = Math.toDegrees(acos(x)); private fun dacot(x: Double) = Math.toDegrees(atan(1.0 / x))

    /**
     * Julian Day at 0h UT of a Gregorian date. Worked example for 2000-01-01: m≤2 gives y=1999,
     * m=13; a=19, b=-13; 2452653 + 428 + 1 − 13 − 1524.5 = 2451544.5.
     */
    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year; var m = month
        if (m <= 2) { y -= 1; m += 12 }
        val a = Math.floor(y / 100.0); val b = 2 - a + Math.floor(a / 4.0)
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    /**
     * Wraps into [0,360). Kotlin % keeps the sign, so −30 becomes 330 after the add.
     */
    private fun fix(a: Double): Double { var x = a % 360.0; if (x < 0) x += 360.0; return x }
    private fun fixHour(a: Double): Double { var x = a % 24.0; if (x < 0) x += 24.0; return x }

    /**
     * Low-precision solar position for days since J2000 (d). The result is declination in degrees
     * and the equation of time in hours.
     */
    private fun sun(jd: Double): Pair<Double, Double> {      // (ميل الشمس, معادلة الزمن)
        val d = jd - 2451545.0
        val g = fix(357.529 + 0.98560028 * d)
        val q = fix(280.459 + 0.98564736 * d)
        val lam = fix(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g))
        val e = 23.439 - 0.00000036 * d
        val ra = Math.toDegrees(atan2(dcos(e) * dsin(lam), dcos(lam))) / 15.0
        val decl = dasin(dsin(e) * dsin(lam))
        val eqt = q / 15.0 - fixHour(ra)
        return decl to eqt
    }

    /**
     * Solar noon in local solar hours: 12 minus the equation of time, wrapped into 0–24.
     */
    private fun midDay(jd: Double) = fixHour(12.0 - sun(jd).second)

    /**
     * The angle is a depression below the horizon, so −sin(angle) is the sine of the sun's
     * altitude. The hour angle is converted from degrees to hours (÷15) and subtracted from noon
     * for morning times or added for evening times.
     */
    private fun angleTime(angle: Double, jd: Double, lat: Double, beforeNoon: Boolean): Double {
        val (decl, _) = sun(jd)
        val noon = midDay(jd)
        val cosH = (-dsin(angle) - dsin(decl) * dsin(lat)) / (dcos(decl) * dcos(lat))
        // Where the sun never reaches the angle, as at high latitude, cosH leaves [−1,1]. Clamping
        // gives h = 0 or 12 hours instead of NaN.
        val h = dacos(cosH.coerceIn(-1.0, 1.0)) / 15.0
        return noon + if (beforeNoon) -h else h
    }

    private fun asrTime(factor: Double, jd: Double, lat: Double): Double {
        val (decl, _) = sun(jd)
        // The Asr altitude is where a shadow equals factor × height plus the noon shadow. Worked
        // example for lat 30, decl 0: acot(1 + tan 30°) ≈ 32.4°. It is negated so that angleTime
        // reads it as an altitude above the horizon.
        val angle = -dacot(factor + dtan(Math.abs(lat - decl)))
        return angleTime(angle, jd, lat, false)
    }

    /**
     * Local midnight in the default time zone of the day that contains t.
     */
    fun midnight(t: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = t }
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** يحسب مواقيت يوم كامل (ستة أوقات) بالإحداثيات/الطريقة/المذهب الممررة. البداية = منتصف ليل ذلك اليوم (محلي). */
    fun forDay(dayStart: Long, lat: Double, lng: Double, method: String, hanafi: Boolean, adj: IntArray): PrayerDay {
        val c = Calendar.getInstance().apply { timeInMillis = dayStart }
        val year = c.get(Calendar.YEAR); val month = c.get(Calendar.MONTH) + 1; val day = c.get(Calendar.DAY_OF_MONTH)
        // The UTC offset is taken at midnight, so a DST change later that same day is not
        // reflected in the times.
        val tzHours = c.timeZone.getOffset(dayStart) / 3_600_000.0
        val m = METHODS.firstOrNull { it.first == method }?.second ?: METHODS[0].second

        // Shifting by longitude moves the Julian Day toward local solar noon instead of 0h UT.
        val jd = julian(year, month, day) - lng / 360.0     // تصحيح بخط الطول
        val fajr = angleTime(m.fajr, jd, lat, true)
        // 0.833° below the horizon allows for refraction and the sun's radius. Maghrib below uses
        // the same value.
        val sunrise = angleTime(0.833, jd, lat, true)
        val dhuhr = midDay(jd)
        // The Hanafi rule uses a shadow factor of 2; otherwise the factor is 1.
        val asr = asrTime(if (hanafi) 2.0 else 1.0, jd, lat)
        val maghrib = angleTime(0.833, jd, lat, false)
        val isha = if (m.ishaMinutes > 0) maghrib + m.ishaMinutes / 60.0 else angleTime(m.isha, jd, lat, false)

        val raw = doubleArrayOf(fajr, sunrise, dhuhr, asr, maghrib, isha)
        val out = LongArray(6)
        for (i in raw.indices) {
            // Converts solar hours to clock hours. Worked example for Cairo: lng/15 ≈ 2.08 and tz
            // is 2, so a raw dhuhr of 12.0 becomes about 11.92 (11:55).
            val h = raw[i] + tzHours - lng / 15.0
            // adj holds per-prayer minute offsets. Indexes beyond adj's length get 0, so a short
            // or empty array is accepted.
            val ms = Math.round((h + (if (i in adj.indices) adj[i] else 0) / 60.0) * 3_600_000.0)
            out[i] = dayStart + ms
        }
        return PrayerDay(out[0], out[1], out[2], out[3], out[4], out[5])
    }

    /** يحسب مواقيت اليوم المعطى بالإعدادات المحفوظة. */
    fun forPrefs(ctx: Context, dayStart: Long): PrayerDay {
        val p = Prefs(ctx)
        return forDay(dayStart, p.prayerLat, p.prayerLon, p.prayerMethod, p.hanafi, p.prayerAdj())
    }

    /** أقرب صلاة (اسم + وقت). لو انتهى يوم اليوم، تُرجع الفجر لليوم اللي بعده. */
    fun next(ctx: Context, now: Long = System.currentTimeMillis()): Pair<String, Long> {
        // The times are read from Prefs on every call.
        val today = forPrefs(ctx, midnight(now)).all()
        var bestIdx = -1; var bestTime = -1L
        // Takes the earliest adhan time strictly after now. Sunrise is skipped because it is not
        // in ADHAN_IDX.
        for (i in ADHAN_IDX) if (today[i] > now && (bestTime < 0 || today[i] < bestTime)) { bestTime = today[i]; bestIdx = i }
        if (bestIdx >= 0 && bestTime > 0) return NAMES[bestIdx] to bestTime
        // After isha, tomorrow's fajr is returned, recomputed for the next day's date.
        val tomorrow = forPrefs(ctx, midnight(now) + 86_400_000L).all()
        return NAMES[0] to tomorrow[0]
    }

    /**
     * Builds a new formatter on each call, using the default time zone and Arabic am/pm text.
     */
    fun fmt(t: Long): String = SimpleDateFormat("h:mm a", Locale("ar")).format(Date(t))

    // ===== موقع (اختياري: أقرب تقدير من شبكة/GPS) =====
    fun locate(ctx: Context, cb: (Double, Double) -> Unit) {
        try {
            val lm = ctx.getSystemService(LocationManager::class.java)
            var best: Location? = null
            // Picks the freshest last-known fix across the three providers. A provider that throws
            // is treated as having no fix.
            for (pr in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
                val l = try { lm.getLastKnownLocation(pr) } catch (_: Exception) { null }
                if (l != null && (best == null || l.time > best.time)) best = l
            }
            // With a cached fix, cb runs synchronously before locate returns.
            if (best != null) { cb(best.latitude, best.longitude); return }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Otherwise one network fix is requested, and cb runs later on the main thread. A
                // null result, or a SecurityException caught below, means cb is never called.
                lm.getCurrentLocation(LocationManager.NETWORK_PROVIDER, null, ctx.mainExecutor) { l -> if (l != null) cb(l.latitude, l.longitude) }
            } else {
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationListener {
                    override fun onLocationChanged(l: Location) { cb(l.latitude, l.longitude) }
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    override fun onProviderEnabled(p: String) {}
                    override fun onProviderDisabled(p: String) {}
                }, Looper.getMainLooper())
            }
        } catch (_: SecurityException) { /* مفيش صلاحية — يدوي */ }
    }

    /** معاينة الأذان. */
    fun testAdhan(ctx: Context): String = try {
        // create returns null when the player cannot be built. The player releases itself when
        // playback completes.
        val mp = MediaPlayer.create(ctx, R.raw.adhan)
        if (mp == null) "ملف الأذان مش موجود في التطبيق."
        else { mp.setOnCompletionListener { it.release() }; mp.start(); "بيشتغل الأذان…" }
    } catch (e: Exception) { "مش قادر أشغّل صوت الأذان: ${e.message ?: ""}" }

    // ===== قنوات وجدولة =====
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Android keeps a channel's sound and importance fixed once it exists, so editing these
        // values does not change channels already on a device.
        nm.createNotificationChannel(NotificationChannel(CH_SILENT, "مواقيت الصلاة (من غير صوت)", NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(null, null) })
        nm.createNotificationChannel(NotificationChannel(CH_ADHAN, "الأذان", NotificationManager.IMPORTANCE_HIGH).apply {
            // The adhan sound is played with alarm usage, so it follows the alarm volume stream.
            val snd = Uri.parse("android.resource://${ctx.packageName}/${R.raw.adhan}")
            setSound(snd, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            enableVibration(true)
        })
    }

    private fun pi(ctx: Context, idx: Int): PendingIntent {
        // The receiver gets the prayer index in the "idx" extra. FLAG_UPDATE_CURRENT refreshes
        // that extra on an existing PendingIntent.
        val intent = Intent(ctx, PrayerReceiver::class.java).putExtra("idx", idx)
        // Each prayer gets its own request code so its alarm does not replace another's. cancel in
        // schedule relies on the same codes to match.
        return PendingIntent.getBroadcast(ctx, 7300 + idx, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** يجدول منبّه الأذان القادم لكل صلاة (الفجر/الظهر/العصر/المغرب/العشاء)، اليوم أو غدًا. */
    fun schedule(ctx: Context, p: Prefs = Prefs(ctx)) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // All five alarms are cancelled first, so turning prayerOn off clears them and a
        // reschedule never leaves stale alarms behind.
        for (i in ADHAN_IDX) am.cancel(pi(ctx, i))
        if (!p.prayerOn) return
        val now = System.currentTimeMillis()
        val today = forPrefs(ctx, midnight(now)).all()
        val tomorrow = forPrefs(ctx, midnight(now) + 86_400_000L).all()
        for (i in ADHAN_IDX) {
            // Each prayer gets a single alarm at its next occurrence: today's time if it is still
            // ahead, otherwise tomorrow's.
            val t = if (today[i] > now) today[i] else tomorrow[i]
            val op = pi(ctx, i)
            // From Android S onward, if exact-alarm permission is missing, the code falls back to
            // an inexact alarm that can be delivered late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, op)
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, op)
        }
    }
}
