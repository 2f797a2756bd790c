/*
 * Dismisses the delete confirmation by clearing its flag, leaving all stored data untouched.
 */
package com.ralviria.aicommunity

import androidx.compose.runtime.MutableState

// close the confirmation
class PrivacyCancelDeleteAction(
    private val confirmDel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDel.value = false
    }
}
