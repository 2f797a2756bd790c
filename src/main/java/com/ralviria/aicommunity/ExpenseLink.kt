/*
 * Turns one expense row into an explicit Intent for a separate expense-manager package and checks
 * whether that package is installed. build returns either an Intent with an empty message or null
 * with an error text, so callers must check the first element.
 */
package com.ralviria.aicommunity

import android.content.Context
import android.content.Intent
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * ربط مع تطبيق إدارة المصروفات: بيبعت Intent صريح بالمعاملة
 * (externalId ثابت لكل صف).
 */
object ExpenseLink {
    const val PKG = "com.ralviria.expensemanager"
    const val ACTION = "com.ralviria.expensemanager.RECORD_TRANSACTION"

    /**
     * يبني الـ Intent من صف الجدول.
     * r = الصف كاملًا كـ Map (id,title,amount,kind,category,created...).
     * يرجع Intent أو رسالة خطأ.
     */
    fun build(r: Map<String, String>): Pair<Intent?, String> {
        // A missing kind counts as an expense. Any kind other than expense or income returns early
        // with an error.
        val kind = r["kind"] ?: "expense"
        val txType = when (kind) {
            "expense" -> "EXPENSE"
            "income" -> "INCOME"
            else -> return null to "الدين والمستحق مش بيتبعتوا لإدارة المصروفات."
        }
        // An amount that cannot be parsed becomes 0.0 and is then rejected.
        val amt = r["amount"]?.toDoubleOrNull() ?: 0.0
        if (amt <= 0.0) return null to "المبلغ لازم يكون أكبر من صفر."
        return Intent(ACTION).setPackage(PKG).apply {
            // The id comes from the row, so resending the same row repeats the same externalId.
            putExtra("externalId", "aic-expense-${r["id"]}")
            putExtra("source", "AI Community")
            putExtra("type", txType)
            // Two decimals, rounding half up: 12.345 becomes "12.35".
            putExtra("amount", BigDecimal.valueOf(amt).setScale(2, RoundingMode.HALF_UP).toPlainString())
            putExtra("title", r["title"] ?: "")
            putExtra("ts", (r["created"]?.toLongOrNull()) ?: System.currentTimeMillis())
            val cat = r["category"].orEmpty()
            if (cat.isNotBlank()) putExtra("category", cat)
        } to ""
    }

    /**
     * Any exception during the lookup, such as an unknown package, yields false.
     */
    fun installed(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(PKG, 0) != null
    } catch (_: Exception) { false }
}
