/*
 * Named Compose color constants; MyApplicationTheme passes three of them to its dark color scheme.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val Amber400 = Color(0xFFFBBF24)
val Emerald600 = Color(0xFF059669)
val Emerald950 = Color(0xFF022C22)
val Slate900 = Color(0xFF0F172A)
