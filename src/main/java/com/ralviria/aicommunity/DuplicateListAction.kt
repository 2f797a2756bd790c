/*
 * Returns a callback that copies a list under a suffixed name, then re-inserts its items, in id
 * order, under the new list.
 */
package com.ralviria.aicommunity

fun DuplicateListAction(
    app: AppState,
    list: Map<String, String>,
    id: Long
) = {
    val nid = app.db.insert("shopping_lists", mapOf("name" to list["name"] + " (نسخة)"))
    app.db.list("shopping_items", "list_id=?", arrayOf(id.toString()), "id ASC").forEach {
        // Later map entries override the copied row's own, so each copy points at the new list and
        // starts unchecked.
        app.db.insert("shopping_items", it + mapOf("list_id" to nid.toString(), "done" to "0"))
    }
    app.toast("اتكررت القائمة")
}
