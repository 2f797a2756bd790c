/*
 * Hands plain text to the system share chooser. row builds a record's text from its fields before
 * sharing, and prayer shares a ready-made text under a fixed subject.
 */
package com.ralviria.aicommunity

import android.content.Context
import android.content.Intent
import android.widget.Toast

object Share {
    fun open(ctx: Context, subject: String, body: String) {
        try {
            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. If starting the
            // chooser throws, a toast is shown instead.
            ctx.startActivity(Intent.createChooser(i, "مشاركة عبر").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            Toast.makeText(ctx, "مفيش تطبيق على الموبايل بيقدر يشارك نص.", Toast.LENGTH_SHORT).show()
        }
    }
    fun row(ctx: Context, m: M, r: Map<String, String>) {
        // The title falls back to m.title when the titleKey column is missing or blank, and it
        // also serves as the share subject.
        val t = r[m.titleKey].orEmpty().ifBlank { m.title }
        val s = buildString {
            append(t).append('\n')
            m.sub(r).let { if (it.isNotBlank()) append(it).append('\n') }
            for (f in m.fields) {
                // The title was already written on the first line, and file fields are never
                // shared.
                if (f.key == m.titleKey || f.kind == "file") continue
                var v = r[f.key] ?: ""
                // Blank values are skipped, and so are choice values stored as "0" or "1".
                if (v.isBlank() || (f.kind == "choice" && (v == "0" || v == "1"))) continue
                v = when (f.kind) { "dt" -> dtText(v); "choice" -> lab(f.choices, v); else -> v }
                // A value that still turns out blank after conversion by dtText or lab is dropped
                // here.
                if (v.isNotBlank()) append(f.label).append(": ").append(v).append('\n')
            }
            append("— من AI Community")
        }
        open(ctx, t, s)
    }

    fun prayer(ctx: Context, text: String) = open(ctx, "مواقيت الصلاة", text)
}
