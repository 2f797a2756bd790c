/*
 * Describes one table screen: its table, title, icon and F fields, plus optional filtering,
 * ordering, toggle, defaults and callbacks. The default order "id DESC" lists the highest ids
 * first.
 */
package com.ralviria.aicommunity

class M(
    val table: String, val title: String, val icon: String, val fields: List<F>,
    val titleKey: String, val sub: (Map<String, String>) -> String = { "" },
    val where: String? = null, val order: String = "id DESC",
    val toggle: Triple<String, String, String>? = null,
    val defaults: Map<String, String> = emptyMap(),
    val after: ((Long, Map<String, String>) -> Unit)? = null,
    val onDelete: ((Map<String, String>) -> Unit)? = null,
    val rowAction: String? = null,
)
