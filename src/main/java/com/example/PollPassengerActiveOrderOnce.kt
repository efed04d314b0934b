/*
 * Makes one call to BackgroundFirestorePoller.pollPassengerActiveOrder; a null appCtx throws
 * NullPointerException.
 */
package com.example

import android.content.Context

fun pollPassengerActiveOrderOnce(appCtx: Context?, session: BackgroundSession, token: String) {
    BackgroundFirestorePoller.pollPassengerActiveOrder(appCtx!!, session, token)
}
