/*
 * Builds a callback that, when invoked, clears the app's shared text.
 */
package com.ralviria.aicommunity

fun ClearSharedTextAction(
    app: AppState
) = {
    app.sharedText = null
}
