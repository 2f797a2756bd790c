/*
 * Callback that sets methodOpen to true; SelectMethod sets the same state back to false.
 */
package com.ralviria.aicommunity

import androidx.compose.runtime.MutableState

class OpenMethodAction(private val methodOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        methodOpen.value = true
    }
}
