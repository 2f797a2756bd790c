package com.ralviria.aicommunity

/* ================= مخطط الجداول ================= */
class F(val key: String, val label: String, val kind: String = "text",
        val choices: List<Pair<String, String>> = emptyList())
