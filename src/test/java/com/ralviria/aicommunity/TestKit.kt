package com.ralviria.aicommunity

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ApplicationProvider
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.Socket

val ctx: android.app.Application get() = ApplicationProvider.getApplicationContext()

/** Runs what is queued on the main thread (posts from AppState's worker threads included). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Every test's Compose rule. It runs the main looper after the test, so no Compose task is left queued for
 * Robolectric to drop, which would leave the next test's recompositions waiting (robolectric#7055).
 */
class AppRule(private val r: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by r {
    override fun apply(base: Statement, description: Description): Statement = r.apply(object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally { idle() }
    }, description)
}

/** Starts MainActivity as the launcher (or a share) would; prefs are written before it starts. */
fun launch(intent: Intent = Intent(ctx, MainActivity::class.java), prefs: Prefs.() -> Unit = {}): MainActivity {
    // The start-up update check goes to a closed local port unless a test points it elsewhere.
    if (Update.url.startsWith("https://")) Update.url = "http://localhost:1/update.json"
    Prefs(ctx).prefs()
    return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ctx, MainActivity::class.java)).setup().get()
}

/** A started app past onboarding. */
fun launchReady(intent: Intent = Intent(ctx, MainActivity::class.java), prefs: Prefs.() -> Unit = {}) =
    launch(intent) { onboarded = true; prefs() }

/** Every text on the screen (dialogs included), in tree order. */
fun ComposeTestRule.texts(): List<String> {
    fun walk(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) + n.children.flatMap { walk(it) }
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { walk(it) }
}

/** Starts a stand-in server of stubs/ on a free local port and waits until it answers; returns (process, port). */
fun startStub(name: String, vararg args: String): Pair<Process, Int> {
    val port = ServerSocket(0).use { it.localPort }
    val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/$name.java", "$port", *args)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start()
    repeat(300) {
        if (runCatching { Socket("localhost", port).close() }.isSuccess) return p to port
        Thread.sleep(100)
    }
    p.destroy(); error("stubs/$name.java did not start")
}
