package com.ralviria.aicommunity

import android.content.Intent
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README's start command, not part of the suite: MainActivity launched under Robolectric, printing what
 * its screen shows. -Dscreen=<Nav screen>, -Dshare=<text shared in>, -Donboarded=true skips onboarding.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = AppRule()

    @Test fun start() {
        val i = Intent(ctx, MainActivity::class.java)
        System.getProperty("screen")?.let { i.putExtra("screen", it) }
        System.getProperty("share")?.let { i.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        launch(i) { onboarded = System.getProperty("onboarded").toBoolean() }
        Thread.sleep(500); idle(); rule.waitForIdle()
        println("=== AI Community — on the screen ===")
        rule.texts().forEach(::println)
    }
}
