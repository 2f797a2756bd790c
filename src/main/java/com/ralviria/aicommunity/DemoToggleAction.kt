/*
 * Sets the shared app state's demo flag to whatever Boolean it is invoked with.
 */
package com.ralviria.aicommunity

// demo mode on/off
class DemoToggleAction(
    private val app: AppState
) : (Boolean) -> Unit {

    override fun invoke(v: Boolean) {
        app.demo = v
    }
}
