package com.ralviria.aicommunity

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun ShoppingDetails(app: AppState, id: Long, back: () -> Unit) {
    val lists = app.db.get("shopping_lists", id)
    // A missing list leaves this screen before anything is composed.
    if (lists == null) { back(); return }
    val m = M("shopping_items", "🛒 ${lists["name"]}", "",
        listOf(F("name", "العنصر"), F("qty", "الكمية", "num"), F("price", "السعر المتوقع",
            "num")),
        "name",
        { "${it["qty"]} × ${it["price"]}" },
        "list_id=$id",
        "done ASC, id ASC",
        Triple("done", "1", "0"),
        mapOf("list_id" to id.toString(), "done" to "0", "qty" to "1",
            "price" to "0"),
        // Keep a saved item attached to this list
        { item, _ -> app.db.update("shopping_items", item, mapOf("list_id" to id.toString())) }
    )
    val context = LocalContext.current
    val items = app.db.list("shopping_items", "list_id=?", arrayOf(id.toString()))
    var total = 0.0
    for (it in items) {
        // Unparseable qty counts as 1 and unparseable price as 0, so qty "2" with price "15.5"
        // adds 31.0, while a blank price adds nothing.
        total += (it["qty"]!!.toDoubleOrNull() ?: 1.0) * (it["price"]!!.toDoubleOrNull() ?: 0.0)
    }
    CrudScreen(app, m, back, {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The total is truncated, not rounded, before formatting, so 31.9 shows as 31.
            Text("الإجمالي المتوقع: ${Ar.toAr(total.toLong())} جنيه", Modifier.weight(1f), color = cyan)
            TextButton({
                // Re-query at click time so the shared text reflects the rows as they are now.
                val shared = app.db.list("shopping_items", "list_id=?", arrayOf(id.toString()))
                val share = "🛒 قائمة شراء — ${lists["name"] ?: ""}\n\n" + shared.joinToString("\n") { "• ${it["name"]}" }
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share), "مشاركة القائمة"))
            }) { Text("🔗 مشاركة") }
            // Inserts a row with the same defaults as new items in the form.
            TextButton({ app.db.insert("shopping_items", mapOf("list_id" to id.toString(), "done" to "0", "qty" to "1", "price" to "0")) }) { Text("🛒➜ سجّل المشتريات") }
        }
    })
}
