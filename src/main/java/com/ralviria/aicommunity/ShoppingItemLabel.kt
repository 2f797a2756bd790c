/*
 * Builds a formatter that turns an item row into a quantity-and-price label.
 */
package com.ralviria.aicommunity

fun ShoppingItemLabel() = { it: Map<String, String> ->
    "كمية " + it["qty"] + " · " + it["price"] + " ج"
}
