/*
 * Turns a document record's field map into a one-line subtitle built from its kind label and
 * expiry text.
 */
package com.ralviria.aicommunity

object DocsSub : (Map<String, String>) -> String {
    val kinds = listOf("id" to "بطاقة", "license" to "رخصة", "car" to "مستند سيارة", "cert" to "شهادة",
        "contract" to "عقد", "bill" to "فاتورة", "warranty" to "ضمان", "edu" to "تعليمي", "other" to "أخرى")

    override fun invoke(it: Map<String, String>): String {
            val exp = dtText(it["expiry"])
            // The expiry part is dropped when dtText returns empty text.
            return lab(kinds, it["kind"]) + (if (exp.isNotEmpty()) " · ينتهي $exp" else "")
    }
}
