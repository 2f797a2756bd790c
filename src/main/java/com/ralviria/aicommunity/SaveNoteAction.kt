/*
 * Returns a callback that saves text as an unpinned, active note titled with its first 40
 * characters, then clears the shared text and bumps the version.
 */
package com.ralviria.aicommunity

fun SaveNoteAction(
    app: AppState,
    t: String
) = {
    app.db.insert(
        "notes",
        mapOf(
            "title" to t.take(40),
            "body" to t,
            "pinned" to "0",
            "archived" to "0",
            "trashed" to "0"
        )
    )
    app.sharedText = null
    app.version++
    app.toast("اتحفظت في الملاحظات")
}
