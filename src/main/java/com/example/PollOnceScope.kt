/*
 * Polls the backend in two phases within the caller's coroutine scope. First it runs the polls for
 * the session's role concurrently: profile, orders and top-ups for "driver", or profile and active
 * order for "passenger". Any other role skips this phase. Then it re-reads the stored session. If
 * that session has an active order and the app is backgrounded, it polls chats and incoming calls
 * for that order in parallel.
 */
package com.example

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Runs the role-specific polls in parallel, then, while the app is in the
 * background, polls the active order.
 */
internal suspend fun CoroutineScope.pollOnceScope(
    appCtx: Context,
    session: BackgroundSession,
    token: String
) {
    if (session.role == "driver") {
        val profile = async(Dispatchers.IO) { pollDriverProfileOnce(appCtx, session, token) }
        val orders = async(Dispatchers.IO) { pollDriverOrdersOnce(appCtx, session, token) }
        val topups = async(Dispatchers.IO) { pollDriverTopupsOnce(appCtx, session, token) }
        profile.await()
        orders.await()
        topups.await()
    } else if (session.role == "passenger") {
        val profile = async(Dispatchers.IO) { pollPassengerProfileOnce(appCtx, session, token) }
        val activeOrder = async(Dispatchers.IO) { pollPassengerActiveOrderOnce(appCtx, session, token) }
        profile.await()
        activeOrder.await()
    }

    // The stored session is read again rather than reusing `session`, so the chat and call polls
    // see values saved during the first phase.
    val latestSession = SessionPrefs.getSession(appCtx)
    val activeOrderId = latestSession.activeOrderId
    // A blank id means there is no active order, so nothing more is polled.
    if (activeOrderId.isBlank() || SessionPrefs.isAppForeground) return

    val chats = async(Dispatchers.IO) { pollIncomingChatsOnce(appCtx, latestSession, activeOrderId, token) }
    val call = async(Dispatchers.IO) { pollIncomingCallOnce(appCtx, latestSession, activeOrderId, token) }
    chats.await()
    call.await()
}
