/*
 * Draws the app's single screen: a full-height WebView host under an optional loading bar, plus at
 * most one native AlertDialog chosen from the current popup state. The function reads AppUiState
 * but never changes it. Every button and every dismissal is handed back through the callback
 * parameters, so the caller decides whether a popup clears, the page reloads or a settings screen
 * opens. The WebView is created and owned outside this function, which only attaches it to the
 * layout and sets its keep-screen-on flag. Popups render inside the Scaffold content, after the
 * Column, so they do not affect the layout below them.
 */
package com.example

import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.Amber400
import com.example.ui.theme.Emerald600
import com.example.ui.theme.Emerald950
import com.example.ui.theme.Slate900

/**
 * Takes the WebView as a nullable instance so the caller can show the shell before a WebView
 * exists. While it is null, the content area stays empty and shows only the Emerald950 background.
 * The nine callbacks map one-to-one onto dialog buttons and dismiss requests. The only value
 * passed back is the notification-settings flag from a PermissionDenied popup.
 */
@Composable
fun GagehSurianShell(
    uiState: AppUiState,
    webView: WebView?,
    onOpenSettings: (openAppNotificationSettings: Boolean) -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onRetryInternet: () -> Unit,
    onRetryLoad: () -> Unit,
    onWebAlertConfirm: () -> Unit,
    onWebAlertCancel: () -> Unit,
    onDismissPopup: () -> Unit
) {
    // The Scaffold's own insets become innerPadding, which the Column applies first. imePadding
    // then shrinks the Column further when the keyboard opens, so the WebView's bottom edge sits
    // above the keyboard instead of under it.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(Emerald950),
        containerColor = Emerald950,
        // Keep content clear of the system bars and any display cut-out,
        // while the background still draws edge to edge.
        contentWindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding()
        ) {
            // ── Top Progress Bar (visible during load) ──
            if (uiState.isPageLoading) {
                // The bar is indeterminate because no progress value is passed. It is a Column
                // child sitting above the weighted Box, so while isPageLoading is true the WebView
                // loses 3dp of height and shifts down. When loading ends, the WebView gets that
                // height back.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = Amber400,
                    trackColor = Emerald600.copy(alpha = 0.25f)
                )
            }

            // ── WebView Container ──
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // key(wv) ties the AndroidView to this exact WebView instance. If the caller
                // passes a different instance, the old AndroidView is disposed and a new one is
                // built, so factory runs again for the new view. Without the key, factory would
                // run only once, and the first WebView would stay on screen.
                webView?.let { wv ->
                    key(wv) {
                        // Android lets a View have only one parent, and adding a View that already
                        // has one throws IllegalStateException. That is why factory first removes
                        // the WebView from any earlier parent, for example after the activity is
                        // recreated. update runs after factory and again on later recompositions,
                        // which keeps keepScreenOn in step with uiState.isInVoiceCall.
                        AndroidView(
                            factory = {
                                // Detach from any previous parent before reusing the WebView.
                                (wv.parent as? ViewGroup)?.removeView(wv)
                                wv
                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("gageh_surian_webview"),
                            update = { view ->
                                // Keep the screen awake while a voice call
                                // is in progress.
                                view.keepScreenOn = uiState.isInVoiceCall
                            }
                        )
                    }
                }
            }
        }

        // ── Native Android Popups/Dialogs ──
        // Buttons keep the minimum interactive size; messages use a 20sp line height.
        when (val popup = uiState.activePopup) {
            is NativePopupState.PermissionDenied -> {
                // A permission popup's title and message both come from the state, and the title
                // also serves as the icon's content description. Tapping outside the dialog or
                // pressing back calls onDismissPopup, the same as the dismiss button. Only the
                // confirm button reaches onOpenSettings.
                AlertDialog(
                    onDismissRequest = onDismissPopup,
                    title = {
                        Text(
                            text = popup.title,
                            color = Slate900,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold
                        )
                    },
                    text = {
                        Text(
                            text = popup.message,
                            color = Color(0xFF475569),
                            style = MaterialTheme.typography.bodyMedium,
                            lineHeight = 20.sp
                        )
                    },
                    icon = {
                        Icon(
                            Icons.Filled.ErrorOutline,
                            contentDescription = popup.title,
                            tint = Color(0xFFE11D48),
                            modifier = Modifier.size(32.dp)
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = { onOpenSettings(popup.openNotificationSettings) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Emerald600,
                                contentColor = Color.White
                            ),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .testTag("popup_confirm_button")
                        ) {
                            // The confirm button passes popup.openNotificationSettings through to
                            // onOpenSettings unchanged. The caller, not this shell, decides which
                            // settings screen that flag opens.
                            Text("Buka Pengaturan", fontWeight = FontWeight.Bold)
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = onDismissPopup,
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .testTag("popup_dismiss_button")
                        ) {
                            // The dismiss button and the dialog's onDismissRequest share one
                            // callback, so both routes close the popup the same way.
                            Text("Abaikan", color = Color(0xFF475569), fontWeight = FontWeight.Bold)
                        }
                    },
                    containerColor = Color.White,
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.testTag("native_popup_dialog")
                )
            }

            is NativePopupState.NoInternet -> {
                // Unlike the other popups, onDismissRequest here is onRetryInternet. Tapping
                // outside or pressing back triggers a retry rather than simply closing. Whether
                // the popup then disappears depends on the caller updating activePopup. This popup
                // carries no fields, so its title and message are fixed text.
                AlertDialog(
                    onDismissRequest = onRetryInternet,
                    title = {
                        Text(
                            text = "Internet Mati",
                            color = Slate900,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold
                        )
                    },
                    text = {
                        Text(
                            text = "Internetmu mati atau tidak stabil. Periksa koneksi Wi-Fi atau data seluler, lalu muat ulang aplikasi.",
                            color = Color(0xFF475569),
                            style = MaterialTheme.typography.bodyMedium,
                            lineHeight = 20.sp
                        )
                    },
                    icon = {
                        Icon(
                            Icons.Filled.WifiOff,
                            contentDescription = "Offline",
                            tint = Color(0xFF475569),
                            modifier = Modifier.size(32.dp)
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = onOpenNetworkSettings,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Emerald600,
                                contentColor = Color.White
                            ),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .testTag("popup_confirm_button")
                        ) {
                            // The confirm button calls onOpenNetworkSettings with no argument. Its
                            // label matches the permission dialog's, but it leads to a different
                            // callback.
                            Text("Buka Pengaturan", fontWeight = FontWeight.Bold)
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = onRetryInternet,
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .testTag("popup_dismiss_button")
                        ) {
                            // The dismiss button uses the same retry callback as onDismissRequest.
                            // Every way out of this dialog, except the settings button, therefore
                            // starts a new connectivity check.
                            Text("Muat Ulang", color = Emerald600, fontWeight = FontWeight.Bold)
                        }
                    },
                    containerColor = Color.White,
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.testTag("native_popup_dialog")
                )
            }

            is NativePopupState.LoadError -> {
                // A load error shows a fixed title with popup.message as the body. Closing it by
                // back, an outside tap or the dismiss button calls onDismissPopup, which leaves
                // the page in its failed state until something else reloads it.
                AlertDialog(
                    onDismissRequest = onDismissPopup,
                    title = {
                        Text(
                            text = "Gagal Memuat Halaman",
                            color = Slate900,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold
                        )
                    },
                    text = {
                        Text(
                            text = popup.message,
                            color = Color(0xFF475569),
                            style = MaterialTheme.typography.bodyMedium,
                            lineHeight = 20.sp
                        )
                    },
                    icon = {
                        Icon(
                            Icons.Filled.ErrorOutline,
                            contentDescription = "Muat Gagal",
                            tint = Color(0xFFE11D48),
                            modifier = Modifier.size(32.dp)
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = onRetryLoad,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Emerald600,
                                contentColor = Color.White
                            ),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .testTag("popup_confirm_button")
                        ) {
                            // The confirm button calls onRetryLoad, the only path from this dialog
                            // that asks the caller to load the page again.
                            Text("Coba Lagi", fontWeight = FontWeight.Bold)
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = onDismissPopup,
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .testTag("popup_dismiss_button")
                        ) {
                            // The dismiss button shares onDismissPopup with the dialog's
                            // onDismissRequest, matching the permission dialog.
                            Text("Tutup", color = Color(0xFF475569), fontWeight = FontWeight.Bold)
                        }
                    },
                    containerColor = Color.White,
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.testTag("native_popup_dialog")
                )
            }

            is NativePopupState.WebAlert -> {
                // This dialog stands in for a page alert or confirm dialog. onDismissRequest is
                // onWebAlertCancel for both kinds, so back or an outside tap always reports
                // cancel. For example, with isConfirm false only one button is shown, and it
                // reports confirm. Dismissing that dialog another way still reports cancel, so the
                // caller must handle cancel for plain alerts too. The icon is 30dp here, while the
                // other dialogs use 32dp.
                AlertDialog(
                    onDismissRequest = onWebAlertCancel,
                    title = {
                        Text(
                            text = popup.title,
                            color = Slate900,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold
                        )
                    },
                    text = {
                        Text(
                            text = popup.message,
                            color = Color(0xFF475569),
                            style = MaterialTheme.typography.bodyMedium,
                            lineHeight = 20.sp
                        )
                    },
                    icon = {
                        Icon(
                            Icons.Filled.Info,
                            contentDescription = popup.title,
                            tint = Emerald600,
                            modifier = Modifier.size(30.dp)
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = onWebAlertConfirm,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Emerald600,
                                contentColor = Color.White
                            ),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier
                                .minimumInteractiveComponentSize()
                                .testTag("popup_confirm_button")
                        ) {
                            // The confirm button always calls onWebAlertConfirm. Only its label
                            // changes with isConfirm: "Ya, Lanjutkan" when true, "Mengerti" when
                            // false.
                            Text(
                                text = if (popup.isConfirm) "Ya, Lanjutkan" else "Mengerti",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    dismissButton = {
                        if (popup.isConfirm) {
                            // The dismiss slot is filled only when isConfirm is true. A plain
                            // alert therefore shows just the confirm button, and cancel is
                            // reachable only through onDismissRequest.
                            TextButton(
                                onClick = onWebAlertCancel,
                                modifier = Modifier
                                    .minimumInteractiveComponentSize()
                                    .testTag("popup_dismiss_button")
                            ) {
                                // This button reports the same cancel as onDismissRequest, so the
                                // caller sees one cancel event however the user declines.
                                Text("Batal", color = Color(0xFF475569), fontWeight = FontWeight.Bold)
                            }
                        }
                    },
                    containerColor = Color.White,
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.testTag("native_popup_dialog")
                )
            }

            // With no active popup, no dialog is composed. Because when selects a single branch,
            // at most one dialog exists at a time. This is what lets every variant reuse the same
            // test tags "native_popup_dialog", "popup_confirm_button" and "popup_dismiss_button"
            // without clashing.
            null -> {
                // Nothing active
            }
        }
    }
}
