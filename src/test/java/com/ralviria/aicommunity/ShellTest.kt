/*
 * Drives the app shell from start: onboarding, home navigation and the PIN lock. launch() brings
 * up onboarding, while launchReady() lands on home, optionally with prefs set first.
 */
package com.ralviria.aicommunity

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = AppRule()

    @Test fun newUserOnboardsAndLandsOnHomeWithTheName() {
        launch()
        rule.onNodeWithText("اختار اللغة").assertExists()
        rule.onNodeWithText("العربية").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("منى")
        rule.onNodeWithText("استمرار").performClick()
        rule.onNodeWithText("استخدام عادي").performClick()
        // Onboarding ends on home with the typed name in the greeting, and the onboarded flag is
        // saved.
        rule.onNodeWithText("أهلاً بيك يا منى").assertExists()
        assertTrue(Prefs(ctx).onboarded)
    }

    @Test fun homeEntriesOpenTheirScreensAndBackReturns() {
        launchReady()
        for ((entry, title) in listOf("التقارير" to "📊 التقارير", "الإعدادات" to "⚙️ الإعدادات", "الصلاة" to "🕌 مواقيت الصلاة", "المهام" to "✅ المهام")) {
            rule.onNodeWithText(entry).performScrollTo().performClick()
            rule.onNodeWithText(title).assertExists()
            // Each entry must open a screen with its own title, and back must return to the home
            // list.
            rule.onNodeWithText("→ رجوع").performClick()
            rule.onNodeWithText(entry).assertExists()
        }
    }

    @Test fun aPinLocksTheAppUntilTheRightOneIsTyped() {
        // The lock holds Crypto.sha of the code rather than the digits themselves.
        launchReady { pinHash = Crypto.sha("1234"); userName = "كريم" }
        rule.onNode(hasSetTextAction()).performTextInput("9999")
        rule.onNodeWithText("فتح").performClick()
        // A wrong code shows an error and keeps the lock; replacing the text with 1234 then opens
        // home.
        rule.onNodeWithText("الرقم غلط").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText("فتح").performClick()
        rule.onNodeWithText("أهلاً بيك يا كريم").assertExists()
    }
}
