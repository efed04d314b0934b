/*
 * Makes one call to BackgroundFirestorePoller.pollPassengerProfile; a null appCtx throws
 * NullPointerException.
 */
package com.example

import android.content.Context

fun pollPassengerProfileOnce(appCtx: Context?, session: BackgroundSession, token: String) {
    BackgroundFirestorePoller.pollPassengerProfile(appCtx!!, session, token)
}
