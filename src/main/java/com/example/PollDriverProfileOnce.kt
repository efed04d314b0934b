/*
 * Makes one call to BackgroundFirestorePoller.pollDriverProfile; a null appCtx throws
 * NullPointerException.
 */
package com.example

import android.content.Context

fun pollDriverProfileOnce(appCtx: Context?, session: BackgroundSession, token: String) {
    BackgroundFirestorePoller.pollDriverProfile(appCtx!!, session, token)
}
