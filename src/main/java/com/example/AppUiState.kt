/*
 * Immutable UI state snapshot; notification permission starts granted, the page starts loading,
 * and no popup is shown.
 */
package com.example

data class AppUiState(
    val hasMicPermission: Boolean = false,
    val hasLocationPermission: Boolean = false,
    val hasNotificationPermission: Boolean = true,
    val isInVoiceCall: Boolean = false,
    val isPageLoading: Boolean = true,
    val activePopup: NativePopupState? = null
)
