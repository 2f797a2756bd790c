/*
 * Maps each data table name to its column names, giving one central list of what the app stores.
 */
package com.ralviria.aicommunity

// All data tables with their columns; delete-all walks this.
object Schema {
    /**
     * linkedMapOf keeps insertion order, so iteration visits tables exactly as written. The column
     * lists leave out id, which the shown code reads from every row it deletes or reschedules.
     */
    val tables: Map<String, List<String>> = linkedMapOf(
        "tasks" to listOf("title", "notes", "due", "priority", "status", "category", "parent"),
        "events" to listOf("title", "start", "end", "location", "people", "notes"),
        "reminders" to listOf("title", "at", "repeat", "done"),
        "notes" to listOf("title", "body", "folder", "tags", "pinned", "archived", "trashed"),
        "memories" to listOf("key", "value", "kind"),
        "shopping_lists" to listOf("name"),
        "shopping_items" to listOf("list_id", "name", "qty", "price", "done"),
        "habits" to listOf("name", "freq", "time", "streak", "last"),
        "habit_log" to listOf("habit_id", "day"),
        "goals" to listOf("title", "period", "progress", "target"),
        "expenses" to listOf("title", "amount", "kind", "day", "category"),
        "docs" to listOf("title", "kind", "expiry", "text", "uri"),
        "chats" to listOf("role", "text", "ts"),
        "family" to listOf("name", "role")
    )
}
