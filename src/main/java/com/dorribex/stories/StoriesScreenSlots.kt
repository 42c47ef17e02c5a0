/*
 * Supplies a ready-made composable lambda that draws a back arrow with the content description
 * "back", so screens can pass it wherever an icon slot is expected.
 */
package com.dorribex.stories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.dorribex.ui.theme.Pb

/**
 * Because the lambda is a val on an object, it is created once and every caller receives the same
 * instance.
 */
object StoriesScreenSlots {
    // Back-arrow icon tinted in the theme's magenta.
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = Pb.magenta)
    }
}
