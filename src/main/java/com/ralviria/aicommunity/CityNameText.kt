/*
 * Wraps a Prayer.City and exposes a composable row body that renders that city's name as Text.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class CityNameText(private val c: Prayer.City) {
    // Button content showing the city's name
    val content: @Composable RowScope.() -> Unit = {
        Text(text = c.name)
    }
}
