/*
 * Hosts the app's Compose UI. The activity builds one AppState, takes a target screen and any
 * shared text from the intents that start it, and passes that state to Root, which applies the
 * colour scheme, layout direction and font scale. Navigation is a list of screen keys in AppState:
 * Nav draws the last key, screens push keys with app.go and pop them with app.back. Several
 * screens read app.db directly while composing and bump app.version or a local counter after a
 * write. The chat screen sends typed or spoken commands to app.engine and keeps a pending
 * confirmable action between turns.
 */
package com.ralviria.aicommunity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Entry activity for the Compose UI. It creates AppState in onCreate, and every later callback
 * here relies on that, because app is lateinit.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created once per activity instance in onCreate. onNewIntent and onDestroy reuse this same
     * object.
     */
    lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = AppState(this)
        Reminders.channel(this)
        // A "screen" extra other than "home" replaces the whole stack with home followed by that
        // key, so Back from it returns to home. For example, the extra "tasks" gives the stack
        // [home, tasks]. A missing extra or "home" leaves the stack as it is.
        intent.getStringExtra("screen")?.let { if (it != "home") app.stack = listOf("home", it) }
        handleSend(intent)
        // The update check runs when none has been recorded (0) or the last one is older than six
        // hours. 6*60*60*1000 = 21,600,000 ms, which fits in an Int and is widened for the
        // comparison with the Long difference.
        if (System.currentTimeMillis() - app.prefs.lastUpdateCheck > 6*60*60*1000 || app.prefs.lastUpdateCheck == 0L) app.checkUpdates()
        // Composition starts only after the stack and sharedText are set, so the first frame
        // already reflects the intent.
        setContent { Root(app) }
    }

    private fun handleSend(i: Intent?) {
        if (i?.action == Intent.ACTION_SEND && i.type?.startsWith("text/") == true) {
            val t = i.getStringExtra(Intent.EXTRA_TEXT)
            if (!t.isNullOrBlank()) app.sharedText = t
        }
    }
    /**
     * Repeats the onCreate routing for an activity that is already running. setIntent makes later
     * reads of intent return this new intent instead of the original one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("screen")?.let { if (it != "home") app.stack = listOf("home", it) }
        handleSend(intent)
        if (System.currentTimeMillis() - app.prefs.lastUpdateCheck > 6*60*60*1000 || app.prefs.lastUpdateCheck == 0L) app.checkUpdates()
    }

    /**
     * Shuts down app.voice together with the activity that created the AppState holding it.
     */
    override fun onDestroy() { super.onDestroy(); app.voice.shutdown() }
}

/* ---------------- LOCK ---------------- */

