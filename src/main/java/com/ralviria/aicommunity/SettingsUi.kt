package com.ralviria.aicommunity

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.crypto.AEADBadTagException

/** A settings screen: Title over a scrolling column. */
@Composable
private fun SettingsPage(title: String, back: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Title(title, back)
        content()
    }
}

/** A label with a switch at the row's end. */
@Composable
fun SwitchRow(label: String, on: Boolean, set: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f)); Switch(on, set)
    }
}

@Composable
fun LanguageSettings(app: AppState, back: () -> Unit) = SettingsPage("🌐 اللغة", back) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(app.lang == "ar", { app.prefs.lang = "ar"; app.lang = "ar" }, { Text("العربية") })
        FilterChip(app.lang == "en", { app.prefs.lang = "en"; app.lang = "en" }, { Text("English") })
    }
    Text("اتجاه الشاشة بيمشي مع اللغة.", color = Color.Gray)
}

@Composable
fun VoiceSettings(app: AppState, back: () -> Unit) = SettingsPage("🔊 الصوت والقراءة", back) {
    var speak by remember { mutableStateOf(app.prefs.speak) }
    var speed by remember { mutableStateOf(app.prefs.speed) }
    SwitchRow("اقرا الردود بصوت عالي", speak) { speak = it; app.prefs.speak = it }
    Text("سرعة الكلام: ${Ar.toAr(Math.round(speed * 10) / 10.0)}×")
    Slider(speed, { speed = it; app.prefs.speed = it }, valueRange = 0.5f..2f)
    Button({ app.voice.speak("أهلاً! ده صوتي بالسرعة دي.") }) { Text("▶️ اسمع عينة") }
}

@Composable
fun A11ySettings(app: AppState, back: () -> Unit) = SettingsPage("🅰️ الشكل وحجم الخط", back) {
    Text("الثيم", fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("dark" to "غامق", "light" to "فاتح", "system" to "زي الموبايل").forEach { (v, l) ->
            FilterChip(app.theme == v, { app.prefs.theme = v; app.theme = v }, { Text(l) })
        }
    }
    Text("حجم الخط: ${Ar.toAr(Math.round(app.font * 100))}٪", fontWeight = FontWeight.Bold)
    Slider(app.font, { app.prefs.fontScale = it; app.font = it }, valueRange = 0.85f..1.5f)
    SwitchRow("وضع الخطوات البسيطة", app.easy) { app.prefs.easy = it; app.easy = it }
}

@Composable
fun PrivacySettings(app: AppState, back: () -> Unit) = SettingsPage("🔒 الخصوصية والقفل", back) {
    var pin by remember { mutableStateOf("") }
    var hasPin by remember { mutableStateOf(app.prefs.pinHash.isNotEmpty()) }
    val confirmDel = remember { mutableStateOf(false) }
    Text(if (hasPin) "التطبيق مقفول برمز." else "مفيش رمز قفل.", fontWeight = FontWeight.Bold)
    OutlinedTextField(pin, { pin = Ar.digits(it).filter { c -> c.isDigit() }.take(8) }, label = { Text("رمز قفل جديد") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ app.prefs.pinHash = Crypto.sha(pin); hasPin = true; pin = ""; app.toast("اتحفظ الرمز، هيتطلب المرة الجاية") },
            enabled = pin.length >= 4, content = ComposableSingletonsUiKt.pinSave)
        if (hasPin) OutlinedButton({ app.prefs.pinHash = ""; hasPin = false }) { Text("شيل القفل") }
    }
    Text("كل بياناتك على موبايلك بس.", color = Color.Gray)
    OutlinedButton({ confirmDel.value = true }) { Text("🗑 امسح كل بياناتي", color = Color(0xFFFF6B6B)) }
    if (confirmDel.value) AlertDialog(onDismissRequest = PrivacyCancelDeleteAction(confirmDel),
        title = { Text("متأكد؟") }, text = { Text("كل المهام والمواعيد والملاحظات وباقي البيانات هتتمسح ومش هترجع.") },
        confirmButton = { TextButton(PrivacyDeleteAllAction(app, confirmDel)) { with(ConfirmLabel) { invoke() } } },
        dismissButton = { TextButton(PrivacyCancelDeleteAction(confirmDel)) { with(CancelLabel) { invoke() } } })
}

@Composable
fun AccountScreen(app: AppState, back: () -> Unit) = SettingsPage("👤 الحساب والشخصيات", back) {
    var name by remember(app.version) { mutableStateOf(app.prefs.userName) }
    var newProfile by remember { mutableStateOf("") }
    OutlinedTextField(name, { name = it }, label = { Text("اسمك") }, singleLine = true)
    Button({ app.prefs.userName = name; app.toast("اتحفظ الاسم") }) { Text("حفظ الاسم") }
    Text("الشخصيات (كل واحدة ليها بياناتها)", fontWeight = FontWeight.Bold)
    app.prefs.profiles.forEach { p ->
        FilterChip(app.prefs.profile == p, { app.switchProfile(p) }, { Text(p) })
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(newProfile, { newProfile = it }, Modifier.weight(1f), label = { Text("شخصية جديدة") }, singleLine = true)
        Button({
            val p = newProfile.trim()
            if (p !in app.prefs.profiles) app.prefs.profiles = app.prefs.profiles + p
            newProfile = ""; app.switchProfile(p)
        }, enabled = newProfile.isNotBlank() && newProfile.trim() != "demo") { Text("➕ إضافة") }
    }
    SwitchRow("الشخصية التجريبية (بيانات مثال)", app.demo, DemoToggleAction(app))
}

