/*
 * Callback that sets the shared cityOpen state to true, the reverse of CloseCityOpen.
 */
package com.ralviria.aicommunity

import androidx.compose.runtime.MutableState

class OpenCityAction(private val cityOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        cityOpen.value = true
    }
}