// PIN entry that unlocks the app when the hash of the typed PIN matches the stored one.
@Composable
fun LockScreen(app: AppState) {
    // pin keeps at most 8 digit characters. err is set after a wrong attempt and cleared by the
    // next edit.
    var pin by remember { mutableStateOf("") }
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
        OutlinedTextField(
            value = pin,
            // Keep only digits, at most 8 of them.
            onValueChange = { pin = Ar.digits(it).filter { c -> c.isDigit() }.take(8); err = false },
            singleLine = true, isError = err,
            label = { Text("رمز القفل") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        if (err) Text("الرقم غلط", color = Color(0xFFFF6B6B))
        Spacer(Modifier.height(12.dp))
        // Hashes the typed PIN with Crypto.sha and compares it with prefs.pinHash; an empty pin is
        // hashed and compared like any other. A match clears app.locked. A mismatch shows the
        // error text and keeps the entered PIN.
        Button(onClick = {
            if (Crypto.sha(pin) == app.prefs.pinHash) app.locked = false else err = true
        }) { Text("فتح") }
    }
}

// The EasyHome home screen: a greeting, a hint line and a column of navigation buttons.
@Composable
fun EasyHome(app: AppState) {
    // Keyed on Unit, so the greeting is spoken once each time EasyHome enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { app.voice.speak("أهلاً بيك، تحب أساعدك في إيه النهارده؟") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The user name is appended only when prefs.userName is not blank; otherwise only the
        // plain greeting is shown.
        Text("أهلاً بيك" + (if (app.prefs.userName.isNotBlank()) " يا " + app.prefs.userName else ""),
            fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("اضغط مطوّل على أي زرار وهقولك بيعمل إيه", color = Color.Gray)

        // Each button pushes a key with app.go. Nav resolves the key either through its fixed
        // cases or through the modules map. EasyHomeBig speaks the label before calling onClick.
        EasyHomeBig(app, "اتكلم معايا", "🎙️", "اضغط واتكلم، وأنا أنفذ اللي تطلبه") { app.go("chat") }
        EasyHomeBig(app, "تذكيراتي", "⏰", "بتشوف التذكيرات اللي جاية") { app.go("reminders") }
        EasyHomeBig(app, "مهامي", "✅", "بتشوف المهام اللي عليك") { app.go("tasks") }
        EasyHomeBig(app, "المشتريات", "🛒", "قوائم الحاجات اللي هتشتريها") { app.go("shopping") }
        EasyHomeBig(app, "مواعيدي", "📅", "المواعيد القادمة") { app.go("events") }
        EasyHomeBig(app, "الإعدادات", "⚙️", "تغيير الشكل والصوت والوضع") { app.go("settings") }
    }
}

// One large home-screen button with an icon and a label, which speaks its text aloud.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EasyHomeBig(state: AppState, label: String, icon: String, desc: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(110.dp).clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surface)
            // Single tap: read the label aloud, then act. Long-press: read the label
            // and the full description.
            .combinedClickable(onClick = { state.voice.speak(label); onClick() },
                onLongClick = { state.voice.speak("$label. $desc") }),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(icon, fontSize = 42.sp)
            Spacer(Modifier.width(14.dp))
            Text(label, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Chat with the assistant. Input text, the message list, the pending confirmable result and the
 * listening flag are kept as MutableState objects rather than only as delegates. This lets the
 * plain functions chatScreenRun and chatScreenMic read and write the same state outside
 * composition. Messages are (role, text) pairs, where role is "user" or "assistant".
 */
@Composable
fun ChatScreen(app: AppState, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    // Loads the latest 30 saved chats newest-first (id DESC), then reverses them into oldest-first
    // display order. Each row must have role and text, because of the !!. The list is remembered,
    // so after this only the in-memory list grows.
    val msgsState = remember { mutableStateOf(app.db.list("chats", order = "id DESC", limit = 30).reversed().map { it["role"]!! to it["text"]!! }) }
    var msgs by msgsState
    val pendingState = remember { mutableStateOf<ActionResult?>(null) }
    val pending by pendingState
    val listeningState = remember { mutableStateOf(false) }
    var listening by listeningState
    val listState = rememberLazyListState()

    // Sends a command to the assistant and records both sides of the exchange.
    fun run(text: String) = chatScreenRun(app, pendingState, msgsState, inputState, text.trim())

    // Result of the microphone permission prompt. A grant starts listening at once with the same
    // callbacks chatScreenMic uses. A denial appends an assistant message asking the user to type
    // instead.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            listening = true
            // Partial text is written into the input field as it arrives. The final result clears
            // listening and is run as a command. An error clears listening and is appended as an
            // assistant line.
            app.voice.listen(onPartial = { input = it }, onResult = {
                listening = false; input = it
                run(it)
            }, onError = { listening = false; msgs = msgs + ("assistant" to it) })
        } else msgs = msgs + ("assistant" to "من غير إذن الميكروفون مقدرش أسمعك. تقدر تكتب الأمر.")
    }
    // A tap either stops an ongoing listen or starts a new one, asking for the permission first if
    // it is missing.
    fun mic() = chatScreenMic(app, ctx, permLauncher, listeningState, inputState, pendingState, msgsState)
    // Keyed on the message count, so each appended pair scrolls to the last item. The index
    // msgs.size - 1 is used only when the list is non-empty.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1) }

    Column(Modifier.fillMaxSize().imePadding()) {
        // Both the back action and the stop button call voice.stop, so speech does not keep
        // playing over another screen.
        Title("🎙️ المساعد الذكي", { app.voice.stop(); onBack() }) {
            TextButton({ app.voice.stop() }) { Text("إيقاف") }
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The example-commands card appears only while the message list is empty.
            if (msgs.isEmpty()) item {
                androidx.compose.material3.Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Text("أمرك يا باشا! تقدر تقول صوتياً أو تكتب:\n" +
                        "• \"زوّد مخزون القرش 4 كرتونة\" / \"المبيعات حالياً؟\"\n" +
                        "• \"إيه المستحق م كريم؟ واحسبله فايدة شهر\"\n" +
                        "• \"فهرسلي كريم من الدور 9 ديسكتوب\"\n" +
                        "• \"افتح حصتي\" \u2022 \"ابعتلهم تذكير واتساب\"", Modifier.padding(14.dp), color = Slate)
                }
            }
            items(msgs.size) { i -> val m = msgs[i]
                // A bubble is drawn as the user's only when the role is "user". Every other role
                // is shown on the assistant side.
                ChatBubble(m.second, m.first == "user") }
        }
        // The confirm and cancel buttons appear only while a result awaits confirmation. They feed
        // fixed words through run, exactly as if the user had typed them.
        pending?.let {
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ run("تأكيد") }) { Text("تأكيد") }
                OutlinedButton({ run("لا") }) { Text("إلغاء") }
            }
        }
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // While listening, the button turns red and shows the record sign instead of the mic.
            FilledIconButton(onClick = { mic() }, Modifier.size(52.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = if (listening) Color(0xFFE53935) else Violet)) {
                Text(if (listening) "⏺" else "🎙️", fontSize = 22.sp)
            }
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(input, { input = it }, Modifier.weight(1f),
                placeholder = { Text(if (listening) "بسمعك…" else "اكتب أمرك…") }, maxLines = 3)
            // run trims the text and does nothing for blank input, so an empty send is ignored.
            TextButton({ run(input) }) { Text("إرسال") }
        }
    }
}

