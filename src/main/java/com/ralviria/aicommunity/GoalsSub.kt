/*
 * Shows a goal's progress as a whole-number percent of its target.
 */
package com.ralviria.aicommunity

object GoalsSub : (Map<String, String>) -> String {
    override fun invoke(it: Map<String, String>): String {
            val progress = it["progress"]!!.toLongOrNull() ?: 0L
            // The target is at least 1, so the division never divides by zero; for example, 30 of
            // 120 gives 25.
            val target = (it["target"]!!.toLongOrNull() ?: 100L).coerceAtLeast(1L)
            val pct = (progress * 100 / target).toInt()
            return "${Ar.toAr(pct)}٪"
    }
}
