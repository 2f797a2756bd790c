package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search screen: the query only triggers a search once it has at least two characters.
@Composable
fun SearchScreen(app: AppState, back: () -> Unit) {
    var q by remember { mutableStateOf("") }
    // Keyed on q, so the search reruns only when the text changes, not on every recomposition.
    // Under two characters it yields an empty list without touching app.db.
    val results = remember(q) { if (q.length < 2) emptyList() else Search.all(app.db, q) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Title("🔎 البحث الذكي", back)
        OutlinedTextField(
            value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = { Text("ابحث في الريش، الأساليب، الدروس، أفكارك…") }, singleLine = true
        )
        LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(results) { r ->
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(r.first, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(r.second, fontSize = 12.sp, maxLines = 2)
                }
            }
        }
        // The length check stops an empty or one-character query from showing the no-results text,
        // since its list is empty by rule, not because nothing matched.
        if (q.length >= 2 && results.isEmpty()) Text("مفيش نتائج.", color = Color.Gray, modifier = Modifier.padding(16.dp))
    }
}
