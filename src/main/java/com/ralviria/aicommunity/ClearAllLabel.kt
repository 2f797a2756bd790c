/*
 * Renders the Arabic clear-all caption as Text in a fixed red tone; it can only be called with a
 * RowScope receiver.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ClearAllLabel{
    @Composable
    fun RowScope.invoke() {
        Text("مسح الكل", color = Color(0xFFFF6B6B))
    }
}
