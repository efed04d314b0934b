/*
 * MyApplicationTheme wraps composable content in MaterialTheme with a dark color scheme. Its
 * primary, secondary and background come from the named colors, and every other role keeps the
 * defaults of darkColorScheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Emerald600, secondary = Amber400, background = Emerald950),
        content = content
    )
}
