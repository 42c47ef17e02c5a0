/*
 * Supplies the navigation content for the pair destination, which ignores the back-stack entry it
 * receives and always shows PairScreen.
 */
package com.dorribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.dorribex.pair.PairScreen

/**
 * Composable lambdas shared by the root screen.
 */
@Suppress("unused")
object RootScreenSlots {
    internal val pairDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = @Composable {
        PairScreen()
    }
}