/**
 * Shows up to 200 saved chats newest-first, with an optional text filter and a share button per
 * row.
 */
@Composable
fun HistoryScreen(app: AppState, back: () -> Unit) {
    // Bumped to force the chat list to be reloaded from the database.
    var tick by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    val ctx = LocalContext.current
    // Queries again only when tick or query changes. A blank query uses no WHERE clause. Otherwise
    // the text is bound into a LIKE pattern: for example, query "abc" gives the selection "text
    // LIKE ?" with the argument "%abc%".
    val rows = remember(tick, query) {
        app.db.list("chats", if (query.isBlank()) null else "text LIKE ?",
            if (query.isBlank()) null else arrayOf("%$query%"), "id DESC", 200)
    }
    Column(Modifier.fillMaxSize()) {
        Title("💬 سجل المحادثات", back) {
            // Clears the chats, then bumps tick, because rows stays cached under the same key
            // until tick or query changes.
            TextButton(onClick = { app.chatClear(); tick++ }) { Text("مسح الكل") }
        }
        OutlinedTextField(query, { query = it }, placeholder = { Text("🔍 بحث") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
        LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(rows) { h ->
                Card {
                    Column(Modifier.padding(10.dp)) {
                        // Shows at most 200 characters, clipped further to four lines with an
                        // ellipsis.
                        Text(h["text"].orEmpty().take(200), maxLines = 4, overflow = TextOverflow.Ellipsis)
                        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Shares the full stored text, not the shortened preview, through the
                            // system chooser.
                            TextButton(onClick = {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, h["text"].orEmpty())
                                }
                                ctx.startActivity(Intent.createChooser(intent, "مشاركة/نسخ"))
                            }) { Text("📤 نسخ/مشاركة") }
                        }
                    }
                }
            }
        }
        if (rows.isEmpty()) Text("مفيش محادثات.", color = Color.Gray, modifier = Modifier.padding(16.dp))
    }
}

/**
 * Part of the top-level declarations of MainActivity.kt: the root composable that
 * applies the colour scheme, locale and density, and the share dialog shown when
 * shared text is pending.
 */
@Composable
fun Root(app: AppState) {
    // Dark when theme is "dark", or when it is "system" and the device is in dark mode. Any other
    // value gives the light scheme.
    val dark = app.theme == "dark" ||
            (app.theme == "system" && isSystemInDarkTheme())
    val scheme = if (dark) {
        darkColorScheme(
            primary = Blue, secondary = Violet, tertiary = Cyan,
            background = Navy, onBackground = Color.White,
            surface = Panel, onSurface = Color.White
        )
    } else {
        lightColorScheme(
            primary = Blue, secondary = Violet, tertiary = Cyan,
            background = Color(0xFFF4F6FC), onBackground = Color(0xFF0B1020),
            surface = Color.White, onSurface = Color(0xFF0B1020)
        )
    }
    // Layout direction follows the language; font scale comes from app.font
    val direction = if (app.lang == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    // Keeps the device density and replaces only the font scale with app.font. For example,
    // app.font = 1.25 enlarges sp text by 25% while dp sizes stay the same.
    val base = LocalDensity.current
    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        LocalDensity provides Density(base.density, app.font)
    ) {
        MaterialTheme(scheme) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                RootContent(app)
            }
        }
    }
}

