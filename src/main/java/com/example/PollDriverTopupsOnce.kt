/*
 * Makes one call to BackgroundFirestorePoller.pollDriverTopups; a null appCtx throws
 * NullPointerException.
 */
package com.example

import android.content.Context

fun pollDriverTopupsOnce(appCtx: Context?, session: BackgroundSession, token: String) {
    BackgroundFirestorePoller.pollDriverTopups(appCtx!!, session, token)
}
