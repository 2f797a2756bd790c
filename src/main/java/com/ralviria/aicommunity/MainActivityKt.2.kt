package com.ralviria.aicommunity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// First-run screen: step 0 picks the language, step 1 asks for the user name,
// any later step chooses between normal and easy mode and finishes onboarding.
@Composable fun Onboarding(app: AppState) {
    // Held with remember rather than rememberSaveable, so step and the typed name return to 0 and
    // empty whenever the composition is recreated.
    var step by remember { mutableStateOf(0) }
    var name by remember { mutableStateOf("") }
    // Scrolling keeps the buttons reachable when the column is taller than the screen.
    Column(Modifier.fillMaxSize().padding(28.dp).verticalScroll(rememberScrollState()), Arrangement.Center, Alignment.CenterHorizontally) {
        Box(Modifier.size(110.dp).clip(RoundedCornerShape(30.dp)).background(Brush.linearGradient(listOf(navy, Color(0xFF2A1B5E)))), Alignment.Center) {
            Text("✨", fontSize = 52.sp)
        }
        Spacer(Modifier.height(18.dp))
        Text("AI Community", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Your Intelligent Everyday Life Assistant", color = cyan, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))
        when (step) {
            0 -> {
                Text("اختار اللغة", fontSize = 20.sp); Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each choice writes app.prefs and the matching app field together, so the two
                    // copies never differ.
                    Button({ app.prefs.lang = "ar"; app.lang = "ar"; step = 1 }) { Text("العربية") }
                    OutlinedButton({ app.prefs.lang = "en"; app.lang = "en"; step = 1 }) { Text("English") }
                }
                Text("باقي اللغات (الفرنسية، الإسبانية، الألمانية، الصينية) جاية في تحديث قادم.", modifier = Modifier.padding(top = 10.dp), fontSize = 12.sp, color = Color.Gray, textAlign = TextAlign.Center)
            }
            1 -> {
                Text("اسمك إيه؟", fontSize = 20.sp); Spacer(Modifier.height(10.dp))
                OutlinedTextField(name, { name = it }, label = { Text("اكتب اسمك") }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                // The name is stored exactly as typed; an empty or blank name is accepted.
                Button({ app.prefs.userName = name; step = 2 }) { Text("استمرار") }
            }
            else -> {
                Text("تحب تستخدم التطبيق إزاي؟", fontSize = 20.sp); Spacer(Modifier.height(10.dp))
                Text("كل بياناتك محفوظة على موبايلك، ومفيش حساب مطلوب.", color = Color.Gray, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                // Normal mode leaves fontScale as it was; only easy mode changes it.
                Button({ app.prefs.easy = false; app.easy = false; app.prefs.onboarded = true; app.onboarded = true }, modifier = Modifier.fillMaxWidth()) { Text("استخدام عادي") }
                Spacer(Modifier.height(8.dp))
                // Easy mode also sets the font scale to 1.25 in both places, before onboarded is
                // set.
                Button({ app.prefs.easy = true; app.easy = true; app.prefs.fontScale = 1.25f; app.font = 1.25f; app.prefs.onboarded = true; app.onboarded = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = violet)) { Text("وضع الخطوات البسيطة ↻") }
            }
        }
    }
}
