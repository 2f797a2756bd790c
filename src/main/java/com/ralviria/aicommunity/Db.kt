/*
 * Keeps each profile's records in its own SQLite file, with one table per entry in Schema.tables.
 * Every value passes in and out as a string map, with NUMERIC names controlling which columns are
 * typed INTEGER and how strings are converted. Keys outside a table's column list are dropped on
 * write. The whole profile can be written to one JSON string and later restored inside a single
 * transaction.
 */
package com.ralviria.aicommunity

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/** One local SQLite database per profile; data moves between profiles only by export/import. */
class Db(ctx: Context, val profile: String) :
    SQLiteOpenHelper(ctx, "aic_${profile}.db", null, 1) {

    /**
     * Every table gets an auto-increment id and a created timestamp before its listed columns.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for ((t, cols) in Schema.tables) {
            db.execSQL("CREATE TABLE $t (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, " +
                cols.joinToString(",") { "$it ${if (it in NUMERIC) "INTEGER DEFAULT 0" else "TEXT DEFAULT ''"}" } + ")")
        }
    }
    override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) {}

    private fun cv(t: String, m: Map<String, String>): ContentValues {
        val cv = ContentValues()
        for ((k, v) in m) {
            if (k in (Schema.tables[t] ?: emptyList())) {
                if (k in NUMERIC) cv.put(k, v.toDoubleOrNull()?.toLong() ?: 0L) else cv.put(k, v)
            }
        }
        return cv
    }

    fun insert(t: String, m: Map<String, String>): Long {
        // The created time is set here on insert, and update leaves it untouched.
        val cv = cv(t, m); cv.put("created", System.currentTimeMillis())
        return writableDatabase.insert(t, null, cv)
    }

    fun update(t: String, id: Long, m: Map<String, String>): Int =
        writableDatabase.update(t, cv(t, m), "id=?", arrayOf(id.toString()))

    fun delete(t: String, id: Long): Int =
        writableDatabase.delete(t, "id=?", arrayOf(id.toString()))

    fun get(t: String, id: Long): Map<String, String>? =
        list(t, "id=?", arrayOf(id.toString())).firstOrNull()

    fun list(t: String, where: String? = null, args: Array<String>? = null,
             order: String = "id DESC", limit: Int = 500): List<Map<String, String>> {
        val out = ArrayList<Map<String, String>>()
        // With a null column list every column is read, and at most limit rows are returned (500
        // by default).
        val c = readableDatabase.query(t, null, where, args, null, null, order, limit.toString())
        c.use { while (it.moveToNext()) {
            val row = LinkedHashMap<String, String>()
            // Every column is read as text, and nulls become empty strings so callers never see
            // null.
            for (i in 0 until it.columnCount) row[it.getColumnName(i)] = it.getString(i) ?: ""
            out.add(row) } }
        return out
    }

    fun count(t: String, where: String? = null, args: Array<String>? = null): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $t${if (where != null) " WHERE $where" else ""}", args)
            .use { it.moveToFirst(); it.getInt(0) }

    /**
     * COALESCE makes a sum over no rows return 0.0 rather than null.
     */
    fun sum(t: String, col: String, where: String?, args: Array<String>?): Double =
        readableDatabase.rawQuery("SELECT COALESCE(SUM($col),0) FROM $t${if (where != null) " WHERE $where" else ""}", args)
            .use { it.moveToFirst(); it.getDouble(0) }

    /** Whole-profile export as one JSON string. */
    fun exportJson(): String {
        // importJson checks this app field.
        val root = JSONObject().apply {
            put("app", "AI Community"); put("profile", profile); put("version", 1)
        }
        for (t in Schema.tables.keys) {
            val arr = JSONArray()
            // Ascending ids, with the limit raised far above the default 500.
            for (row in list(t, order = "id ASC", limit = 100000)) {
                val o = JSONObject(); for ((k, v) in row) o.put(k, v); arr.put(o)
            }
            root.put(t, arr)
        }
        return root.toString()
    }

    /** Replaces every table with the backup's rows; returns the number of rows imported. */
    fun importJson(json: String): Int {
        val root = JSONObject(json)
        if (root.optString("app") != "AI Community") throw IllegalArgumentException("not an AI Community backup")
        var n = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            for ((t, cols) in Schema.tables) {
                // Each table is cleared before its array is looked up, so a table absent from the
                // backup ends up empty.
                db.delete(t, null, null)
                val arr = root.optJSONArray(t) ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i); val cv = ContentValues()
                    // Stored ids and timestamps are kept rather than regenerated. A missing value
                    // becomes 0.
                    cv.put("id", o.optLong("id")); cv.put("created", o.optLong("created"))
                    for (c in cols) {
                        // Missing columns become empty strings, which then store as 0 in numeric
                        // columns.
                        val v = o.optString(c, "")
                        if (c in NUMERIC) cv.put(c, v.toDoubleOrNull()?.toLong() ?: 0L) else cv.put(c, v)
                    }
                    db.insert(t, null, cv); n++
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return n
    }
}

/**
 * Shared by table creation, cv and importJson. A name here makes its column INTEGER and its values
 * go through the numeric conversion.
 */
val NUMERIC = setOf("due", "start", "end", "at", "done", "pinned", "archived", "trashed",
    "amount", "qty", "price", "streak", "progress", "target", "ts", "list_id", "habit_id", "expiry", "created")
