/*
 * Holds an action's outcome, an optional follow-up confirmation action, and a navigation target.
 */
package com.ralviria.aicommunity

data class ActionResult(
    val ok: Boolean,
    val message: String,
    val action: String = "",
    val confirm: (() -> ActionResult)? = null,
    val navigateTo: String = ""
)
