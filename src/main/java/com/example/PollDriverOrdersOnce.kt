/*
 * Makes one call to BackgroundFirestorePoller.pollDriverOrders; a null appCtx throws
 * NullPointerException.
 */
package com.example

import android.content.Context

fun pollDriverOrdersOnce(appCtx: Context?, session: BackgroundSession, token: String) {
    BackgroundFirestorePoller.pollDriverOrders(appCtx!!, session, token)
}
