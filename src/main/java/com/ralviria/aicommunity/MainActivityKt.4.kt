package com.ralviria.aicommunity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun chatScreenLambda33(state: MutableState<String>): String {
    return state.value
}

internal fun chatScreenLambda37(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> {
    return state.value
}

private fun chatScreenLambda40(state: MutableState<ActionResult?>): ActionResult? {
    return state.value
}

private fun chatScreenLambda43(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun chatScreenLambda44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun chatScreenRun(app: AppState, pending: MutableState<ActionResult?>, msgs: MutableState<List<Pair<String, String>>>, input: MutableState<String>, t: String) {
    // Blank input is ignored and keeps any pending action.
    if (t.isBlank()) return
    val norm = Ar.norm(t)
    val pend = chatScreenLambda40(pending)
    val res: ActionResult =
        if (pend != null && pend.confirm != null && Regex("^(تاكيد|اه|ايوه|ايوا|نعم|تمام|موافق|yes|ok)").containsMatchIn(norm)) {
            val r = pend.confirm.invoke(); chatScreenLambda41(pending, null); r
        } else if (pend != null && pend.confirm != null && Regex("^(لا|الغي|الغاء|no|cancel)").containsMatchIn(norm)) {
            chatScreenLambda41(pending, null); ActionResult(true, "تمام، لغيت الأمر.")
        } else {
            // Any reply that is neither a confirm nor a cancel word drops the pending action, then
            // goes to the engine as a fresh request.
            chatScreenLambda41(pending, null)
            app.engine.handle(t)
        }
    // A result that itself needs confirmation becomes the new pending action, including one
    // returned by a confirmed action.
    if (res.confirm != null) chatScreenLambda41(pending, res)
    msgs.value = msgs.value + ("user" to t) + ("assistant" to res.message)
    chatScreenLambda34(input, "")
    if (app.prefs.speak) app.voice.speak(res.message)
}

private fun chatScreenMic(app: AppState, context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, ls: MutableState<Boolean>, input: MutableState<String>, pending: MutableState<ActionResult?>, msgs: MutableState<List<Pair<String, String>>>) {
    // Tapping again while listening stops it instead of starting over.
    if (chatScreenLambda43(ls)) { app.voice.stopListening(); chatScreenLambda44(ls, false); return }
    // Without permission this only asks for it; listening is not started here.
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        chatScreenLambda44(ls, true)
        // Partial text fills the input, the final text is sent as a message, and errors appear as
        // assistant replies.
        app.voice.listen({ input.value = it }, { chatScreenLambda44(ls, false); chatScreenRun(app, pending, msgs, input, it) }, { chatScreenLambda44(ls, false); msgs.value = msgs.value + ("assistant" to it) })
    } else launcher.launch(Manifest.permission.RECORD_AUDIO)
}

// ------------------------------ قوائم التسوّق ------------------------------
@Composable
fun ShoppingLists(app: AppState, back: () -> Unit) {
    CrudScreen(app, M("shopping_lists", "قوائم المشتريات", "🛒", listOf(F("name", "اسم القائمة")), "name",
        sub = { "${Ar.toAr(app.db.count("shopping_items", "list_id=?", arrayOf(it["id"]!!)))} عناصر" },
        cascadeDelete = { r -> app.db.list("shopping_items", "list_id=?", arrayOf(r["id"]!!)).forEach { i -> app.db.delete("shopping_items", i["id"]!!.toLong()) } },
    ), back, onOpen = { r -> app.go("shop:" + r["id"]) })
}
