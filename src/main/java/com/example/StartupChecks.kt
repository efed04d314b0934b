/*
 * After a 150 ms pause, runs the startup permission request, swallowing exceptions, then shows
 * NoInternet if offline.
 */
package com.example

import kotlinx.coroutines.delay

internal suspend fun MainActivity.startupChecks() {
    delay(150)
    runCatching { requestStartupLocationAndNotificationPermissionsIfNeeded() }
    if (!isNetworkOnline()) {
        viewModel.showPopup(NativePopupState.NoInternet)
    }
}
