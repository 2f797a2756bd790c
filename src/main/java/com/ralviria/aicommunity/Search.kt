/*
 * Runs substring LIKE searches over a fixed set of tables and gathers each match as a pair of an
 * Arabic kind label and one display column.
 */
package com.ralviria.aicommunity

object Search {
    // (kind, snippet) across all searchable tables
    fun all(db: Db, q: String): List<Pair<String, String>> {
        val l = "%$q%"
        val out = ArrayList<Pair<String, String>>()
        // Every column gets its own placeholder bound to the same pattern, joined with OR. Each
        // table returns at most 20 rows, and a missing display value becomes an empty string.
        fun add(kind: String, table: String, cols: List<String>, show: String) {
            db.list(table, cols.joinToString(" OR ") { "$it LIKE ?" }, Array(cols.size) { l }, limit = 20)
                .forEach { out += Pair(kind, it[show] ?: "") }
        }
        add("مهمة", "tasks", listOf("title", "notes"), "title")
        add("ملاحظة", "notes", listOf("title", "body"), "title")
        add("تذكير", "reminders", listOf("title"), "title")
        add("موعد", "events", listOf("title", "people", "notes"), "title")
        add("ذاكرة", "memories", listOf("key", "value"), "value")
        add("مشتريات", "shopping_items", listOf("name"), "name")
        add("عادة", "habits", listOf("name"), "name")
        add("هدف", "goals", listOf("title"), "title")
        add("مصروف", "expenses", listOf("title"), "title")
        add("مستند", "docs", listOf("title", "text"), "title")
        add("محادثة", "chats", listOf("text"), "text")
        // Results are grouped by table in call order, not ranked by relevance.
        return out
    }
}
