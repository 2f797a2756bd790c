/*
 * Turns an Arabic phrase into an absolute time in milliseconds, measured against a given now, plus
 * the phrase with its time words removed. A relative "after N units" phrase is handled first and
 * returns at once. Otherwise a day word or weekday name gives a day offset, a numeric or
 * month-name date pins a calendar date, and a clock time with an optional fraction and period word
 * becomes a 24-hour value. Each recognized fragment is cut out of the working copy t, so later
 * patterns only see what earlier steps left. A day or date with no time defaults to 9:00 and sets
 * the flag to true; with neither, the time is null.
 */
package com.ralviria.aicommunity

import java.util.Calendar

object TimeParser {
    /** يحوّل نص عربي (في وقت معطى now بالميلي) إلى وقت + النص المتبقي بدون الجزء الزمني. */
    fun parse(textIn: String, now: Long = System.currentTimeMillis()): TimeParse {
        // Padding with spaces lets every pattern require a space on both sides of a token, so only
        // whole words match, even at the very start or end of the text.
        val s = " " + Ar.norm(textIn) + " "
        var t = s
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Seconds and milliseconds are zeroed so every absolute result falls on a whole minute;
        // the relative path replaces this with now plus the delay.
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        // 0) "بعد X" — مهلة نسبية تُحتسب من الآن: دقائق/ساعات/أيام/أسابيع
        val reRel = Regex(" بعد (\\d+|نص|نصف|ساعه|ساعتين|دقيقه|دقيقتين|ساعه ونص|يوم|يومين|اسبوع|اسبوعين)? ?(ساعه|ساعات|ساعتين|دقيقه|دقايق|دقيقتين|دقائق|يوم|ايام|يومين|اسبوع|اسابيع|اسبوعين)? ")
        // A bare "after" with no number or unit still matches, with both groups empty; the unit
        // then stays empty and parsing falls through, which lets "the day after tomorrow" reach
        // the day markers below.
        val relMatch = reRel.find(t)
        if (relMatch != null) {
            val numWord = relMatch.groupValues[1]
            val unitWord = relMatch.groupValues[2]
            // A dual word counts as 2 and any other non-digit word as 1; the dual or singular word
            // also supplies the unit when the second group is empty, so "after two hours" gives 2
            // × 60 = 120 minutes and "after 3 days" gives 3 × 1440 = 4320.
            val num = numWord.toIntOrNull() ?: when (numWord) {
                "ساعتين", "دقيقتين", "يومين", "اسبوعين" -> 2
                else -> 1
            }
            val unit = unitWord.ifEmpty {
                when (numWord) {
                    "ساعتين" -> "ساعه"; "دقيقتين" -> "دقيقه"; "يومين" -> "يوم"; "اسبوعين" -> "اسبوع"
                    "ساعه" -> "ساعه"; "دقيقه" -> "دقيقه"; "يوم" -> "يوم"; "اسبوع" -> "اسبوع"
                    else -> ""
                }
            }
            if (unit.isNotEmpty()) {
                var mins = when {
                    unit.startsWith("ساع") -> num * 60L
                    unit.startsWith("دقيق") || unit.startsWith("دقاي") || unit.startsWith("دقائ") -> num.toLong()
                    unit.startsWith("يوم") || unit.startsWith("ايام") -> num.toLong() * 1440
                    else -> num.toLong() * 10080 // اسبوع
                }
                if (numWord == "نص" || numWord == "نصف") mins = 30 // "بعد نص ساعة" ← 30 دقيقة
                // The "and a half" word is looked for anywhere in the padded text, not only inside
                // the match, and is stripped from the remainder below.
                if (s.contains(" ونص ")) mins += 30 // "بعد ساعة ونص" ← 90 دقيقة
                cal.timeInMillis = now + mins * 60_000L
                // The remainder is built from s, since nothing else has been removed yet on this
                // path.
                var remRel = s.replace(relMatch.value, " ")
                remRel = remRel.replace(" ونص ", " ")
                return TimeParse(cal.timeInMillis, false, remRel.trim())
            }
        }

        // The two-word "day after tomorrow" entries come before the one-word "tomorrow" entries
        // because the loop stops at the first hit; a marker is tested on s but cut from t.
        val markers = listOf(
            " بعد بكره " to 2, " بعد بكرة " to 2, " بكره " to 1, " بكرة " to 1,
            " غدا " to 1, " النهارده " to 0, " النهاردة " to 0, " اليوم " to 0, " الليله " to 0
        )
        var dayOffset = -1
        for ((kw, off) in markers) {
            if (s.contains(kw)) { dayOffset = off; t = t.replace(kw, " ") ; break }
        }
        if (dayOffset < 0) {
            for ((name, dow) in Ar.dayNames) {
                if (s.contains(" يوم $name ") || s.contains(" $name ")) {
                    // Treats each dow as a Calendar.DAY_OF_WEEK value; with today 5 and a named
                    // day 3, (3 − 5 + 7) % 7 = 5 days ahead.
                    var d = (dow - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7
                    if (d == 0) d = 7 // لو اليوم نفسه → الأسبوع القادم
                    dayOffset = d
                    t = t.replace(" يوم $name ", " ").replace(" $name ", " ")
                    break
                }
            }
        }

        // تاريخ صريح 3/5 (يوم الشهر)
        var dateSet = false
        val reDate = Regex(" (\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))? ")
        val dMatch = reDate.find(t)
        // Calendar months are zero-based, hence the minus one. A two-digit year gets 2000 added,
        // and a date without a year that falls more than a day before now moves to next year, so
        // on the tenth of March "3/1" means the third of January next year.
        if (dMatch != null) {
            val day = dMatch.groupValues[1].toInt()
            val month = dMatch.groupValues[2].toInt() - 1
            val dc = Calendar.getInstance().apply { timeInMillis = now }
            dc.set(Calendar.MONTH, month)
            dc.set(Calendar.DAY_OF_MONTH, day)
            dc.set(Calendar.HOUR_OF_DAY, 0)
            if (dMatch.groupValues[3].isNotEmpty()) {
                val y = dMatch.groupValues[3].toInt()
                dc.set(Calendar.YEAR, if (y < 100) y + 2000 else y)
            } else if (dc.timeInMillis < now - 86_400_000L) {
                dc.add(Calendar.YEAR, 1)
            }
            // Only year, month and day are copied, so cal keeps its current time of day until a
            // clock time or the 9:00 default replaces it.
            cal.set(dc.get(Calendar.YEAR), dc.get(Calendar.MONTH), dc.get(Calendar.DAY_OF_MONTH))
            t = t.replace(dMatch.value, " ")
            dateSet = true
        }

        // تاريخ مكتوب 5 يونيو / 5 يوليو / 13 مارس… (يوم + اسم شهر)
        val months = mapOf("يناير" to 0, "فبراير" to 1, "مارس" to 2, "ابريل" to 3, "مايو" to 4,
            "يونيو" to 5, "يوليو" to 6, "اغسطس" to 7, "سبتمبر" to 8, "اكتوبر" to 9,
            "نوفمبر" to 10, "ديسمبر" to 11)
        val reWriteDate = Regex(" (?:يوم )?(\\d{1,2}) (يناير|فبراير|مارس|ابريل|مايو|يونيو|يوليو|اغسطس|سبتمبر|اكتوبر|نوفمبر|ديسمبر) ")
        val wMatch = reWriteDate.find(t)
        if (wMatch != null) {
            val day = wMatch.groupValues[1].toInt()
            val month = months[wMatch.groupValues[2]]!!
            val dc = Calendar.getInstance().apply { timeInMillis = now }
            dc.set(Calendar.MONTH, month)
            dc.set(Calendar.DAY_OF_MONTH, day)
            dc.set(Calendar.HOUR_OF_DAY, 0)
            // Uses the same roll-forward rule as the numeric date: a written date more than a day
            // in the past is taken as next year.
            if (dc.timeInMillis < now - 86_400_000L) dc.add(Calendar.YEAR, 1)
            cal.set(dc.get(Calendar.YEAR), dc.get(Calendar.MONTH), dc.get(Calendar.DAY_OF_MONTH))
            t = t.replace(wMatch.value, " ")
            dateSet = true
        }

        // الساعة:  "10" "10:30" "9 ونص" …
        val part = "(صباحا|الصبح|صبح|الفجر|فجر|مساء|بالليل|الليل|ليل|العصر|عصر|المغرب|مغرب|الضهر|ضهر|الظهر|ظهر|العشا|عشا)"
        var hour = -1
        var minute = 0
        var partToken = ""
        val reTime = Regex(" (?:الساعه|الساعة|ساعه|على|عند)? ?(\\d{1,2})(?::(\\d{2}))? ?(ونص|ونصف|وربع|الا ربع|الا ثلث|وثلث)? ?$part? ")
        // A match with more than a bare number (a lead word, minutes or a period word) wins over
        // a bare number before it, such as a quantity.
        val tMatch = generateSequence(reTime.find(t)) { reTime.find(t, it.range.first + 1) }
            .firstOrNull { it.value.trim() != it.groupValues[1] } ?: reTime.find(t)
        // A number counts as a time only after a lead word, in h:mm form, or before a period word,
        // so a bare quantity such as "3" leaves hour at −1.
        val hasTimeContext = Regex(" (الساعه|ساعه|على|عند) (\\d{1,2})").containsMatchIn(t) ||
                Regex(" \\d{1,2}:\\d{2} ").containsMatchIn(t) ||
                Regex(" \\d{1,2} $part ").containsMatchIn(t)
        if (tMatch != null && hasTimeContext) {
            hour = tMatch.groupValues[1].toInt()
            if (tMatch.groupValues[2].isNotEmpty()) minute = tMatch.groupValues[2].toInt()
            // The "to" forms borrow from the hour: "9 to a quarter" becomes 8:45.
            when (tMatch.groupValues[3]) {
                "ونص", "ونصف" -> minute = 30
                "وربع" -> minute = 15
                "وثلث" -> minute = 20
                "الا ربع" -> { hour -= 1; minute = 45 }
                "الا ثلث" -> { hour -= 1; minute = 40 }
            }
            partToken = tMatch.groupValues[4]
            t = t.replace(tMatch.value, " ")
        }

        // فترة صريحة لو مذكورة بعد الوقت
        val afterPart = Regex(" $part ").find(t)
        // A period word found elsewhere in the text is used only when a time was found and no
        // period was attached to it.
        if (partToken.isEmpty() && afterPart != null && hour >= 0) {
            partToken = afterPart.groupValues[1]
        }

        // hour stays −1 when no time matched; in that case the result has a null time unless a day
        // or date was found.
        if (hour !in 0..24) {
            // لا يوجد وقت محدّد: لو فيه يوم أو تاريخ → الساعة 9 صباحاً افتراضياً؛ وإلا → بلا وقت
            if (dayOffset < 0 && !dateSet) return TimeParse(null, false, t.trim())
            if (dayOffset >= 0) cal.add(Calendar.DAY_OF_YEAR, dayOffset)
            cal.set(Calendar.HOUR_OF_DAY, 9); cal.set(Calendar.MINUTE, 0)
            return TimeParse(cal.timeInMillis, true, t.trim())
        }

        // Examples: 3 with the noon word gives 15, 12 with it stays 12, 12 with the night word
        // gives 0, and 12 with a morning word gives 0.
        val isPM = partToken in listOf("مساء", "بالليل", "الليل", "ليل", "العصر", "عصر",
            "المغرب", "مغرب", "العشا", "عشا") ||
                partToken in listOf("الضهر", "ضهر", "الظهر", "ظهر")
        val isAM = partToken in listOf("صباحا", "الصبح", "صبح", "الفجر", "فجر")
        var h24 = hour
        if (isPM) {
            if (hour < 12) h24 += 12
            // استثناء: "12 الليل" = 12 صباحاً (منتصف الليل)
            if (partToken.contains("ليل") && hour == 12) h24 = 0
            // الظهر/الضهر: 1–5 بعد الظهر (مساءً)، غير ذلك يبقى كما هو (12 ظهراً → 12)
            if (partToken.contains("ضهر") || partToken.contains("ظهر")) {
                h24 = if (hour in 1..5) hour + 12 else hour
            }
        } else if (isAM && hour == 12) {
            h24 = 0
        }
        // The modulo maps an hour of 24 to midnight.
        cal.set(Calendar.HOUR_OF_DAY, h24 % 24)
        cal.set(Calendar.MINUTE, minute)

        // فترة مذكورة صراحة → لا تُضاف 12 ساعة ضمنياً
        val explicitPeriod = isPM || isAM

        if (dayOffset >= 0) {
            cal.add(Calendar.DAY_OF_YEAR, dayOffset)
        } else if (dateSet) {
            // ثُبّت بالفعل
        } else {
            // وقت بلا يوم → نفضّل "12 ساعة من الآن" (يدعم النطق بلا فترة: الساعة 9)
            if (!explicitPeriod && hour in 1..6 && cal.timeInMillis <= now &&
                cal.get(Calendar.HOUR_OF_DAY) < 12) {
                // With no day, date or period, an hour from 1 to 6 that has already passed is read
                // as afternoon: at 14:00, "at 5" becomes 17:00.
                cal.add(Calendar.HOUR_OF_DAY, 12)
            }
            // إن كان الوقت فات → مرة أخرى "بعد 12 ساعة" لو داخل 12 ساعة وبلا فترة صريحة
            // وإلا إلى غداً.
            if (cal.timeInMillis <= now) {
                // At 20:00, "at 9" gives 09:00, which has passed, and 09:00 plus 12 hours is still
                // after now, so the result is 21:00; at 22:00 the same input moves to 09:00
                // tomorrow.
                if (!explicitPeriod && cal.get(Calendar.HOUR_OF_DAY) < 12 &&
                    cal.timeInMillis + 12 * 3_600_000L > now) {
                    cal.add(Calendar.HOUR_OF_DAY, 12)
                } else {
                    cal.add(Calendar.DAY_OF_YEAR, 1)
                }
            }
        }
        // إذا قال "غداً الساعة 5" (بلا فترة) ضمنياً هو عصراً → +12
        if (!explicitPeriod && dayOffset > 0 && hour in 1..6) {
            // Only future days qualify here, not today: "tomorrow at 5" with no period becomes
            // 17:00 tomorrow.
            cal.add(Calendar.HOUR_OF_DAY, 12)
        }

        // تنظيف النص: حذف الفترة المنطوقة
        val rest = Regex(" $part ").replace(t, " ")
        return TimeParse(cal.timeInMillis, false, rest.trim())
    }
}
