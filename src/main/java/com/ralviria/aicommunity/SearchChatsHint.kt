/*
 * Renders the Arabic hint for searching conversations as Text, with no scope receiver required.
 */
package com.ralviria.aicommunity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SearchChatsHint{
    @Composable
    fun invoke() {
        Text("بحث في المحادثات…")
    }
}
