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

/**
 * Each val is built once with the object, so every use shares one lambda instance. RowScope
 * members fit Material3 Button content slots. Equal labels, such as the two save and two cancel
 * captions, are still separate instances.
 */
object ComposableSingletonsUiKt {
    // Start of generated lambda_1
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "فحص التحديثات دلوقتي")
    }
    // End of generated lambda_1

    // Start of generated lambda_2
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "حمّل وثبّت")
    }
    // End of generated lambda_2

    // Start of generated lambda_3
    internal val lambda_3: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "إزاي التحديث بيوصل", fontWeight = FontWeight.Bold)
            // User-facing promise: a check on launch and every six hours when online, and a
            // SHA-256 match before the installer opens. Change this text whenever the update
            // schedule or the hash check changes.
            Text(text = "التطبيق بيفحص لينك التحديثات الثابت (https://app-host.example) أول ما تفتحه، ومرة كل ٦ ساعات لو فيه إنترنت. لو فيه إصدار أحدث بيظهر إشعار وشاشة فيها زر تثبيت. الملف بيتحمّل وبيتأكد إن بصمته (SHA-256) مطابقة للمنشور قبل ما يتفتح المثبّت.", color = Color.Gray, fontSize = 13.sp)
            // Tells the user that a failed check is reported, never shown as up to date. The
            // update status UI has to keep that promise.
            Text(text = "لو الفحص فشل، التطبيق بيقول كده ومش بيدّعي إنك على آخر إصدار.", color = Color.Gray, fontSize = 13.sp)
        }
    }
    // End of generated lambda_3

    // Start of generated lambda_4
    internal val lambda_4: @Composable () -> Unit = {
        Text(text = "لاحقاً")
    }
    // End of generated lambda_4

    // Start of generated lambda_5
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ")
    }
    // End of generated lambda_5

    // Start of generated lambda_6
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }
    // End of generated lambda_6

    // Start of generated lambda_7
    internal val lambda_7: @Composable () -> Unit = {
        Text(text = "إضافة مصنوعة")
    }
    // End of generated lambda_7

    // Start of generated lambda_8
    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ")
    }
    // End of generated lambda_8

    // Start of generated lambda_9
    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }
    // End of generated lambda_9
}
