/*
 * Holds two composable lambdas as object properties, so the main scaffold can hand the same
 * instances to its slots on every recomposition instead of building new lambdas at each call site.
 */
package com.dorribex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * Composable lambdas shared by the main scaffold.
 */
@Suppress("unused")
object MainScaffoldSlots {
    /**
     * The "profile" content description is what screen readers announce for this icon.
     */
    internal val profileIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.AccountCircle,
            contentDescription = "profile",
            tint = Pb.dim,
        )
    }

    /**
     * The RowScope receiver means this lambda can only be invoked where a RowScope is in scope,
     * such as a row-based slot.
     */
    internal val designBotLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "+ DESIGN A BOT",
            style = PbType.mono(
                12,
                FontWeight.Bold,
            ),
        )
    }
}