/**
 * Draws nothing and returns while app.sharedText is null. Each button hands the text to
 * app.shareIn with a mode key ("text", "voice" or "reel") and shows a toast. Dismissing runs
 * ClearSharedTextAction.
 */
@Composable
fun ShareInDialog(app: AppState) {
    val text = app.sharedText ?: return
    AlertDialog(
        onDismissRequest = ClearSharedTextAction(app),
        title = { Text("📤 النص جاهز") },
        text = {
            Column {
                // The preview is capped at 300 characters; the full text is what reaches shareIn.
                Text(text.take(300))
                Spacer(Modifier.height(10.dp))
                Text("تحب أحفظه إزاي؟", color = Color.Gray)
            }
        },
        confirmButton = {
            TextButton(onClick = { app.shareIn("text"); app.toast("📓 اتحفظ كنوت") }) { Text("📓 نوت") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { app.shareIn("voice"); app.toast("🎧 هيتشغل بالصوت") }) { Text("🎧 صوت") }
                TextButton(onClick = { app.shareIn("reel"); app.toast("🎯 هيشتغل Reel") }) { Text("🎯 ريل") }
            }
        }
    )
}

// First-run screen: step 0 picks the language, step 1 asks for the user name,
// any later step chooses between normal and easy mode and finishes onboarding.
@Composable fun Onboarding(app: AppState) {
    var step by remember { mutableStateOf(0) }
    var name by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(28.dp).verticalScroll(rememberScrollState()), Arrangement.Center, Alignment.CenterHorizontally) {
        Box(Modifier.size(110.dp).clip(RoundedCornerShape(30.dp)).background(Brush.linearGradient(listOf(Navy, Color(0xFF2A1B5E)))), Alignment.Center) {
            Text("✨", fontSize = 52.sp)
        }
        Spacer(Modifier.height(18.dp))
        Text("AI Community", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("Your Intelligent Everyday Life Assistant", color = Cyan, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))
        when (step) {
            0 -> {
                Text("اختار اللغة", fontSize = 20.sp); Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Writes the choice to prefs and to app.lang. Root reads app.lang to pick
                    // right-to-left or left-to-right layout.
                    Button({ app.prefs.lang = "ar"; app.lang = "ar"; step = 1 }) { Text("العربية") }
                    OutlinedButton({ app.prefs.lang = "en"; app.lang = "en"; step = 1 }) { Text("English") }
                }
                Text("باقي اللغات (الفرنسية، الإسبانية، الألمانية، الصينية) جاية في تحديث قادم.", modifier = Modifier.padding(top = 10.dp), fontSize = 12.sp, color = Color.Gray, textAlign = TextAlign.Center)
            }
            1 -> {
                Text("اسمك إيه؟", fontSize = 20.sp); Spacer(Modifier.height(10.dp))
                OutlinedTextField(name, { name = it }, label = { Text("اكتب اسمك") }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                // Stores the name as typed, even blank. EasyHome and Morning.summary skip the name
                // when it is blank.
                Button({ app.prefs.userName = name; step = 2 }) { Text("استمرار") }
            }
            else -> {
                Text("تحب تستخدم التطبيق إزاي؟", fontSize = 20.sp); Spacer(Modifier.height(10.dp))
                Text("كل بياناتك محفوظة على موبايلك، ومفيش حساب مطلوب.", color = Color.Gray, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                // Each finish button sets both the prefs field and the matching AppState field.
                // Setting onboarded to true is what ends this screen.
                Button({ app.prefs.easy = false; app.easy = false; app.prefs.onboarded = true; app.onboarded = true }, modifier = Modifier.fillMaxWidth()) { Text("استخدام عادي") }
                Spacer(Modifier.height(8.dp))
                // Easy mode also raises the font scale to 1.25 in prefs and in app.font. Root
                // applies it through LocalDensity.
                Button({ app.prefs.easy = true; app.easy = true; app.prefs.fontScale = 1.25f; app.font = 1.25f; app.prefs.onboarded = true; app.onboarded = true }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Violet)) { Text("وضع الخطوات البسيطة ↻") }
            }
        }
    }
}

