package com.ralviria.aicommunity

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Part of the top-level declarations of MainActivity.kt: the root composable that
 * applies the colour scheme, locale and density, and the share dialog shown when
 * shared text is pending.
 */
@Composable
fun Root(app: AppState) {
    // "system" follows the device setting. Any other value than "dark" or "system" gives the light
    // scheme.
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
    // The density is read outside the provider, so the device pixel density is kept and only the
    // font scale is replaced by app.font. For example, density 2.75 and font 1.2 render 16sp text
    // at 52.8px.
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

@Composable
fun ShareInDialog(app: AppState) {
    // No dialog is shown while sharedText is null. Dismissing sets it to null, and this early
    // return then drops the dialog.
    val text = app.sharedText ?: return
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { app.sharedText = null },
        title = { androidx.compose.material3.Text("📤 النص جاهز") },
        text = {
            Column {
                // The preview shows at most the first 300 characters.
                androidx.compose.material3.Text(text.take(300))
                Spacer(Modifier.height(10.dp))
                androidx.compose.material3.Text("تحب أحفظه إزاي؟", color = Color.Gray)
            }
        },
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = { app.shareIn("text"); app.toast("📓 اتحفظ كنوت") }) { androidx.compose.material3.Text("📓 نوت") }
        },
        dismissButton = {
            Row {
                // The dismiss slot holds the two other save modes next to the note option. Each
                // one also shows its own toast.
                androidx.compose.material3.TextButton(onClick = { app.shareIn("voice"); app.toast("🎧 هيتشغل بالصوت") }) { androidx.compose.material3.Text("🎧 صوت") }
                androidx.compose.material3.TextButton(onClick = { app.shareIn("reel"); app.toast("🎯 هيشتغل Reel") }) { androidx.compose.material3.Text("🎯 ريل") }
            }
        }
    )
}
