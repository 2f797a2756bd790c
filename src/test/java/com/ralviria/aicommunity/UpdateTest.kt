package com.ralviria.aicommunity

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = AppRule()
    private var server: Process? = null

    @After fun stop() { server?.destroy() }

    /** Starts the update stand-in for [code], points Update at it and opens the updates screen. */
    private fun openUpdates(code: String): AppState {
        val (p, port) = startStub("UpdateServer", "stubs/sample-update.apk", code, "0.6.0", "أوامر أسرع", "إصلاحات")
        server = p
        Update.url = "http://localhost:$port/update.json"
        return waitForCheck(launchReady(Intent().putExtra("screen", "updates")).app)
    }

    private fun waitForCheck(app: AppState): AppState {
        rule.waitUntil(15_000) { idle(); app.updateState != "checking" }
        rule.waitForIdle()
        return app
    }

    @Test fun aNewerVersionIsOfferedDownloadedVerifiedAndHandedToTheInstaller() {
        val app = openUpdates("7")
        assertEquals("available", app.updateState)
        rule.onNodeWithText("فيه تحديث جديد: 0.6.0").assertExists()
        rule.onNodeWithText("تحديث متاح: 0.6.0").assertExists()
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("updates", shadowOf(n.contentIntent).savedIntent.getStringExtra("screen"))
        rule.onNodeWithText("لاحقاً").performClick()
        rule.onNodeWithText("• أوامر أسرع").assertExists()
        rule.onNodeWithText("⬇️ حمّل وثبّت").performClick()
        rule.waitUntil(15_000) { idle(); app.updateMsg.isNotBlank() }
        assertEquals(100, app.updateProgress)
        val install = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.ralviria.aicommunity.files", install.data!!.authority)
        assertTrue(File(ctx.cacheDir, "updates/aic-7.apk").readText().startsWith("Placeholder build"))
    }

    @Test fun aFileThatDoesNotMatchThePublishedHashIsRefusedAndDeleted() {
        val (p, port) = startStub("UpdateServer"); server = p
        Update.url = "http://localhost:$port/update.json"
        val info = Update.fetchInfo().copy(sha256 = "0".repeat(64))
        assertTrue(runCatching { Update.download(ctx, info) {} }.exceptionOrNull() is IOException)
        assertFalse(File(ctx.cacheDir, "updates/aic-7.apk").exists())
    }

    @Test fun theSameOrAnOlderCodeIsUpToDate() {
        val app = openUpdates("6")
        assertEquals("uptodate", app.updateState)
        rule.onNodeWithText("إنت على آخر إصدار.").assertExists()
        assertTrue(app.prefs.lastUpdateCheck > 0)
    }

    @Test fun anUnreachableServerIsAnErrorAndLeavesTheLastCheckTime() {
        Update.url = "http://localhost:${ServerSocket(0).use { it.localPort }}/update.json"
        val app = waitForCheck(launchReady(Intent().putExtra("screen", "updates")).app)
        assertEquals("error", app.updateState)
        assertEquals(0L, app.prefs.lastUpdateCheck)
        rule.onNodeWithText(app.updateMsg).assertExists()
        assertTrue(app.updateMsg.startsWith("مش قادر أوصل لسيرفر التحديثات"))
        rule.onNodeWithText("إنت على آخر إصدار.").assertDoesNotExist()
    }
}
