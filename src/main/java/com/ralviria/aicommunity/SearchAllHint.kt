/*
 * Renders the Arabic hint for searching all user data as Text, with no scope receiver required.
 */
package com.ralviria.aicommunity

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SearchAllHint{
    @Composable
    fun invoke() {
        Text("دوّر في كل بياناتك…")
    }
}
