/*
 * Holds fixed composable lambdas that draw Egyptian Arabic labels for buttons, plus a block of
 * text explaining how updates arrive. Each is a val in an object, so every use gets the same
 * lambda instance. Most take a RowScope receiver, which fits the content slot of Material3
 * buttons; later, customAdd and howUpdatesArrive take none. Nothing is shared between them, and
 * each one only emits Text.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsUiKt {
    internal val checkNow: @Composable RowScope.() -> Unit = {
        Text(text = "فحص التحديثات دلوقتي")
    }

    internal val downloadAndInstall: @Composable RowScope.() -> Unit = {
        Text(text = "حمّل وثبّت")
    }

    /**
     * A bold heading sits above two gray 13sp paragraphs, stacked top- and start-aligned. The text
     * describes an update check and a hash comparison, but this lambda only shows that text.
     */
    internal val howUpdatesArrive: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "إزاي التحديث بيوصل", fontWeight = FontWeight.Bold)
            Text(text = "التطبيق بيفحص لينك التحديثات الثابت (https://app-host.example) أول ما تفتحه، ومرة كل ٦ ساعات لو فيه إنترنت. لو فيه إصدار أحدث بيظهر إشعار وشاشة فيها زر تثبيت. الملف بيتحمّل وبيتأكد إن بصمته (SHA-256) مطابقة للمنشور قبل ما يتفتح المثبّت.", color = Color.Gray, fontSize = 13.sp)
            Text(text = "لو الفحص فشل، التطبيق بيقول كده ومش بيدّعي إنك على آخر إصدار.", color = Color.Gray, fontSize = 13.sp)
        }
    }

    internal val later: @Composable () -> Unit = {
        Text(text = "لاحقاً")
    }

    /**
     * formSave and pinSave show the same label, as do formCancel and pinCancel. Because they are
     * separate values, changing one screen's label leaves the other alone.
     */
    internal val formSave: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ")
    }

    internal val formCancel: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }

    internal val customAdd: @Composable () -> Unit = {
        Text(text = "إضافة مصنوعة")
    }

    internal val pinSave: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ")
    }

    internal val pinCancel: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }
}
