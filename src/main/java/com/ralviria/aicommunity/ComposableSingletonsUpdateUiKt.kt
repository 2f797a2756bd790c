/*
 * Holds the update screen's fixed composable labels: the check-now and download-and-install button
 * text, a later label and the explanation block. The text matches ComposableSingletonsUiKt, but
 * howUpdatesArrive takes a ColumnScope receiver and later takes a RowScope one. Each therefore
 * fits a different slot type than its counterpart there.
 */
package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsUpdateUiKt {
    internal val checkNow: @Composable RowScope.() -> Unit = {
        Text(text = "فحص التحديثات دلوقتي")
    }

    internal val downloadAndInstall: @Composable RowScope.() -> Unit = {
        Text(text = "حمّل وثبّت")
    }

    /**
     * The ColumnScope receiver means this can only be invoked inside a column scope. It still
     * nests its own Column, so its children follow the inner Column's arrangement and alignment,
     * not the caller's.
     */
    internal val howUpdatesArrive: @Composable ColumnScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "إزاي التحديث بيوصل", fontWeight = FontWeight.Bold)
            Text(text = "التطبيق بيفحص لينك التحديثات الثابت (https://app-host.example) أول ما تفتحه، ومرة كل ٦ ساعات لو فيه إنترنت. لو فيه إصدار أحدث بيظهر إشعار وشاشة فيها زر تثبيت. الملف بيتحمّل وبيتأكد إن بصمته (SHA-256) مطابقة للمنشور قبل ما يتفتح المثبّت.", color = Color.Gray, fontSize = 13.sp)
            Text(text = "لو الفحص فشل، التطبيق بيقول كده ومش بيدّعي إنك على آخر إصدار.", color = Color.Gray, fontSize = 13.sp)
        }
    }

    /**
     * The RowScope receiver lets this go straight into a button's content slot, unlike the
     * receiverless later in the other object.
     */
    internal val later: @Composable RowScope.() -> Unit = {
        Text(text = "لاحقاً")
    }
}
