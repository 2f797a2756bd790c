/*
 * Formats an item row as one line, e.g. done Milk qty 2 gives "✔ Milk × 2".
 */
package com.ralviria.aicommunity

fun ShoppingLineText() = { it: Map<String, String> ->
    (if (it["done"] == "1") "✔ " else "• ") + it["name"] + " × " + it["qty"]
}
