/*
 * Draws a back-arrow icon button tinted with the room colour; tapping it invokes the caller's
 * onBack callback.
 */
package com.dorribex.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun GroupRoomBackButton(onBack: () -> Unit, roomColor: Color) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "back",
            tint = roomColor,
        )
    }
}
