/*
 * Callback that flips the shared adjOpen state, so repeated calls alternate between true and
 * false.
 */
package com.ralviria.aicommunity

import androidx.compose.runtime.MutableState

class ToggleAdjustOpen(private val adjOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        adjOpen.value = !adjOpen.value
    }
}