// Accessors for the remembered state of the onboarding screen
private fun setOnboardingInt(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun getOnboardingText(state: MutableState<String>): String {
    return state.value
}

private fun getOnboardingInt(state: MutableState<Int>): Int {
    return state.value
}

/**
 * Draws the screen for the last key on app.stack. Fixed keys map to their composables. "shop:"
 * keys carry a list id. Any other key found in the modules map opens a generic CrudScreen, and an
 * unknown key calls app.home().
 */
@Composable
fun Nav(app: AppState) {
    val ctx = LocalContext.current
    val screen = app.stack.last()
    // Enabled only when there is a screen to pop. At the root, Back is left to the activity's
    // default handling.
    BackHandler(enabled = app.stack.size > 1) { app.back() }
    // The modules map is rebuilt only when app.version changes, not on every recomposition.
    val mods = remember(app.version) { modules(ctx) }
    val back: () -> Unit = { app.back() }
    when {
        screen == "home" -> if (app.easy) EasyHome(app) else Home(app)
        screen == "chat" -> ChatScreen(app, back)
        screen == "settings" -> Settings(app, back)
        screen == "reports" -> Reports(app, back)
        screen == "search" -> SearchScreen(app, back)
        screen == "history" -> HistoryScreen(app, back)
        screen == "notifs" -> NotifCenter(app, back)
        screen == "shopping" -> ShoppingLists(app, back)
        // The text after "shop:" must parse as a Long; for example, "shop:12" opens list 12.
        screen.startsWith("shop:") -> ShoppingDetails(app, screen.removePrefix("shop:").toLong(), back)
        screen == "planner" -> Planner(app, back)
        // Habits use their module definition, but tapping a card records today's check-in through
        // checkIn and shows a toast.
        screen == "habits" -> CrudScreen(app, mods["habits"]!!, back, onCard = { r ->
            checkIn(app, r)
            app.toast("تم تسجيل العادة النهارده")
        })
        screen == "language" -> LanguageSettings(app, back)
        screen == "voiceset" -> VoiceSettings(app, back)
        screen == "a11y" -> A11ySettings(app, back)
        screen == "privacy" -> PrivacySettings(app, back)
        screen == "backup" -> BackupScreen(app, back)
        screen == "account" -> AccountScreen(app, back)
        screen == "help" -> TextPage("المساعدة والدعم", HELP, back)
        screen == "about" -> TextPage("عن AI Community", ABOUT, back)
        screen == "ip" -> TextPage("حقوق الملكية الفكرية", IP, back)
        screen == "updates" -> UpdatesScreen(app, back)
        screen == "plans" -> TextPage("الخطط والاشتراكات", PLANS, back)
        screen == "ai" -> AiSettings(app, back)
        screen == "prayer" -> PrayerScreen(app, back)
        screen == "morning" -> MorningSettings(app, back)
        // Comes after the fixed keys, so a fixed key takes precedence over a module with the same
        // name.
        mods.containsKey(screen) -> CrudScreen(app, mods[screen]!!, back)
        else -> app.home()
    }
}

/**
 * Records habit h as done today, once per day, and updates its streak. Days are "yyyy-MM-dd"
 * strings in the device's zone. A second call on the same day returns at the count check, so the
 * streak is not counted twice. Example: streak 4 with last equal to yesterday becomes 5; with last
 * two days ago it becomes 1.
 */
fun checkIn(app: AppState, h: Map<String, String>) {
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val id = h["id"]!!.toLong()
    if (app.db.count("habit_log", "habit_id=? AND day=?", arrayOf(id.toString(), today)) > 0) return
    app.db.insert("habit_log", mapOf("habit_id" to id.toString(), "day" to today))
    // Yesterday is now minus 86,400,000 ms, formatted with the same pattern so it compares
    // directly with the stored "last" string.
    val yest = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 86400000L))
    // A streak that does not parse counts as 0, so a continued streak restarts at 1.
    val st = (if (h["last"] == yest) (h["streak"]!!.toLongOrNull() ?: 0L) + 1 else 1L).toString()
    app.db.update("habits", id, mapOf("streak" to st, "last" to today))
}

/**
 * Round gradient button that opens the chat. The emoji size is size / 2.2: the default 84 gives
 * about 38sp.
 */
@Composable
fun MicBubble(app: AppState, size: Int = 84) {
    Box(
        Modifier.size(size.dp).clip(CircleShape)
            .background(Brush.linearGradient(listOf(Blue, Violet)))
            // الضغط يفتح صفحة المحادثة
            .clickable { app.go("chat") },
        contentAlignment = Alignment.Center
    ) { Text("🎙️", fontSize = (size / 2.2).sp) }
}

