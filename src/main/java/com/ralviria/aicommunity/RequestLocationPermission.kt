/*
 * Callback that launches the given launcher with ACCESS_FINE_LOCATION; the Boolean grant result
 * goes to the launcher's own callback.
 */
package com.ralviria.aicommunity

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

class RequestLocationPermission(
    private val permLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
    override fun invoke() {
        permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
