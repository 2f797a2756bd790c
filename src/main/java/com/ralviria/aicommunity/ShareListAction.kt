/*
 * Returns a callback that formats a shopping list as plain text and opens the system share chooser
 * with it.
 */
package com.ralviria.aicommunity

import android.content.Context
import android.content.Intent

/**
 * The shared text is the list name and a colon, then one ShoppingLineText line per item in id
 * order.
 */
fun ShareListAction(
    list: Map<String, String>,
    app: AppState,
    id: Long,
    ctx: Context
) = {
    val body = list["name"] + ":\n" + app.db.list("shopping_items", "list_id=?", arrayOf(id.toString()), "id ASC").joinToString("\n", transform = ShoppingLineText())
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body), "مشاركة القائمة"
        )
    )
}
