package com.dorribex.ui

import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable

/**
 * Composable lambdas shared by the main scaffold.
 */
@Suppress("unused")
object MainScaffoldSlots {
    /**
     * Held in a singleton so every recomposition reuses one lambda instance. The tint comes from
     * the theme's dim colour, so the profile icon reads as secondary.
     */
    internal val profileIcon: @Composable () -> kotlin.Unit = @Composable {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.AccountCircle,
            contentDescription = "profile",
            tint = com.dorribex.ui.theme.Pb.dim,
        )
    }

    /**
     * Runs in RowScope, so it fills a row-content slot such as a button's content. The mono style
     * is at size 12, bold.
     */
    internal val designBotLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> kotlin.Unit = @Composable {
        androidx.compose.material3.Text(
            "+ DESIGN A BOT",
            style = com.dorribex.ui.theme.PbType.mono(
                12,
                androidx.compose.ui.text.font.FontWeight.Bold,
            ),
        )
    }
}
