/*
 * Renders the Arabic note caption, led by a memo emoji, as Text; it can only be called with a
 * RowScope receiver.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NoteLabel{
    @Composable
    fun RowScope.invoke() {
        Text("📝 ملاحظة")
    }
}
