/*
 * Fills an AppState with sample rows for many tables, timed relative to the current clock so due
 * and start times fall in the next few days. Each row is a map of string columns passed to
 * app.db.insert: exact times are stored as epoch-millisecond strings, while habits and expenses
 * use yyyy-MM-dd day strings. Reminders are also scheduled with their inserted row id. Two chat
 * messages go to app.engine.handle only after every insert.
 */
package com.ralviria.aicommunity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Demo {
    fun seed(app: AppState) {
        val db = app.db; val now = System.currentTimeMillis()
        // Locale.US keeps the formatted day in ASCII digits, whatever the device locale.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        app.prefs.userName = "ضيف"
        // h is one hour in milliseconds (3,600,000) and d is one day (86,400,000). For example,
        // now + 26 * h is one day and two hours ahead.
        val h = 3600_000L; val d = 24 * h
        listOf(
            Triple("تجهيز عرض السعر للعميل", now + 5 * h, "high"),
            Triple("مراجعة العقد", now + 2 * h, "urgent"),
            Triple("شراء هدية عيد ميلاد", now + 26 * h, "medium"),
            Triple("دفع فاتورة الإنترنت", now + 50 * h, "medium"),
            Triple("حجز موعد الصيانة", now + 72 * h, "low")
        ).forEach { (t, due, pr) ->
            db.insert("tasks", mapOf("title" to t, "due" to due.toString(), "priority" to pr, "status" to "new"))
        }
        // This task is due five hours in the past and already has status "done".
        db.insert("tasks", mapOf("title" to "إرسال تقرير الأسبوع", "due" to (now - 5 * h).toString(), "priority" to "medium", "status" to "done"))

        // Each event's end is its start plus one hour.
        listOf(
            Triple("اجتماع الفريق", now + 4 * h, "مكتب الشركة"),
            Triple("غدا مع العميل", now + 30 * h, "مطعم"),
            Triple("موعد الطبيب", now + 78 * h, "العيادة")
        ).forEach { (t, st, loc) ->
            db.insert("events", mapOf("title" to t, "start" to st.toString(), "end" to (st + h).toString(), "location" to loc))
        }

        listOf(Pair("شرب الماء", 1L), Pair("الاتصال بالمورد", 3L), Pair("مراجعة البريد", 27L)).forEach { (t, hr) ->
            val at = now + hr * h
            // The value returned by insert serves as the reminder id for scheduling, paired with
            // the same at time that was stored.
            val id = db.insert("reminders", mapOf("title" to t, "at" to at.toString(), "done" to "0"))
            Reminders.schedule(app.ctx, id, at)
        }

        db.insert("notes", mapOf("title" to "أفكار الحملة القادمة", "body" to "محتوى قصير، عرض خاص، فيديو من ٣٠ ثانية", "pinned" to "1", "folder" to "", "archived" to "0", "trashed" to "0"))
        db.insert("notes", mapOf("title" to "قائمة الاجتماع", "body" to "الميزانية، الجدول الزمني، المسؤوليات", "pinned" to "0", "folder" to "", "archived" to "0", "trashed" to "0"))

        db.insert("memories", mapOf("key" to "موعد تجديد الرخصة", "value" to "تجديد الرخصة يوم ١٥ مارس", "kind" to "personal"))

        // The returned lid is written into every item's list_id column below.
        val lid = db.insert("shopping_lists", mapOf("name" to "البيت"))
        listOf(Triple("سكر", 1, 30), Triple("أرز", 2, 40), Triple("لبن", 3, 25), Triple("زيت", 1, 90)).forEach { (n, q, pr) ->
            db.insert("shopping_items", mapOf("list_id" to lid.toString(), "name" to n, "qty" to q.toString(), "price" to pr.toString(), "done" to "0"))
        }

        // last is yesterday's date, and it is paired with an existing streak count.
        db.insert("habits", mapOf("name" to "قراءة ٢٠ صفحة", "freq" to "daily", "streak" to "5", "last" to day.format(Date(now - d))))
        db.insert("habits", mapOf("name" to "المشي ٣٠ دقيقة", "freq" to "daily", "streak" to "2", "last" to day.format(Date(now - d))))

        db.insert("goals", mapOf("title" to "ادخار ٥٠٠٠ جنيه", "period" to "monthly", "progress" to "3200", "target" to "5000"))
        db.insert("goals", mapOf("title" to "قراءة ٣ كتب", "period" to "long", "progress" to "1", "target" to "3"))

        // The category is picked by index, clamped at 2. Rows 0 and 1 get the first entry and row
        // 2 gets the third. Row 3 is income, so it gets an empty category before the list is ever
        // indexed.
        listOf(Triple("مواصلات", 100, "expense"), Triple("بنزين", 350, "expense"), Triple("قهوة", 60, "expense"), Triple("مرتب", 8000, "income"))
            .forEachIndexed { i, (t, a, k) ->
                db.insert("expenses", mapOf("title" to t, "amount" to a.toString(), "kind" to k, "day" to day.format(Date(now)),
                    "category" to if (k == "income") "" else listOf("تنقل", "تنقل", "مأكولات")[i.coerceAtMost(2)]))
            }

        // Expiry is 120 days (120 * d) after now.
        db.insert("docs", mapOf("title" to "رخصة السيارة", "kind" to "license", "expiry" to (now + 120 * d).toString()))
        db.insert("family", mapOf("name" to "منى", "role" to "مشتريات البيت"))
        db.insert("family", mapOf("name" to "كريم", "role" to "مذاكرة"))

        // شات أولي
        listOf("إيه اللي عندي النهارده", "رتب يومي").forEach { app.engine.handle(it) }
    }
}
