/*
 * Turns one Arabic command into an ActionResult. handle trims the input, derives a matching form
 * with Ar.norm, and passes both to dispatch, which tests keyword groups in a fixed order and hands
 * off to one create, read, plan, search or delete helper, or to AiBackend when nothing matches.
 * Create helpers take a time from TimeParser, strip trigger words from the rest to get a title,
 * insert a row through Db and usually read it back before reporting success. Memory saving and
 * both deletes carry their write in a lambda inside the ActionResult, so building the reply
 * changes no data. Each non-blank input adds a user row and an assistant row to chats.
 */
package com.ralviria.aicommunity

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Command engine:
 *  - Arabic intent matching on normalized text
 *  - Date/time extraction from colloquial Arabic
 *  - Structured actions against [Db]; conversational replies
 *  - Destructive ops return a confirmation callback instead of running directly
 */
class Engine(val ctx: Context, val db: Db) {

        /**
         * Builds the day key stored on expense rows; Locale.US keeps the digits ASCII whatever the
         * device locale is.
         */
        private val fmtDay = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        // ---------- time helpers ----------
        private fun startOfDay(off: Int = 0): Long = Calendar.getInstance().apply {
                // Shifts by off days first and then zeroes the clock fields, so startOfDay(0) is
                // local midnight today and startOfDay(1) is the next midnight; callers use the
                // pair as a half-open [s, e) window. Example: at 15:40 on the 10th, off=1 gives
                // 00:00 on the 11th.
                add(Calendar.DAY_OF_YEAR, off); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // drop filler words to extract the payload/title
        private fun strip(s: String, vararg words: String): String {
                // Padding with spaces lets a filler word at the very start or end match as a whole
                // word; " $it " only removes a word with spaces on both sides, so a filler inside
                // a longer word is kept. Back-to-back repeats lose only one copy per pass: " x ان
                // ان y " becomes " x ان y ", because the first match consumes the shared space.
                var out = " $s "
                words.forEach { out = out.replace(" $it ", " ") }
                // Collapses the double spaces left by removals and drops the padding.
                return out.replace(Regex("\\s+"), " ").trim()
        }

        /** Main entry: returns the reply and (optionally) a deep link. */
        fun handle(input: String): ActionResult {
                val raw = input.trim()
                // Blank input returns here, before anything is written to chats.
                if (raw.isEmpty()) return ActionResult(false, "ماسمعتش حاجة. جرّب تاني.")
                // Every keyword test runs on n; raw is kept for text stored as typed (memory,
                // note) and for the AI fallback.
                val n = Ar.norm(raw)
                // Any exception thrown by dispatch becomes a failed reply that names the exception
                // class, so handle itself does not throw from dispatch.
                val result = try { dispatch(raw, n) } catch (e: Exception) {
                        ActionResult(false, "حصلت مشكلة وأنا بنفّذ الأمر، ومحصلش تغيير. (${e.javaClass.simpleName})")
                }
                // persist chat turns
                db.insert("chats", mapOf("role" to "user", "text" to raw, "ts" to System.currentTimeMillis().toString()))
                // Both rows are timestamped after dispatch has finished, user first. For
                // confirm-style results the stored assistant text is the confirmation prompt, not
                // the outcome of the later lambda.
                db.insert("chats", mapOf("role" to "assistant", "text" to result.message, "ts" to System.currentTimeMillis().toString()))
                return result
        }

        /**
         * Plain substring test, not a word test: a key also matches inside a longer word, and one
         * matching key is enough.
         */
        private fun has(n: String, vararg k: String) = k.any { n.contains(it) }

        /**
         * Branch order is the priority: the first matching test wins. Text that has a delete verb
         * together with a reminder noun reaches deleteLastReminder even if it also contains a
         * reminder verb, because the delete checks come first.
         */
        private fun dispatch(raw: String, n: String): ActionResult {
                // ===== destructive / confirmation-required =====
                if (has(n, "امسح","احذف","الغي","شيل") && has(n, "التذكير","تذكير")) return deleteLastReminder()
                if (has(n, "امسح","احذف") && has(n, "الملاحظه")) return deleteLastNote()

                // ===== create: reminder =====
                if (has(n, "فكرني","ذكرني","نبهني","remind")) return createReminder(n)
                // A read query, but placed after createReminder, so any phrase that also has a
                // reminder verb never reaches openTasks.
                if (has(n, "ايه اللي نسيت","لسه مخلصتهاش","الحاجات اللي مخلصتش","المهام الناقصه","اللي لسه")) return openTasks()

                // ===== read schedule / tasks =====
                if (has(n, "ايه اللي عندي","ايه اللي ورايا","ورايا ايه","عندي ايه","اجندتي","جدول النهارده","مواعيدي","ايه عندي")) return today()
                // Needs both the arrange verb and a day word; "يوم" also matches inside "يومي".
                if (has(n, "رتب") && has(n, "يومي","يوم")) return planDay()
                if (has(n, "جدول للاسبوع","خطه الاسبوع","رتب اسبوعي","رتب الاسبوع")) return planWeek()
                if (has(n, "اقرا") && has(n, "الملاحظات","ملاحظه")) return readNotes()

                // ===== shopping =====
                if (has(n, "قايمه") && has(n, "مشتريات","للبيت","سوبر","بقاله","فيها","عمل لي قايمه","اعمل لي قايمه","اعمل قايمه")) return createShopping(n)

                // ===== expense =====
                val moneyRe = Regex("(سجل|اكتب|ضيف|اضف)? ?(اني |اني|انا )?(دفعت|صرفت|اشتريت|خدت|قبضت|استلمت|اتقاضيت|دخل لي|جالي)")
                // Needs both a money verb and a digit. On the JVM \\d matches only ASCII 0-9, so n
                // must carry an ASCII digit. Money phrases without one fall through.
                if (moneyRe.containsMatchIn(n) && Regex("\\d").containsMatchIn(n)) return createExpense(n)

                // ===== event (with time) =====
                if (has(n, "عندي") && has(n, "اجتماع","موعد","ميعاد","مقابله","دكتور","امتحان") && !has(n, "ايه","فكرني"))
                        // Needs "عندي" plus an appointment noun; the exclusion keeps questions
                        // that mention an appointment out of createEvent.
                        return createEvent(n)

                // ===== memory =====
                if (has(n, "افتكر ان","احفظ ان","سجل عندك","فتكر ان","افتكر","احفظ","خليك فاكر","سجل عندي")) return createMemory(raw, n)
                // ===== habit / goal =====
                if (has(n, "عاده جديده","ضيف عاده","اضف عاده","عاده :")) return createHabit(n)
                // Habit and goal phrases are tested before the generic note and task words, which
                // could otherwise claim them.
                if (has(n, "هدف جديد","ضيف هدف","اضف هدف","عايز اهدف")) return createGoal(n)

                // ===== note =====
                if (has(n, "ملاحظه","دون","اكتب ملاحظه")) return createNote(raw, n)

                // ===== task =====
                if (has(n, "مهمه","عايز اعمل","لازم اعمل","ضيف مهمه","اضف مهمه","todo")) return createTask(n)

                // ===== search =====
                if (has(n, "فين ","دور علي","ابحث","دورلي","بحث")) return search(n)
                // A second search trigger, kept apart from the list above.
                if (has(n, "اخر مره")) return search(n)

                // ===== wellbeing / chat =====
                if (has(n, "تعبان") && has(n, "نظم","ساعدني"))
                        // Needs both a tiredness word and an organise/help word; neither branch
                        // here writes data.
                        return ActionResult(true, "ألف سلامة عليك. خلينا نبسّطها. قولّي: إيه أهم ٣ حاجات لازم تخلصها النهارده؟ أو قول «رتّب يومي» وأنا أرتبلك اللي عندك.", "Chat")
                // Greeting words are substring matches, so they also fire when they appear inside
                // a longer command that no earlier branch claimed.
                if (has(n, "صباح الخير","مساء الخير","اهلا","السلام عليكم","هاي"))
                        return ActionResult(true, "أهلاً بيك! ${greet()} تحب أساعدك في إيه؟", "Chat")

                // fallback: ask the AI backend, else show usage hints
                AiBackend.ask(ctx, raw)?.let { return ActionResult(true, it, "AI") }
                // Reached only when AiBackend.ask returns null; the reply lists sample commands.
                return ActionResult(false, "مفهمتش الأمر ده كويس. جرّب مثلاً: «فكرني بكرة الساعة ٨ أروح الشغل»، «اعمل قائمة مشتريات لبن وسكر وأرز»، «سجل إني دفعت ١٠٠ جنيه مواصلات»، أو «إيه اللي عندي النهارده».")
        }

        private fun greet(): String {
                // 0-11 gets the morning reply, 12-17 the daytime one, 18-23 the evening one; 17:59
                // still gives the daytime greeting.
                val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                return if (h < 12) "صباح النور." else if (h < 18) "نهارك سعيد." else "مساء النور."
        }

        // ---------- Reminder ----------
        private fun createReminder(n: String): ActionResult {
                // at is nullable epoch milliseconds, later passed to Reminders.schedule; rest is
                // the text the title is built from.
                val parsed = TimeParser.parse(n)
                val at = parsed.at
                val rest = parsed.rest
                // strip the trigger verb + leading connectors from the title
                var title = strip(rest, "فكرني","ذكرني","نبهني","ان","اني","ا","لي","انا")
                // drop a leading "ان" / "اني" / "ا" word left after stripping the verb
                title = title.replace(Regex("^(ان |اني |ا )"), "").trim()
                // recurrence
                val rec = when {
                        // Tests run top to bottom, so a phrase with both a daily and a weekly word
                        // is stored as daily.
                        has(n, "كل يوم","يوميا") -> "daily"
                        has(n, "كل اسبوع","اسبوعيا") -> "weekly"
                        has(n, "كل شهر","شهريا") -> "monthly"
                        has(n, "كل سنه","سنويا") -> "yearly"
                        else -> ""
                }
                // Recurrence words are stripped only after rec is decided; this also removes a
                // standalone "يوم" anywhere in the title.
                title = strip(title, "كل","يوم","يوميا","اسبوعيا","شهريا","سنويا","اسبوع","شهر","سنه")
                // A blank title is checked before the time, so input with neither gets asked for
                // the content first.
                if (title.isBlank()) return ActionResult(false, "عايزني أفكرك بإيه؟ قولّي الحاجة والميعاد.")
                if (at == null) return ActionResult(false, "تحب أفكرك بـ«$title» امتى؟ قولّي الميعاد (مثلاً: بكرة الساعة ٨، أو بعد ساعتين).")
                // All values go in as strings; at is the decimal millisecond value.
                val id = db.insert("reminders", mapOf("title" to title, "at" to at.toString(), "repeat" to rec, "done" to "0"))
                // save/retrieve verification
                val row = db.get("reminders", id)
                // Success needs a positive id and a stored at equal to the string just written; on
                // failure no alarm is scheduled.
                if (id <= 0 || row?.get("at") != at.toString())
                        return ActionResult(false, "ماقدرتش أحفظ التذكير.")
                // Alarm scheduling happens only after the row has been read back.
                Reminders.schedule(ctx, id, at)
                // The rec key is turned back into an Arabic phrase, appended only when rec is
                // non-empty; navigateTo points at the new row.
                return ActionResult(true,
                        "تمام. هفكرك بـ«$title» ${Ar.fmt(at)}" + (if (rec.isNotEmpty()) " ويتكرر ${mapOf("daily" to "كل يوم","weekly" to "كل أسبوع","monthly" to "كل شهر","yearly" to "كل سنة")[rec]}" else "") + ".",
                        action = "CreateReminder", navigateTo = "reminders:$id")
        }

        // ---------- Shopping list ----------
        private fun createShopping(n: String): ActionResult {
                // "للبيت" is tested before "سوبر", so a phrase with both is named for the house.
                val name = when {
                        has(n, "للبيت") -> "البيت"; has(n, "سوبر") -> "السوبر ماركت"; else -> "قائمة المشتريات"
                }
                // drop everything up to the first list marker
                val tail = Regex("^.*?(فيها|فيه|مشتريات|للبيت|قايمه)").replace(n, "").trim()
                // The preceding regex lazily deletes from the start through the first list marker;
                // strip then drops any marker words that remain. Example: "اعمل قايمه فيها لبن
                // وسكر" loses "اعمل قايمه", then "فيها", leaving "لبن وسكر".
                val itemsPart = strip(tail, "فيها","فيه","مشتريات","للبيت","قايمه","ل","لي","عمل","اعمل")
                // Splits on " و", "،", "," or " و "; removePrefix handles a leading و that stays
                // attached to an item. Example: "لبن وسكر، ارز" gives [لبن, سكر, ارز].
                val items = itemsPart.split(Regex(" و|،|,| و ")).map { it.trim().removePrefix("و").trim() }.filter { it.isNotBlank() }
                // Checked before any insert, so no empty list row is created.
                if (items.isEmpty()) return ActionResult(false, "قولّي إيه العناصر اللي في القائمة.")
                val listId = db.insert("shopping_lists", mapOf("name" to name))
                var added = 0
                items.forEach { raw ->
                        // parse "2 كيلو طماطم" / "علبه لبن" etc
                        val mm = Regex("^(\\d+(?:\\.\\d+)?)? ?(كيلو|كيس|علبه|علب|لتر|عبوه|دسته|قطعه)? ?(.*)\$").find(raw)
                        // With no number the quantity defaults to "1".
                        val qty = if (mm != null && mm.groupValues[1].isNotEmpty()) mm.groupValues[1] else "1"
                        val unit = mm?.groupValues?.get(2) ?: ""
                        var iname = mm?.groupValues?.get(3)?.takeIf { it.isNotBlank() } ?: raw
                        // The unit is folded into the item name; the row written here has no unit
                        // column.
                        if (unit.isNotEmpty()) iname = "$unit $iname"
                        val iid = db.insert("shopping_items", mapOf("list_id" to listId.toString(), "name" to iname, "qty" to qty, "done" to "0"))
                        if (iid > 0) added++
                }
                // A partial save reports the saved count; the list row and the items already saved
                // stay.
                if (added != items.size) return ActionResult(false, "اتحفظ $added من ${items.size} عنصر بس.")
                // The reply echoes the raw item strings, not the parsed names and quantities.
                return ActionResult(true,
                        "عملت قائمة «$name» وفيها ${Ar.toAr(added)} عناصر: ${items.joinToString("، ")}.",
                        "CreateShoppingList", navigateTo = "shopping_lists:$listId")
        }

        // ---------- Expense ----------
        private fun createExpense(n: String): ActionResult {
                // Income is decided only by the income verbs; every other money phrase becomes an
                // expense.
                val isInc = has(n, "قبضت","استلمت","اتقاضيت","دخل لي","جالي")
                // The first number in n is the amount. Example: "دفعت 100 جنيه 2" gives "100".
                val mm = Regex("(\\d+(?:\\.\\d+)?)").find(n) ?: return ActionResult(false, "كام المبلغ؟")
                val amount = mm.groupValues[1]
                // replace removes every occurrence of the matched number string, not just the
                // first, before the fillers are stripped.
                var title = strip(n.replace(mm.value, " "), "سجل","اكتب","ضيف","اضف","اني","انا","دفعت","صرفت","اشتريت","خدت","قبضت","استلمت","اتقاضيت","جنيه","جنيها","ج","في","علي","ثمن","مصاريف","دخل","لي","جالي","عندي")
                // A title left empty falls back to the generic income or expense word.
                if (title.isBlank()) title = if (isInc) "دخل" else "مصروف"
                // The day is always today's date; category is written empty.
                val id = db.insert("expenses", mapOf("title" to title, "amount" to amount, "kind" to if (isInc) "income" else "expense", "day" to fmtDay.format(Date()), "category" to ""))
                if (id <= 0 || db.get("expenses", id) == null) return ActionResult(false, "ماقدرتش أسجّل.")
                // Whole amounts drop their fraction for display: "100" parses to 100.0 and prints
                // as 100, while "12.5" stays 12.5.
                return ActionResult(true,
                        "سجّلت ${if (isInc) "دخل" else "مصروف"} ${Ar.toAr(amount.toDouble().let{ if (it % 1.0 == 0.0) it.toLong() else it } )} جنيه: $title.",
                        "CreateExpense", navigateTo = "expenses:$id")
        }

        // ---------- Event ----------
        private fun createEvent(n: String): ActionResult {
                val parsed = TimeParser.parse(n)
                val at = parsed.at
                val rest = parsed.rest
                var title = strip(rest, "سجل","عندك","ان","اني","عندي","انا","لي","ضيف","اضف","عند")
                // The default title is set before the time check, so a missing time is the only
                // reason to ask again.
                if (title.isBlank()) title = "موعد"
                if (at == null) return ActionResult(false, "امتى الموعد ده؟ قولّي اليوم والساعة.")
                // The end is fixed one hour after the start (60*60*1000 = 3,600,000 ms).
                val id = db.insert("events", mapOf("title" to title, "start" to at.toString(), "end" to (at + 60*60*1000L).toString()))
                if (id <= 0 || db.get("events", id) == null) return ActionResult(false, "ماقدرتش أحفظ الموعد.")
                // remind 30 min before
                val pre = at - 30*60*1000L
                // The pre-reminder, 30 minutes (1,800,000 ms) before the start, is created only
                // while that moment is still in the future; its row has no repeat value.
                if (pre > System.currentTimeMillis()) {
                        val rid = db.insert("reminders", mapOf("title" to "موعد: $title", "at" to pre.toString(), "done" to "0"))
                        Reminders.schedule(ctx, rid, pre)
                }
                // The reply text always mentions the half-hour warning.
                return ActionResult(true, "سجّلت «$title» ${Ar.fmt(at)}، وهنبهك قبلها بنص ساعة.", "CreateEvent", navigateTo = "events:$id")
        }

        // ---------- Memory ----------
        private fun createMemory(orig: String, n: String): ActionResult {
                // Only a command phrase at the very start of n is removed; m is used to detect an
                // empty memory and as a fallback.
                val m = Regex("^(افتكر|فتكر|احفظ|سجل عندك|سجل عندي|خليك فاكر)( ان)? ?").replace(n, "").trim()
                if (m.isBlank()) return ActionResult(false, "عايزني أفتكر إيه؟")
                // pull the un-normalized remainder by stripping the same leading phrase from `orig`
                val mo = Regex("^\\s*(افتكر|احفظ|سجل عندك|سجل عندي|خليك فاكر)( إن| ان| أن)?\\s*").replace(orig, "").trim()
                // Prefers the text taken from orig, so the stored memory keeps the original
                // letters rather than n's form.
                val mem = if (mo.isNotBlank()) mo else m
                // Nothing is written here; the insert runs only inside the lambda passed as the
                // fourth argument. The key is the first 40 characters of the memory.
                return ActionResult(true, "أحفظ في ذاكرتك: «$mem»؟ اضغط تأكيد.", "SaveMemory", {
                        val id = db.insert("memories", mapOf("key" to mem.take(40), "value" to mem, "kind" to "personal"))
                        if (id > 0 && db.get("memories", id) != null) ActionResult(true, "اتحفظت في الذاكرة.", "SaveMemory", navigateTo = "memories:$id")
                        else ActionResult(false, "ماتحفظتش.")
                })
        }

        // ---------- Note ----------
        private fun createNote(orig: String, n: String): ActionResult {
                // The anchored regex drops an optional verb, optional "لي", the note word and an
                // optional ASCII or full-width colon from the start of orig.
                val body = Regex("^\\s*(اكتب|سجل|دون)?\\s*(لي)?\\s*(ملاحظة|ملاحظه)\\s*[:：]?\\s*").replace(orig, "").trim()
                if (body.isBlank()) return ActionResult(false, "عايزني أكتب إيه في الملاحظة؟")
                // The title is the first 30 characters of the body; the new note starts unpinned,
                // unarchived and untrashed.
                val id = db.insert("notes", mapOf("title" to body.take(30), "body" to body, "folder" to "", "pinned" to "0", "archived" to "0", "trashed" to "0"))
                if (id > 0 && db.get("notes", id) != null) return ActionResult(true, "كتبت الملاحظة.", "CreateNote", navigateTo = "notes:$id")
                return ActionResult(false, "ماتحفظتش.")
        }

        // ---------- Task ----------
        private fun createTask(n: String): ActionResult {
                val parsed = TimeParser.parse(n)
                val at = parsed.at
                val rest = parsed.rest
                // "مهمه" is removed before the urgency test because "مهم" is a substring of it;
                // without this every task phrased with "مهمه" would be urgent.
                val urgent = has(n.replace("مهمه", ""), "عاجل","ضروري","مهم")
                var title = strip(rest, "ضيف","اضف","مهمه","جديده","عايز","اعمل","لازم","عاجله","عاجل","ضروري","لي","انا")
                if (title.isBlank()) return ActionResult(false, "اسم المهمة إيه؟")
                // With no time, due is stored as 0; today() lists due=0 tasks every day.
                val id = db.insert("tasks", mapOf("title" to title, "due" to (at?:0L).toString(), "priority" to if (urgent) "urgent" else "medium", "status" to "new"))
                if (id <= 0 || db.get("tasks", id) == null) return ActionResult(false, "المهمة ماتحفظتش.")
                // The due phrase is added only when a time was parsed.
                val whenText = if (at != null) " لـ" + Ar.fmt(at) else ""
                return ActionResult(true, "ضفت المهمة «$title»$whenText.", "CreateTask", navigateTo = "tasks:$id")
        }

        // ---------- Habit ----------
        private fun createHabit(n: String): ActionResult {
                // Habits are always daily with a zero streak; success here checks only the id,
                // with no read-back.
                val name = strip(n, "عاده","جديده","ضيف","اضف","لي")
                if (name.isBlank()) return ActionResult(false, "اسم العادة إيه؟")
                val id = db.insert("habits", mapOf("name" to name, "freq" to "daily", "streak" to "0"))
                return if (id > 0) ActionResult(true, "ضفت عادة «$name» يومية.", "CreateHabit", navigateTo = "habits:$id")
                else ActionResult(false, "ماتحفظتش.")
        }

        // ---------- Goal ----------
        private fun createGoal(n: String): ActionResult {
                val name = strip(n, "هدف","جديد","ضيف","اضف","عايز","اهدف","لي")
                if (name.isBlank()) return ActionResult(false, "الهدف إيه؟")
                // Goals always start as monthly with progress 0 of target 100; only the id is
                // checked.
                val id = db.insert("goals", mapOf("title" to name, "period" to "monthly", "progress" to "0", "target" to "100"))
                return if (id > 0) ActionResult(true, "ضفت الهدف «$name».", "CreateGoal", navigateTo = "goals:$id")
                else ActionResult(false, "ماتحفظش.")
        }

        // ---------- confirmed deletes ----------
        private fun deleteLastReminder(): ActionResult {
                // Takes the reminder with the highest id, done or not; the lambda below works on
                // this captured row.
                val last = db.list("reminders", order = "id DESC", limit = 1).firstOrNull()
                    ?: return ActionResult(false, "مفيش تذكيرات أمسحها.")
                return ActionResult(true, "أمسح التذكير «${last["title"]}»؟ اضغط تأكيد.", "DeleteReminder", {
                        // The alarm is cancelled before the row is deleted; success is judged by
                        // the row being gone afterwards.
                        Reminders.cancel(ctx, last["id"]!!.toLong())
                        db.delete("reminders", last["id"]!!.toLong())
                        if (db.get("reminders", last["id"]!!.toLong()) == null) ActionResult(true, "مسحت التذكير.", "DeleteReminder")
                        else ActionResult(false, "ماتمسحش.")
                })
        }
        private fun deleteLastNote(): ActionResult {
                // Only untrashed notes count, so repeated deletes move back through older notes;
                // the lambda sets trashed=1 and reports success without a read-back.
                val last = db.list("notes", "trashed=0", order = "id DESC", limit = 1).firstOrNull()
                    ?: return ActionResult(false, "مفيش ملاحظات.")
                return ActionResult(true, "أنقل الملاحظة «${last["title"]}» لسلة المهملات؟ اضغط تأكيد.", "DeleteNote", {
                        db.update("notes", last["id"]!!.toLong(), mapOf("trashed" to "1"))
                        ActionResult(true, "نقلتها لسلة المهملات.", "DeleteNote")
                })
        }

        // ---------- read schedule ----------
        private fun today(): ActionResult {
                // s and e bound today as a half-open window.
                val s = startOfDay(); val e = startOfDay(1)
                val ev = db.list("events", "start>=? AND start<?", arrayOf(s.toString(), e.toString()), "start ASC")
                val rem = db.list("reminders", "done=0 AND at>=? AND at<?", arrayOf(s.toString(), e.toString()), "at ASC")
                // Besides tasks due today, this includes overdue ones (due<e) and undated ones
                // (due=0).
                val due = db.list("tasks", "status NOT IN ('done','canceled') AND (due=0 OR due<?)", arrayOf(e.toString()), "due ASC")
                if (ev.isEmpty() && rem.isEmpty() && due.isEmpty())
                        return ActionResult(true, "مفيش حاجة عندك النهارده. يومك فاضي.", "ListToday")
                val sb = StringBuilder()
                if (ev.isNotEmpty()) { sb.append("المواعيد:\n"); ev.forEach { sb.append("• ${it["title"]} ${Ar.fmt(it["start"]!!.toLong())}\n") } }
                if (rem.isNotEmpty()) { sb.append("التذكيرات:\n"); rem.forEach { sb.append("• ${it["title"]} ${Ar.fmt(it["at"]!!.toLong())}\n") } }
                // Only the first 10 tasks are listed; events and reminders are not capped.
                if (due.isNotEmpty()) { sb.append("المهام:\n"); due.take(10).forEach { sb.append("• ${it["title"]}\n") } }
                return ActionResult(true, sb.toString().trim(), "ListToday")
        }
        private fun openTasks(): ActionResult {
                // due ASC puts undated tasks (due=0) first; the count covers all open tasks while
                // only 15 are listed.
                val t = db.list("tasks", "status NOT IN ('done','canceled')", null, order = "due ASC")
                if (t.isEmpty()) return ActionResult(true, "مفيش مهام ناقصة. كله خلصان.", "ListTasks")
                return ActionResult(true, "لسه عليك ${Ar.toAr(t.size)} مهام:\n" + t.take(15).joinToString("\n") { "• ${it["title"]}" }, "ListTasks")
        }
        private fun readNotes(): ActionResult {
                // The three newest untrashed notes; the "title: " prefix is added only when the
                // title is non-blank.
                val n = db.list("notes", "trashed=0", null, order = "id DESC", limit = 3)
                if (n.isEmpty()) return ActionResult(true, "مفيش ملاحظات لسه.", "ReadContent")
                return ActionResult(true, n.joinToString("\n\n") { (if (it["title"]!!.isNotBlank()) "${it["title"]}: " else "") + it["body"] }, "ReadContent")
        }

        // ---------- search ----------
        private fun search(n: String): ActionResult {
                // Fillers are removed only as whole words, so "ال" goes only when it stands alone.
                val q = strip(n, "فين","دور","علي","ابحث","دورلي","عن","الملاحظه","اللي","سجلتها","بحث","اخر","مره","كلمت","فيها","كنت","مسجل","ايه","في","ال")
                // A query under two characters asks again instead of searching.
                if (q.length < 2) return ActionResult(false, "عايز تدور على إيه؟")
                // Each hit is a pair: first is shown in brackets as a label, second as the text.
                // The reply counts all hits but lists at most 10.
                val hits = Search.all(db, q)
                if (hits.isEmpty()) return ActionResult(true, "ملقيتش حاجة عن «$q».", "SearchPersonalData")
                return ActionResult(true, "لقيت ${Ar.toAr(hits.size)} نتيجة:\n" + hits.take(10).joinToString("\n") { "• [${it.first}] ${it.second}" }, "SearchPersonalData")
        }

        // ---------- plans ----------
        private fun planDay(): ActionResult {
                // Builds a suggested schedule only; nothing is written.
                val s = startOfDay(); val e = startOfDay(1)
                val ev = db.list("events", "start>=? AND start<?", arrayOf(s.toString(), e.toString()), "start ASC")
                // Ordered urgent, high, medium, then anything else, with due as the tie-break; at
                // most 8 tasks are placed.
                val tasks = db.list("tasks", "status NOT IN ('done','canceled')", null, order = "CASE priority WHEN 'urgent' THEN 0 WHEN 'high' THEN 1 WHEN 'medium' THEN 2 ELSE 3 END, due ASC").take(8)
                if (tasks.isEmpty() && ev.isEmpty())
                        return ActionResult(true, "مفيش مهام ولا مواعيد أرتبها. ضيف مهام الأول وأنا أرتبلك اليوم.", "GenerateDailyPlan")
                val busy = ev.map { it["start"]!!.toLong() to it["end"]!!.toLong() }
                // Rounds up to the next quarter hour: 10:07 becomes 10:15, and a time already on a
                // quarter, such as 10:30, moves to 10:45. Milliseconds are not cleared.
                val cal = Calendar.getInstance(); cal.add(Calendar.MINUTE, 15 - cal.get(Calendar.MINUTE) % 15); cal.set(Calendar.SECOND,0)
                var cur = cal.timeInMillis
                // Placement stops at 22:00 today.
                val endDay = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY,22); set(Calendar.MINUTE,0) }.timeInMillis
                val sb = StringBuilder("ده اقتراح ليومك (مش هيتغير حاجة في مواعيدك):\n")
                // True when [start, start+len) overlaps no event interval [s, e).
                fun slotFree(start: Long, len: Long) = busy.none { (s, e) -> start < e && start + len > s }
                for (t in tasks) {
                        // While the 45-minute block overlaps an event, cur jumps to the end of the
                        // first overlapping event; each jump moves cur forward, so the loop ends.
                        while (!slotFree(cur, 45*60*1000)) { cur = busy.first { (s,e) -> cur < e && cur+45*60*1000 > s }.second }
                        // A block that would end after 22:00 stops placement and adds a single
                        // note for the rest.
                        if (cur + 45*60*1000 > endDay) { sb.append("• باقي المهام مش هتلحق النهارده، ممكن ننقلها بكرة بموافقتك.\n"); break }
                        sb.append("• ${Ar.fmt(cur)} — ${t["title"]}\n")
                        // Each step is 45 minutes of work plus a 10-minute gap: a task at 10:15
                        // puts the next at 11:10.
                        cur += 45*60*1000 + 10*60*1000
                }
                // Events are appended after all tasks, not merged into time order.
                ev.forEach { sb.append("• ${Ar.fmt(it["start"]!!.toLong())} — موعد: ${it["title"]}\n") }
                return ActionResult(true, sb.toString().trim(), "GenerateDailyPlan")
        }
        private fun planWeek(): ActionResult {
                val sb = StringBuilder("الأسبوع الجاي:\n")
                // Seven days starting with today (d = 0..6).
                for (d in 0..6) {
                        val s = startOfDay(d); val e = startOfDay(d + 1)
                        val ev = db.list("events", "start>=? AND start<?", arrayOf(s.toString(), e.toString()), "start ASC")
                        // Only tasks due inside that day count; undated tasks (due=0) never appear
                        // in the week view.
                        val tk = db.list("tasks", "status NOT IN ('done','canceled') AND due>=? AND due<?", arrayOf(s.toString(), e.toString()))
                        val cal = Calendar.getInstance().apply { timeInMillis = s }
                        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and indexes
                        // dayLabel directly.
                        val dayName = Ar.dayLabel[cal.get(Calendar.DAY_OF_WEEK)]
                        // Event titles come before task titles for each day.
                        val items = (ev.map { it["title"] } + tk.map { it["title"] })
                        sb.append("$dayName: ${if (items.isEmpty()) "فاضي" else items.joinToString("، ")}\n")
                }
                // trim drops the final newline.
                return ActionResult(true, sb.toString().trim(), "GenerateWeeklyPlan")
        }

}
