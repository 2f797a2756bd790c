/*
 * Uses the first 60 characters of a memory's value as its subtitle.
 */
package com.ralviria.aicommunity

object MemoriesSub : (Map<String, String>) -> String {
    override fun invoke(it: Map<String, String>): String {
            return it["value"]!!.take(60)
    }
}
