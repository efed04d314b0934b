/*
 * Holds a background session snapshot whose defaults, with an empty role and userId, count as
 * logged out.
 */
package com.example

data class BackgroundSession(
    val role: String = "",
    val userId: String = "",
    val userName: String = "",
    val isOnline: Boolean = false,
    val activeOrderId: String = "",
    val activeOrderStatus: String = "",
    val driverBalance: Long = -1L,
) {
    val isLoggedIn: Boolean
        get() = (role == "driver" || role == "passenger") && userId.isNotBlank()
}
