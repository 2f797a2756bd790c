/*
 * Returns a callback saving text as a new medium-priority task whose title is capped at 60
 * characters.
 */
package com.ralviria.aicommunity

fun SaveTaskAction(
    app: AppState,
    t: String
) = {
    app.db.insert("tasks", mapOf("title" to t.take(60), "status" to "new", "priority" to "medium"))
    app.sharedText = null
    app.version++
    app.toast("اتحفظت كمهمة")
}
