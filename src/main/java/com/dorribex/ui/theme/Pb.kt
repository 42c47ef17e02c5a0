package com.dorribex.ui.theme

import androidx.compose.ui.graphics.Color

/** Now-Playing neon palette (cyan/magenta HUD). */
object Pb {
    /**
     * Every value is ARGB hex with alpha FF, so each swatch is fully opaque; any translucency must
     * be applied where the color is used.
     */
    val bg = Color(0xFF080A18)
    val surface = Color(0xFF101733)
    val surfaceHi = Color(0xFF18203F)
    val cyan = Color(0xFF00F0FF)     // primary
    val magenta = Color(0xFFFF2EC4)  // secondary accent
    val ice = Color(0xFFF2F8FF)      // primary text on dark
    val dim = Color(0xFF8194B5)      // secondary text
    val faint = Color(0xFF4E5D7E)    // system lines, captions
    val edge = Color(0xFF243463)
    val ok = Color(0xFF00FF88)
    val danger = Color(0xFFFF4D6D)
    val amber = Color(0xFFFFBD2E)
}