/**
 * These helpers only read or write a MutableState's value. They let chatScreenRun and
 * chatScreenMic work on ChatScreen's remembered state outside composition.
 */
private fun getChatInput(state: MutableState<String>): String {
    return state.value
}

private fun setChatInput(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun getChatMessages(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> {
    return state.value
}

private fun getChatPending(state: MutableState<ActionResult?>): ActionResult? {
    return state.value
}

private fun setChatPending(state: MutableState<ActionResult?>, value: ActionResult?) {
    state.value = value
}

private fun isChatListening(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setChatListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Handles one command. If a result is pending with a confirm callback, a reply matching the yes
 * pattern runs it and one matching the no pattern cancels it. Anything else drops the pending
 * result and goes to app.engine. The new result becomes pending only if it has its own confirm.
 * Both turns are then appended, the input is cleared, and the reply is spoken when prefs.speak is
 * on.
 */
internal fun chatScreenRun(app: AppState, pending: MutableState<ActionResult?>, msgs: MutableState<List<Pair<String, String>>>, input: MutableState<String>, t: String) {
    if (t.isBlank()) return
    // The yes/no patterns are tested on the result of Ar.norm, while the engine receives the
    // trimmed text t as given.
    val norm = Ar.norm(t)
    val pend = getChatPending(pending)
    val res: ActionResult =
        if (pend != null && pend.confirm != null && Regex("^(تاكيد|اه|ايوه|ايوا|نعم|تمام|موافق|yes|ok)").containsMatchIn(norm)) {
            // The pending result is cleared before its outcome is checked, so a confirm that
            // returns another confirmable result is re-armed by the check after this block.
            val r = pend.confirm.invoke(); setChatPending(pending, null); r
        } else if (pend != null && pend.confirm != null && Regex("^(لا|الغي|الغاء|no|cancel)").containsMatchIn(norm)) {
            setChatPending(pending, null); ActionResult(true, "تمام، لغيت الأمر.")
        } else {
            // Any reply other than yes or no abandons the pending action before the new command
            // runs.
            setChatPending(pending, null)
            app.engine.handle(t)
        }
    if (res.confirm != null) setChatPending(pending, res)
    // The user line and the reply are appended together, which moves the message count by two and
    // triggers the scroll effect once.
    msgs.value = msgs.value + ("user" to t) + ("assistant" to res.message)
    setChatInput(input, "")
    if (app.prefs.speak) app.voice.speak(res.message)
}

/**
 * Works as a toggle: a tap while listening stops recognition and returns. With RECORD_AUDIO
 * granted it listens at once. Otherwise it launches the permission request, and ChatScreen's
 * launcher callback starts listening if the permission is granted.
 */
private fun chatScreenMic(app: AppState, context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, ls: MutableState<Boolean>, input: MutableState<String>, pending: MutableState<ActionResult?>, msgs: MutableState<List<Pair<String, String>>>) {
    if (isChatListening(ls)) { app.voice.stopListening(); setChatListening(ls, false); return }
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        setChatListening(ls, true)
        app.voice.listen({ input.value = it }, { setChatListening(ls, false); chatScreenRun(app, pending, msgs, input, it) }, { setChatListening(ls, false); msgs.value = msgs.value + ("assistant" to it) })
    } else launcher.launch(Manifest.permission.RECORD_AUDIO)
}

// ------------------------------ قوائم التسوّق ------------------------------
@Composable
fun ShoppingLists(app: AppState, back: () -> Unit) {
    // Shopping lists use the generic CrudScreen. The subtitle counts items per list, and the
    // onDelete lambda removes that list's shopping_items rows one by one by id. Tapping a card
    // pushes "shop:<id>" for Nav.
    CrudScreen(app, M("shopping_lists", "قوائم المشتريات", "🛒", listOf(F("name", "اسم القائمة")), "name",
        sub = { "${Ar.toAr(app.db.count("shopping_items", "list_id=?", arrayOf(it["id"]!!)))} عناصر" },
        onDelete = { r -> app.db.list("shopping_items", "list_id=?", arrayOf(r["id"]!!)).forEach { i -> app.db.delete("shopping_items", i["id"]!!.toLong()) } },
    ), back, onCard = { r -> app.go("shop:" + r["id"]) })
}

@Composable
fun ShoppingDetails(app: AppState, id: Long, back: () -> Unit) {
    // If the list row is gone, back() is called and nothing is drawn.
    val list = app.db.get("shopping_lists", id)
    if (list == null) { back(); return }
    val m = M("shopping_items", "🛒 ${list["name"]}", "",
        listOf(F("name", "العنصر"), F("qty", "الكمية", "num"), F("price", "السعر المتوقع",
            "num")),
        "name",
        ShoppingItemLabel(),
        "list_id=$id",
        "done ASC, id ASC",
        Triple("done", "1", "0"),
        mapOf("list_id" to id.toString(), "done" to "0", "qty" to "1",
            "price" to "0"),
        // Keep a saved item attached to this list
        { item, _ -> app.db.update("shopping_items", item, mapOf("list_id" to id.toString())) }
    )
    val context = LocalContext.current
    // Expected total is the sum of qty × price over this list's rows. A qty that does not parse
    // counts as 1 and a price that does not parse counts as 0. Example: qty 2 at price 15 plus qty
    // "x" at price 10 gives 30 + 10 = 40. Both keys must be present because of the !!.
    val items = app.db.list("shopping_items", "list_id=?", arrayOf(id.toString()))
    var total = 0.0
    for (it in items) {
        total += (it["qty"]!!.toDoubleOrNull() ?: 1.0) * (it["price"]!!.toDoubleOrNull() ?: 0.0)
    }
    CrudScreen(app, m, back, {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The total is truncated by toLong before display, so 39.9 is shown as 39.
            Text("الإجمالي المتوقع: ${Ar.toAr(total.toLong())} جنيه", Modifier.weight(1f), color = Cyan)
            // ShareListAction queries at click time, so the shared text reflects the rows as they are now.
            TextButton(ShareListAction(list, app, id, context)) { Text("🔗 مشاركة") }
            // Both buttons bump app.version after writing, since the item rows were read during
            // this composition.
            TextButton({ DuplicateListAction(app, list, id)(); app.version++ }) { with(DuplicateLabel) { invoke() } }
            // Inserts an item with the same defaults as the form: done 0, qty 1, price 0.
            TextButton({ app.db.insert("shopping_items", mapOf("list_id" to id.toString(), "done" to "0", "qty" to "1", "price" to "0")); app.version++ }) { Text("🛒➜ سجّل المشتريات") }
        }
    })
}

// The Reports screen: totals this month's income and expenses, debts and owed
// amounts, groups expenses by category and shows task progress.
@Composable
fun Reports(app: AppState, back: () -> Unit) {
    // The "yyyy-MM" key is matched as a prefix of the day column, so income and expense cover only
    // rows whose day starts with the current month. The debt and owed sums ignore the date.
    val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
    val inc = app.db.sum("expenses", "amount", "kind='income' AND day LIKE ?", arrayOf("$month%"))
    val exp = app.db.sum("expenses", "amount", "kind='expense' AND day LIKE ?", arrayOf("$month%"))
    val debt = app.db.sum("expenses", "amount", "kind='debt'", null)
    val owed = app.db.sum("expenses", "amount", "kind='owed'", null)
    // كل مصروف للشهر وتجميعه حسب التصنيف محلياً
    val monthExp = app.db.list("expenses", "kind='expense' AND day LIKE ?", arrayOf("$month%"))
    // Blank categories share one fallback label, and amounts that do not parse count as 0.
    val byCat = monthExp.groupBy { it["category"]!!.ifBlank { "غير مصنف" } }
        .mapValues { grp -> grp.value.sumOf { it["amount"]!!.toDoubleOrNull() ?: 0.0 } }
    val doneTasks = app.db.count("tasks", "status='done'")
    val totalTasks = app.db.count("tasks")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Title("📊 التقارير", back)
        Card(Modifier.fillMaxWidth()) {
            Text("المصروفات — الشهر ده", fontWeight = FontWeight.Bold)
            Text("دخل: ${Ar.toAr(inc.toLong())} ج\nمصروف: ${Ar.toAr(exp.toLong())} ج\nالصافي: ${Ar.toAr((inc - exp).toLong())} ج\nديون عليك: ${Ar.toAr(debt.toLong())} ج · مستحق ليك: ${Ar.toAr(owed.toLong())} ج")
        }
        if (byCat.isNotEmpty()) Card(Modifier.fillMaxWidth()) {
            Text("حسب التصنيف", fontWeight = FontWeight.Bold)
            // Categories are listed largest first, each amount truncated to whole units.
            byCat.entries.sortedByDescending { it.value }.forEach { Text("• ${it.key}: ${Ar.toAr(it.value.toLong())} ج") }
        }
        Card(Modifier.fillMaxWidth()) {
            Text("الإنجاز", fontWeight = FontWeight.Bold)
            Text("المهام المكتملة: ${Ar.toAr(doneTasks)} من ${Ar.toAr(totalTasks)}")
            // Guards against zero tasks. For example, 3 done out of 4 gives 0.75.
            LinearProgressIndicator(progress = { if (totalTasks == 0) 0f else doneTasks.toFloat() / totalTasks }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        }
    }
}

// Search screen: the query only triggers a search once it has at least two characters.
@Composable
fun SearchScreen(app: AppState, back: () -> Unit) {
    var q by remember { mutableStateOf("") }
    // Recomputed only when q changes. Queries shorter than two characters give an empty list and
    // no "no results" text.
    val results = remember(q) { if (q.length < 2) emptyList() else Search.all(app.db, q) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Title("🔎 البحث الذكي", back)
        OutlinedTextField(
            value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            placeholder = { Text("ابحث في الريش، الأساليب، الدروس، أفكارك…") }, singleLine = true
        )
        LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(results.size) { i -> SearchScreenItemSlot(results, i) }
        }
        if (q.length >= 2 && results.isEmpty()) Text("مفيش نتائج.", color = Color.Gray, modifier = Modifier.padding(16.dp))
    }
}

