package com.ralviria.aicommunity

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One large home-screen button with an icon and a label, which speaks its text aloud.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EasyHomeBig(state: AppState, label: String, icon: String, desc: String, onClick: () -> Unit) {
    // Clip comes before the background and click handler, so both the fill and the press ripple
    // keep the 24dp rounded corners; placing it later would leave them square.
    Box(
        Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surface)
            // Single tap: read the label aloud, then act. Long-press: read the label
            // and the full description.
            .combinedClickable(onClick = { state.voice.speak(label); onClick() },
                onLongClick = { state.voice.speak("$label. $desc") }),
        contentAlignment = Alignment.Center
    ) {
        // Vertical centering lines up the 42sp icon and the 26sp label on one midline.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is plain text, so it is sized in sp and grows with the system font scale
            // like the label, while the box stays 110dp high.
            Text(icon, fontSize = 42.sp)
            Spacer(Modifier.width(14.dp))
            Text(label, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
    }
}
