/*
 * Makes one call to BackgroundFirestorePoller.pollIncomingCall, passing activeOrderId unchanged; a
 * null appCtx throws NullPointerException.
 */
package com.example

import android.content.Context

fun pollIncomingCallOnce(appCtx: Context?, latestSession: BackgroundSession, activeOrderId: String, token: String) {
    BackgroundFirestorePoller.pollIncomingCall(appCtx!!, latestSession, activeOrderId, token)
}
