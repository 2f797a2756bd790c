/*
 * Exposes the app's settings as typed properties over one private SharedPreferences file. Each
 * getter reads one key with a fixed default, so an absent key never fails. Each setter writes that
 * key through the androidx edit block, which applies asynchronously by default. userName is the
 * one value with a per-profile key: the key is built from the current profile, so the value
 * depends on profile at the moment of access.
 */
package com.ralviria.aicommunity

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** كل الإعدادات. الشخصية/الافتراضية عامة، وكل شخصية تحفظ اسمها منفصلاً. */
class Prefs(ctx: Context) {
    /**
     * All properties share this file. If a key string changes, the stored value is left unread and
     * the getter returns its default again.
     */
    private val p = ctx.getSharedPreferences("aic", Context.MODE_PRIVATE)

    /**
     * Setting profile also switches which key userName uses; for example, profile "work" reads and
     * writes "uname_work".
     */
    var profile: String get() = p.getString("profile", "main")!!; set(v) = p.edit { putString("profile", v) }
    // قائمة الشخصيات مفصولة بفواصل.
    var profiles: List<String>
        get() = p.getString("profiles", "main")!!.split(",").filter { it.isNotBlank() }
        set(v) = p.edit { putString("profiles", v.joinToString(",")) }
    var prevProfile: String get() = p.getString("prev", "main")!!; set(v) = p.edit { putString("prev", v) }
    var lang: String get() = p.getString("lang", "ar")!!; set(v) = p.edit { putString("lang", v) }
    var theme: String get() = p.getString("theme", "dark")!!; set(v) = p.edit { putString("theme", v) }
    /**
     * As a Long, the ARGB literal exceeds Int.MAX_VALUE, so toInt() wraps it to a negative Int
     * with the same 32 bits.
     */
    var accent: Int get() = p.getInt("accent", 0xFF2F80FF.toInt()); set(v) = p.edit { putInt("accent", v) }
    var fontScale: Float get() = p.getFloat("font", 1f); set(v) = p.edit { putFloat("font", v) }
    var easy: Boolean get() = p.getBoolean("easy", false); set(v) = p.edit { putBoolean("easy", v) }
    var speak: Boolean get() = p.getBoolean("speak", true); set(v) = p.edit { putBoolean("speak", v) }
    var speed: Float get() = p.getFloat("speed", 1f); set(v) = p.edit { putFloat("speed", v) }
    var onboarded: Boolean get() = p.getBoolean("onb", false); set(v) = p.edit { putBoolean("onb", v) }
    var userName: String
        get() = p.getString("uname_" + profile, "")!!
        set(v) = p.edit { putString("uname_" + profile, v) }
    /** هاش كلمة سر القفل. */
    var pinHash: String get() = p.getString("pin", "")!!; set(v) = p.edit { putString("pin", v) }
    /** رابط الخلفية. */
    var backendUrl: String get() = p.getString("backend", "")!!; set(v) = p.edit { putString("backend", v) }
    /** نافذة الهدوء: ساعة البداية/النهاية — -1 = غير مُفعّل. */
    var quietFrom: Int get() = p.getInt("qf", -1); set(v) = p.edit { putInt("qf", v) }
    var quietTo: Int get() = p.getInt("qt", -1); set(v) = p.edit { putInt("qt", v) }

    // ── مواعيد الصلاة ──
    /** إشعارات الأذان مُفعّلة. */
    var prayerOn: Boolean get() = p.getBoolean("prOn", false); set(v) = p.edit { putBoolean("prOn", v) }
    /** صوت الأذان (قناة بصوت) مقابل القناة الصامتة. */
    var prayerVoice: Boolean get() = p.getBoolean("prVoice", true); set(v) = p.edit { putBoolean("prVoice", v) }
    /** اسم المدينة المختارة للعرض/المرجع. */
    var prayerCity: String get() = p.getString("prCity", "القاهرة")!!; set(v) = p.edit { putString("prCity", v) }
    /** إحداثيات الموقع. */
    var prayerLat: Double get() = p.getString("prLat", "30.0444")!!.toDoubleOrNull() ?: 30.0444; set(v) = p.edit { putString("prLat", v.toString()) }
    /**
     * Latitude and longitude are stored as strings because SharedPreferences has no double type.
     * Text that does not parse falls back to the same default as a missing key.
     */
    var prayerLon: Double get() = p.getString("prLon", "31.2357")!!.toDoubleOrNull() ?: 31.2357; set(v) = p.edit { putString("prLon", v.toString()) }
    /** طريقة الحساب. */
    var prayerMethod: String get() = p.getString("prMethod", "egypt")!!; set(v) = p.edit { putString("prMethod", v) }
    /** مذهب العصر الحنفي (ظل×2) بدل الشافعي. */
    var hanafi: Boolean get() = p.getBoolean("prHanafi", false); set(v) = p.edit { putBoolean("prHanafi", v) }
    /** تعديلات الدقائق للأوقات الستة، مفصولة بفواصل. */
    var prayerAdjCsv: String get() = p.getString("prAdj", "0,0,0,0,0,0")!!; set(v) = p.edit { putString("prAdj", v) }
    /**
     * The result always has six offsets. Entries that are not integers are dropped before
     * positions are assigned, so later values shift forward, missing positions become 0 and any
     * extras are ignored. For "5,x,-2", mapNotNull gives [5,-2] and the result is [5,-2,0,0,0,0].
     */
    fun prayerAdj(): IntArray = prayerAdjCsv.split(",").mapNotNull { it.trim().toIntOrNull() }
        .let { IntArray(6) { i -> it.getOrElse(i) { 0 } } }
    /** ملخص الصبح اليومي — الساعة والدقيقة. */
    var morningOn: Boolean get() = p.getBoolean("moOn", false); set(v) = p.edit { putBoolean("moOn", v) }
    /**
     * With nothing stored, these defaults give a morning time of 07:30.
     */
    var morningHour: Int get() = p.getInt("moH", 7); set(v) = p.edit { putInt("moH", v) }
    var morningMinute: Int get() = p.getInt("moM", 30); set(v) = p.edit { putInt("moM", v) }
    /** وقت آخر فحص تحديث. */
    var lastUpdateCheck: Long get() = p.getLong("updCheck", 0L); set(v) = p.edit { putLong("updCheck", v) }
    /** اسم العرض — "موقعي الحالي" إذا كانت المدينة "loc"، وإلا المدينة المختارة. */
    fun prayerCityLabel(): String = if (prayerCity == "loc") "موقعي الحالي" else prayerCity
}
