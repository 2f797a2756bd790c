package com.ralviria.aicommunity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Only usable as a LazyColumn or LazyRow item; shows a fixed greeting bubble.
 */
object GreetingBubble{
    @Composable
    fun LazyItemScope.invoke() {
        // The app's own Card from UiKt, not the material3 one
        Card(Modifier.fillMaxWidth()) { ChatBubble("مرحبا! كيف الحال؟", false) }
    }
}
