/*
 * Uses a family record's role as its subtitle; the role key must be present.
 */
package com.ralviria.aicommunity

object FamilySub : (Map<String, String>) -> String {
    override fun invoke(it: Map<String, String>): String {
            return it["role"]!!
    }
}
