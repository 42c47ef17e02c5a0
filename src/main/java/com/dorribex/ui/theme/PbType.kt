package com.dorribex.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.dorribex.R

/**
 * Now-Playing typography. Three families:
 *  - Share Tech Mono       : HUD / labels / status (the cyber-console voice)
 *  - Orbitron              : body text
 *  - TR-2N Magnetic Dreams : the display face for titles
 */
object PbType {
    val mono = FontFamily(Font(R.font.share_tech_mono))
    /**
     * Both entries use the same font file; the Bold entry makes that file the match when bold is
     * requested.
     */
    val sans = FontFamily(Font(R.font.orbitron), Font(R.font.orbitron, FontWeight.Bold))
    val display = FontFamily(Font(R.font.tr2n))

    /**
     * Mono tracking is a fixed 0.6sp at every size, unlike display.
     */
    fun mono(size: Int, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = mono, letterSpacing = 0.6.sp)

    fun sans(size: Int, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = sans)

    /**
     * Display tracking grows with size: 6% of the font size, so the 26sp title gets 1.56sp.
     */
    fun display(size: Int, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = display, letterSpacing = (size * 0.06).sp)
}
