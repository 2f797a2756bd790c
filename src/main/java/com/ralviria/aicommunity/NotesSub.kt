/*
 * Uses the first 60 characters of a note's body as its subtitle.
 */
package com.ralviria.aicommunity

object NotesSub : (Map<String, String>) -> String {
    override fun invoke(it: Map<String, String>): String {
            return it["body"]!!.take(60)
    }
}