// Lists pending and done reminders in a scrollable column.
@Composable fun NotifCenter(app: AppState, back: () -> Unit) {
    // Up to 30 pending reminders soonest-first and up to 15 done ones latest-first. Both lists are
    // read again on every composition, which is what app.version++ relies on to show changes.
    val pending = app.db.list("reminders", "done=0", null, "at ASC", 30)
    val done = app.db.list("reminders", "done=1", null, "at DESC", 15)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Title("🔔 مركز الإشعارات", back)
        Text("جاية", fontWeight = FontWeight.Bold)
        if (pending.isEmpty()) Text("مفيش", color = Color.Gray)
        for (r in pending) Card(Modifier.fillMaxWidth()) {
            Text(r["title"]!!)
            Text(dtText(r["at"]), color = Color.Gray, fontSize = 12.sp)
            Row {
                // Marks the reminder as done
                TextButton({ app.db.update("reminders", r["id"]!!.toLong(), mapOf("done" to "1")); app.version++ }) { Text("✅ تم") }
                // Postpones the reminder by one day, and its alarm with it
                TextButton({
                    // Adds 86,400,000 ms to the stored timestamp, not to now. A reminder that is
                    // already overdue therefore moves only one day later than its old time.
                    val at = r["at"]!!.toLong() + 86_400_000L
                    app.db.update("reminders", r["id"]!!.toLong(), mapOf("at" to at.toString()))
                    Reminders.schedule(app.ctx, r["id"]!!.toLong(), at); app.version++
                }) { Text("⏰ بكرة") }
            }
        }
        Text("اللي فات", fontWeight = FontWeight.Bold)
        for (r in done) Text("✔ ${r["title"]}", color = Color.Gray)
        Spacer(Modifier.height(10.dp))
        Text("أنواع الإشعارات الحالية: التذكيرات والمواعيد والمستندات. الباقي (الأسرة والعادات والالتزامات المالية) بيتضاف مع المزامنة والتذكير الذكي.", color = Color.Gray, fontSize = 12.sp)
    }
}

// Planner screen: each button sends a planning request to the engine and
// the reply is shown in a card below the buttons.
@Composable
fun Planner(app: AppState, back: () -> Unit) {
    // out holds the engine's reply to the last button pressed; each press replaces it.
    var out by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Title("🧭 المخطط الذكي", back)
        Text("المخطط بيقترح جدول من مهامك ومواعيدك الحقيقية. مبيحركش ولا يلغي أي موعد من غير موافقتك.", color = Color.Gray)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ out = app.engine.handle("رتب يومي").message }) { Text("اقترح يوميتي") }
            Button({ out = app.engine.handle("جدول للاسبوع الجاي").message }) { Text("أسبوعك") }
            Button({ out = app.engine.handle("ايه الحاجات اللي لسه مخلصتهاش").message }) { Text("المتأخر؟") }
        }
        if (out.isNotBlank()) Card(Modifier.fillMaxWidth()) { Text(out) }
    }
}
