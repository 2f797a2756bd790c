/*
 * Callback that runs Prayer.testAdhan and shows the string it returns as a toast.
 */
package com.ralviria.aicommunity

import android.content.Context

class TestAdhan(
    private val app: AppState,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        app.toast(Prayer.testAdhan(ctx))
    }
}
