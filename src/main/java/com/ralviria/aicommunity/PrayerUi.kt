package com.ralviria.aicommunity

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PrayerScreen(app: AppState, back: () -> Unit) {
    val ctx = LocalContext.current
    val p = app.prefs
    // Every handler bumps tick, which redraws the screen with what they saved.
    val tick = remember { mutableStateOf(0) }
    val cityOpen = remember { mutableStateOf(false) }
    val methodOpen = remember { mutableStateOf(false) }
    val adjOpen = remember { mutableStateOf(false) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) Prayer.locate(ctx, LocationResult(p, ctx, app, tick)) else app.toast("من غير إذن الموقع اختار مدينتك من القائمة.")
    }
    val times = remember(tick.value) { Prayer.forPrefs(ctx, Prayer.midnight(System.currentTimeMillis())).all() }
    val next = remember(tick.value) { Prayer.next(ctx) }
    val adj = p.prayerAdj()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Title("🕌 مواقيت الصلاة", back)
        Card(Modifier.fillMaxWidth()) {
            Text("📍 ${p.prayerCityLabel()}", fontWeight = FontWeight.Bold)
            Text(Prayer.METHODS.firstOrNull { it.first == p.prayerMethod }?.second?.label ?: Prayer.METHODS[0].second.label, color = Color.Gray, fontSize = 13.sp)
            Text("الصلاة الجاية: ${next.first} ${Prayer.fmt(next.second)}", color = Cyan, fontWeight = FontWeight.Bold)
        }
        Card(Modifier.fillMaxWidth()) {
            Prayer.NAMES.forEachIndexed { i, n ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n, Modifier.weight(1f), fontSize = 17.sp)
                    if (adjOpen.value) {
                        TextButton(AdjustDownAction(p, i, ctx, tick)) { Text("−") }
                        Text(Ar.toAr(adj[i]))
                        TextButton(AdjustUpAction(p, i, ctx, tick)) { Text("+") }
                    }
                    Text(Prayer.fmt(times[i]), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        TextButton(ToggleAdjustOpen(adjOpen)) { Text("⏱ تعديل الدقائق") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(OpenCityAction(cityOpen)) { Text("🏙️ اختار المدينة") }
            OutlinedButton(RequestLocationPermission(permLauncher)) { Text("📍 موقعي") }
        }
        if (cityOpen.value) Card(Modifier.fillMaxWidth()) {
            Prayer.CITIES.forEach { c -> TextButton(SelectCity(p, c, ctx, cityOpen, tick), content = CityNameText(c).content) }
            TextButton(CloseCityOpen(cityOpen)) { Text("إغلاق") }
        }
        OutlinedButton(OpenMethodAction(methodOpen)) { Text("🧮 طريقة الحساب") }
        if (methodOpen.value) Card(Modifier.fillMaxWidth()) {
            Prayer.METHODS.forEach { m -> TextButton(SelectMethod(p, m, ctx, methodOpen, tick)) { Text(m.second.label) } }
        }
        SwitchRow("العصر على المذهب الحنفي", p.hanafi, HanafiToggle(p, ctx, tick))
        SwitchRow("إشعار الأذان", p.prayerOn, AdhanToggle(p, ctx, app, tick))
        SwitchRow("صوت الأذان مع الإشعار", p.prayerVoice, PrayerVoiceToggle(p, ctx, tick))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(SharePrayerTimes(p, times, ctx)) { Text("📤 شارك المواقيت") }
            OutlinedButton(TestAdhan(app, ctx)) { Text("🔊 جرّب الأذان") }
        }
    }
}
