/*
 * Keeps the screen's AppUiState in one StateFlow. Each setter replaces a single field through
 * update, so concurrent calls don't overwrite each other's changes. refreshPermissions re-reads
 * the microphone, location and notification grants from the system. It has to be called again
 * after the user answers a prompt, since nothing here listens for changes.
 */
package com.example

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    fun refreshPermissions(context: Context) {
        val mic = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val fine = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val notif = NotificationHelper.hasNotificationPermission(context)
        // Location counts as granted if either fine or coarse access is held.
        _uiState.update {
            it.copy(
                hasMicPermission = mic,
                hasLocationPermission = fine || coarse,
                hasNotificationPermission = notif,
            )
        }
    }

    fun setInVoiceCall(inCall: Boolean) {
        _uiState.update { it.copy(isInVoiceCall = inCall) }
    }

    fun setPageLoading(loading: Boolean) {
        _uiState.update { it.copy(isPageLoading = loading) }
    }

    fun showPopup(popup: NativePopupState) {
        _uiState.update { it.copy(activePopup = popup) }
    }

    /**
     * Null means no popup, and showPopup replaces any popup already shown rather than queueing it.
     */
    fun dismissPopup() {
        _uiState.update { it.copy(activePopup = null) }
    }
}
