/*
 * Renders the Arabic cancel caption, led by a cross mark, as Text; it can only be called with a
 * RowScope receiver.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CancelLabel{
    @Composable
    fun RowScope.invoke() {
        Text("✖ إلغاء")
    }
}
