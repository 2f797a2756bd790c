package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---------------- LOCK ---------------- */

// PIN entry that unlocks the app when the hash of the typed PIN matches the stored one.
@Composable
fun LockScreen(app: AppState) {
    var pin by remember { mutableStateOf("") }
    // err is reset on every edit, so the error state shows only until the next keystroke.
    var err by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("🔒", fontSize = 56.sp)
        Spacer(Modifier.height(12.dp))
        Text("AI Community", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        // The text passes through Ar.digits before the digit filter and eight-character cap.
        OutlinedTextField(
            value = pin,
            // Keep only digits, at most 8 of them.
            onValueChange = { pin = Ar.digits(it).filter { c -> c.isDigit() }.take(8); err = false },
            singleLine = true, isError = err,
            label = { Text("رمز القفل") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // Shown only after a failed unlock attempt.
        if (err) Text("الرقم غلط", color = Color(0xFFFF6B6B))
        Spacer(Modifier.height(12.dp))
        // The typed PIN is hashed with Crypto.sha and compared with prefs.pinHash, so the plain
        // PIN is never compared directly. A match clears app.locked; a mismatch only raises err,
        // and pin stays as typed.
        Button(onClick = {
            if (Crypto.sha(pin) == app.prefs.pinHash) app.locked = false else err = true
        }) { Text("فتح") }
    }
}
