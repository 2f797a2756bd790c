/*
 * Builds an event subtitle from its start text, adding the location only when it is not blank.
 */
package com.ralviria.aicommunity

object EventsSub : (Map<String, String>) -> String {
    override fun invoke(it: Map<String, String>): String {
            return dtText(it["start"]) + (if (it["location"]!!.isNotBlank()) " · ${it["location"]}" else "")
    }
}
