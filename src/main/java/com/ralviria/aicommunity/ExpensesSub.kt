/*
 * Builds an expense subtitle that joins the kind label with the amount and day values as stored.
 */
package com.ralviria.aicommunity

object ExpensesSub : (Map<String, String>) -> String {
    val kinds = listOf("expense" to "مصروف", "income" to "دخل", "debt" to "دين عليّ", "owed" to "مستحق لي")

    override fun invoke(it: Map<String, String>): String {
            return lab(kinds, it["kind"]) + " ${it["amount"]} ج · ${it["day"]}"
    }
}
