/*
 * Renders one search result as a full-width card and hands the pair at the given index to
 * SearchScreenItemDetail for its content.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.SearchScreenItemSlot(
    items: List<Pair<String, String>>,
    index: Int
) {
    // The index must lie within items, or this throws.
    val pair = items[index]
    Card(Modifier.fillMaxWidth()) {
        SearchScreenItemDetail(pair)
    }
}
