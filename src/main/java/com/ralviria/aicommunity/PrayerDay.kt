package com.ralviria.aicommunity

/** مواعيد الصلاة ليوم واحد (epoch ms لكل وقت). */
data class PrayerDay(
    val fajr: Long, val sunrise: Long, val dhuhr: Long,
    val asr: Long, val maghrib: Long, val isha: Long
) { fun all(): LongArray = longArrayOf(fajr, sunrise, dhuhr, asr, maghrib, isha) }
