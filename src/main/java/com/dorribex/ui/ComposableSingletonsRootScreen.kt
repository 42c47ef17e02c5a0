package com.dorribex.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Composable lambdas shared by the root screen.
 */
@Suppress("ClassName", "unused")
object ComposableSingletonsRootScreen {
    /**
     * The back-stack entry argument is ignored. This destination always shows PairScreen with no
     * arguments.
     */
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> kotlin.Unit = @Composable {
        com.dorribex.pair.PairScreen()
    }
}
