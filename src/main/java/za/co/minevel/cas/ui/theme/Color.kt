/*
 * Fixed ARGB colour constants that the theme's light and dark colour schemes draw on.
 */
package za.co.minevel.cas.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

val eskomBlue = Color(0xFF0033A0)
val red = Color(0xFFD32F2F)