@Composable
fun BackupScreen(app: AppState, back: () -> Unit) = SettingsPage("💾 النسخة الاحتياطية", back) {
    val ctx = LocalContext.current
    var pass by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    fun data(): String = app.db.exportJson().let { if (pass.isBlank()) it else Crypto.encrypt(it, pass) }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) msg = try {
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(data().toByteArray()) }; "اتحفظت النسخة."
        } catch (e: Exception) { "مقدرتش أحفظ الملف." }
    }
    val loader = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) msg = try {
            restoreBackup(app, ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }, pass)
        } catch (e: Exception) { "مقدرتش أقرا الملف." }
    }
    Text("النسخة فيها كل بيانات الشخصية الحالية. لو كتبت كلمة سر بتتشفر بيها، ولازم نفس الكلمة عشان ترجّعها.", color = Color.Gray)
    OutlinedTextField(pass, { pass = it }, label = { Text("كلمة سر (اختياري)") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({ saver.launch("aic-${app.prefs.profile}.json") }) { Text("📤 صدّر لملف") }
        OutlinedButton({ Share.open(ctx, "نسخة AI Community", data()) }) { Text("🔗 شارك") }
    }
    Button({ loader.launch(arrayOf("*/*")) }) { Text("📥 رجّع نسخة") }
    if (msg.isNotBlank()) Text(msg, fontWeight = FontWeight.Bold)
}

/** Imports a backup into the current profile; a wrong passphrase or a non-backup changes nothing and says so. */
fun restoreBackup(app: AppState, text: String, pass: String): String = try {
    val n = app.db.importJson(Crypto.decrypt(text, pass))
    Reminders.rescheduleAll(app.ctx); app.version++
    "رجعت ${Ar.toAr(n)} عنصر."
} catch (e: AEADBadTagException) { "كلمة السر غلط، ومحصلش أي تغيير." }
catch (e: Exception) { "الملف ده مش نسخة احتياطية من AI Community، ومحصلش أي تغيير." }

@Composable
fun AiSettings(app: AppState, back: () -> Unit) = SettingsPage("🤖 خادم الذكاء", back) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf(app.prefs.backendUrl) }
    var reply by remember { mutableStateOf("") }
    Text("لو المساعد مفهمش أمر، بيبعته للخادم ده لو مضبوط. سيبه فاضي عشان كل حاجة تفضل على الموبايل.", color = Color.Gray)
    OutlinedTextField(url, { url = it; app.prefs.backendUrl = it.trim() }, Modifier.fillMaxWidth(), label = { Text("عنوان الخادم") }, singleLine = true)
    Button({
        reply = "بجرّب…"
        scope.launch { reply = withContext(Dispatchers.IO) { AiBackend.ask(ctx, "أهلاً، إنت شغال؟") } ?: "مفيش رد من الخادم." }
    }, enabled = url.isNotBlank()) { Text("🧪 جرّب الخادم") }
    if (reply.isNotBlank()) Card(Modifier.fillMaxWidth()) { Text(reply) }
}

@Composable
fun MorningSettings(app: AppState, back: () -> Unit) = SettingsPage("🌅 ملخص الصبح", back) {
    val ctx = LocalContext.current
    val p = app.prefs
    var on by remember { mutableStateOf(p.morningOn) }
    var hour by remember { mutableStateOf(p.morningHour) }
    var minute by remember { mutableStateOf(p.morningMinute) }
    fun save() { p.morningOn = on; p.morningHour = hour; p.morningMinute = minute; Morning.schedule(ctx, p) }
    val summary = remember { Morning.summary(ctx) }
    SwitchRow("ملخص كل يوم الصبح", on) { on = it; save() }
    Text("الميعاد: ${Ar.toAr(hour)}:${Ar.toAr(minute / 10)}${Ar.toAr(minute % 10)}", fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton({ hour = (hour + 23) % 24; save() }) { Text("ساعة −") }
        OutlinedButton({ hour = (hour + 1) % 24; save() }) { Text("ساعة +") }
        OutlinedButton({ minute = (minute + 55) % 60; save() }) { Text("دقايق −") }
        OutlinedButton({ minute = (minute + 5) % 60; save() }) { Text("دقايق +") }
    }
    Card(Modifier.fillMaxWidth()) { Text(summary) }
    Button({ app.voice.speak(summary) }) { Text("🔊 اسمعه دلوقتي") }
}
