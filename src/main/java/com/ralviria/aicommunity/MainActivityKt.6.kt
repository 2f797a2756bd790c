package com.ralviria.aicommunity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The Reports screen: totals this month's income and expenses, debts and owed
// amounts, groups expenses by category and shows task progress.
@Composable
fun Reports(app: AppState, back: () -> Unit) {
    // Locale.US keeps the digits ASCII, so the prefix matches day values stored as yyyy-MM-dd;
    // LIKE with a trailing % then selects every day of the current month.
    val month = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
    val inc = app.db.sum("expenses", "amount", "kind='income' AND day LIKE ?", arrayOf("$month%"))
    val exp = app.db.sum("expenses", "amount", "kind='expense' AND day LIKE ?", arrayOf("$month%"))
    // Debts and owed amounts are all-time totals with no month filter.
    val debt = app.db.sum("expenses", "amount", "kind='debt'", null)
    val owed = app.db.sum("expenses", "amount", "kind='owed'", null)
    // كل مصروف للشهر وتجميعه حسب التصنيف محلياً
    val monthExp = app.db.list("expenses", "kind='expense' AND day LIKE ?", arrayOf("$month%"))
    // Blank categories share one fallback label, and an amount that doesn't parse counts as 0.0,
    // so one bad row can't break the report.
    val byCat = monthExp.groupBy { (it["category"] as String).ifBlank { "غير مصنف" } }
        .mapValues { grp -> grp.value.sumOf { (it["amount"] as String).toDoubleOrNull() ?: 0.0 } }
    val doneTasks = app.db.count("tasks", "status='done'")
    val totalTasks = app.db.count("tasks")
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Title("📊 التقارير", back)
        Card(Modifier.fillMaxWidth()) {
            Text("المصروفات — الشهر ده", fontWeight = FontWeight.Bold)
            // The net is computed before toLong, which truncates. For example, 10.9 − 0.5 shows
            // 10.
            Text("دخل: ${Ar.toAr(inc.toLong())} ج\nمصروف: ${Ar.toAr(exp.toLong())} ج\nالصافي: ${Ar.toAr((inc - exp).toLong())} ج\nديون عليك: ${Ar.toAr(debt.toLong())} ج · مستحق ليك: ${Ar.toAr(owed.toLong())} ج")
        }
        if (byCat.isNotEmpty()) Card(Modifier.fillMaxWidth()) {
            Text("حسب التصنيف", fontWeight = FontWeight.Bold)
            byCat.entries.sortedByDescending { it.value }.forEach { Text("• ${it.key}: ${Ar.toAr(it.value.toLong())} ج") }
        }
        Card(Modifier.fillMaxWidth()) {
            Text("الإنجاز", fontWeight = FontWeight.Bold)
            Text("المهام المكتملة: ${Ar.toAr(doneTasks)} من ${Ar.toAr(totalTasks)}")
            // Zero tasks gives 0 instead of dividing by zero; 3 of 4 done gives 0.75.
            LinearProgressIndicator(progress = { if (totalTasks == 0) 0f else doneTasks.toFloat() / totalTasks }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
        }
    }
}
