/*
 * Closed set of popup kinds: web alert or confirm, permission denial optionally pointing to
 * notification settings, no internet, and load error.
 */
package com.example

sealed interface NativePopupState {
    data class WebAlert(val title: String, val message: String, val isConfirm: Boolean = false) : NativePopupState
    data class PermissionDenied(val title: String, val message: String, val openNotificationSettings: Boolean = false) : NativePopupState
    data object NoInternet : NativePopupState
    data class LoadError(val message: String) : NativePopupState
}
