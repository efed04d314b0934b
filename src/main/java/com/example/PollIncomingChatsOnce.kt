/*
 * Makes one call to BackgroundFirestorePoller.pollIncomingChats, passing activeOrderId unchanged;
 * a null appCtx throws NullPointerException.
 */
package com.example

import android.content.Context

fun pollIncomingChatsOnce(appCtx: Context?, latestSession: BackgroundSession, activeOrderId: String, token: String) {
    BackgroundFirestorePoller.pollIncomingChats(appCtx!!, latestSession, activeOrderId, token)
}
