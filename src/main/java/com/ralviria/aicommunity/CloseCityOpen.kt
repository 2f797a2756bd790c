/*
 * Callback that sets the shared cityOpen state to false; OpenCityAction sets it true.
 */
package com.ralviria.aicommunity

import androidx.compose.runtime.MutableState

class CloseCityOpen(private val cityOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        cityOpen.value = false
    }
}
