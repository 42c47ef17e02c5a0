/*
 * Composable slot lambdas for the directory screen's back button, search placeholder and search
 * icon, tinted with Pb colors and PbType's mono style so callers can pass them to icon and
 * placeholder parameters.
 */
package com.dorribex.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

internal val directoryBackIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = Pb.cyan) }

internal val searchPlaceholder: @Composable (() -> Unit) = { Text("search bots, archetypes, tags…", color = Pb.dim, style = PbType.mono(12)) }

/**
 * A null content description leaves this icon unlabelled for accessibility services, unlike the
 * back icon's "back".
 */
internal val searchIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.Search, null, tint = Pb.dim) }
