/*
 * Shows the app-update flow from a shared AppState in two composables: a scrollable updates screen
 * and a modal dialog. Both read updateState, updateInfo, updateProgress and updateMsg, and send
 * user actions back through app.checkUpdates(true) and app.downloadUpdate(). updateProgress works
 * as a flag as well as a value: a negative number means no download is running, and 0 to 100
 * drives a progress bar. The dialog hides itself by setting app.updateDismissed.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun UpdatesScreen(app: AppState, back: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Title("🔄 التحديثات", back)
        Card(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("إصدارك الحالي: 0.5.0 (كود ${Ar.toAr(BuildConfig.VERSION_CODE)})", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // lastUpdateCheck is formatted as epoch milliseconds in an Arabic locale. Zero or
                // a negative value means no check has run yet, so a fixed placeholder is shown
                // instead of a date.
                Text(
                    if (app.prefs.lastUpdateCheck > 0)
                        "آخر فحص: " + SimpleDateFormat("d MMM yyyy · h:mm a", Locale("ar")).format(Date(app.prefs.lastUpdateCheck))
                    else "لسه مفيش فحص",
                    color = Color.Gray, fontSize = 13.sp
                )
                // The when has no else branch, so any other state string shows no status line at
                // all.
                when (app.updateState) {
                    "checking" -> Text("بفحص…", color = Cyan)
                    "uptodate" -> Text("إنت على آخر إصدار.", color = Color(0xFF4CAF50))
                    "available" -> Text("فيه تحديث جديد: ${app.updateInfo?.version ?: ""}", color = Cyan, fontWeight = FontWeight.Bold)
                    "error" -> Text(app.updateMsg.ifBlank { "الفحص فشل." }, color = Color(0xFFFFB74D))
                }
                // While an update is available the check button is replaced by the download
                // section. During "checking" the button stays visible but disabled, so it cannot
                // be pressed again until that check ends.
                if (app.updateState != "available") {
                    Button(onClick = { app.checkUpdates(true) }, enabled = app.updateState != "checking") { Text("🔍 تحقق الآن") }
                }
                if (app.updateState == "available") {
                    val u = app.updateInfo
                    // If the state says "available" but updateInfo is null, none of the version,
                    // change or download rows are drawn.
                    if (u != null) {
                        Text("الإصدار ${u.version} · ${Update.sizeText(u.sizeBytes)}", color = Color.Gray, fontSize = 13.sp)
                        if (u.changes.isNotEmpty()) {
                            Text("الجديد:", fontWeight = FontWeight.SemiBold)
                            u.changes.forEach { c -> Text("• $c", fontSize = 14.sp) }
                        }
                        // Any negative progress hides the bar. The lambda form lets the indicator
                        // read progress when it draws. coerceIn clamps out-of-range values, so 150
                        // becomes 100 and then 1.0f.
                        if (app.updateProgress >= 0) {
                            LinearProgressIndicator({ app.updateProgress.coerceIn(0, 100) / 100f }, Modifier.fillMaxWidth())
                            Text("بنزّل… ${Ar.toAr(app.updateProgress)}٪", color = Color.Gray, fontSize = 13.sp)
                        }
                        // The button is enabled only while updateProgress is negative, that is,
                        // when no download is running.
                        Button(onClick = { app.downloadUpdate() }, enabled = app.updateProgress < 0) { Text("⬇️ حمّل وثبّت") }
                        if (app.updateMsg.isNotBlank()) Text(app.updateMsg, color = Color(0xFFFFB74D), fontSize = 13.sp)
                    }
                }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("إزاي التحديث نفسك؟", fontWeight = FontWeight.Bold)
                Text("2- سيب \"تحديث بدون سؤال\" شغالة وهتتزوّد الإصدارات الجديدة لوحدها.", fontSize = 14.sp)
                Text("3- لازم تسمح للأبلكيشن تثبّت برامج: هيفتح شاشة واحدة أول مرة بتقول \"السماح لتطبيق المثال\" — اختار SHELL، فعّله، وارجع. بعد كده بقى لازم تضغط \"تثبيت\" ساعة ما الإعلان ييجي.", fontSize = 14.sp)
            }
        }
        Text("سجل التحديثات", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(UPDATES, lineHeight = 24.sp)
    }
}

@Composable
fun UpdateDialog(app: AppState) {
    // The dialog composes nothing until updateInfo is set. It also stays hidden once it is
    // dismissed, whatever updateState holds.
    val info = app.updateInfo ?: return
    if (app.updateDismissed) return
    // busy is true from progress 0 upward. It disables both buttons and blocks dismissal, so the
    // dialog cannot be closed while a download runs.
    val busy = app.updateProgress >= 0
    // Outside taps and back presses are ignored while busy. Otherwise they set updateDismissed and
    // hide the dialog for as long as that flag stays set.
    AlertDialog(
        onDismissRequest = { if (!busy) app.updateDismissed = true },
        confirmButton = {
            TextButton({ app.downloadUpdate() }, enabled = !busy) { Text(if (busy) "بنزّل…" else "حمّل وثبّت") }
        },
        dismissButton = {
            TextButton({ app.updateDismissed = true }, enabled = !busy) { Text("لاحقاً") }
        },
        title = { Text("تحديث متاح: ${info.version}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("إصدارك الحالي 0.5.0 · الجديد ${info.version} (${Update.sizeText(info.sizeBytes)})", color = Color.Gray, fontSize = 13.sp)
                info.changes.forEach { c -> Text("• $c", fontSize = 14.sp) }
                if (busy) {
                    LinearProgressIndicator({ app.updateProgress.coerceIn(0, 100) / 100f }, Modifier.fillMaxWidth())
                    Text("بنزّل… ${Ar.toAr(app.updateProgress)}٪", color = Color.Gray, fontSize = 13.sp)
                }
                // Messages from a failed or finished download are shown under the progress rows,
                // in the same orange as on the updates screen.
                if (app.updateMsg.isNotBlank()) Text(app.updateMsg, color = Color(0xFFFFB74D), fontSize = 13.sp)
            }
        }
    )
}
