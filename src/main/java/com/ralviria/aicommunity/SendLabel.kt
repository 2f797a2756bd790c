/*
 * Renders the Arabic send caption as plain Text; it can only be called with a RowScope receiver.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SendLabel{
    @Composable
    fun RowScope.invoke() {
        Text("إرسال")
    }
}
