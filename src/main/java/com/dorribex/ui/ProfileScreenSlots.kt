/*
 * Keeps the profile screen's slot content as composable lambdas built once when the object
 * initialises: a back arrow, two row-scoped labels and a block of build facts. Because each is a
 * property value, every caller gets the same instance. None of the lambdas adds its own container,
 * so the caller's layout decides how their children are arranged.
 */
package com.dorribex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorribex.BuildConfig
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * Composable lambdas shared by the profile screen.
 */
@Suppress("unused")
object ProfileScreenSlots {
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back",
            tint = Pb.cyan,
        )
    }

    internal val pairPiLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "PAIR A PI",
            color = Pb.cyan,
            style = PbType.mono(11, FontWeight.Bold),
        )
    }

    /**
     * Emits three Field calls in a fixed order (version, app id, backend) and relies on the
     * enclosing layout to arrange them.
     */
    internal val aboutFields: @Composable () -> Unit = @Composable {
        // Combines the version name and code, so a name of 1.2 with code 7 reads "1.2 (7)".
        Field("VERSION", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")")
        Field("APP ID", BuildConfig.APPLICATION_ID)
        // Unlike the two lines above, this value is a literal rather than a BuildConfig field, so
        // it does not change between build variants.
        Field("BACKEND", "backend.example")
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
        // The icon has a null content description, so accessibility services skip it and rely on
        // the "SIGN OUT" text beside it.
        Icon(
            Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
            modifier = Modifier.height(18.dp),
        )
        // Inside the caller's row this puts a horizontal gap between the icon and the text.
        Spacer(Modifier.width(8.dp))
        Text("SIGN OUT", style = PbType.mono(13, FontWeight.Bold))
    }
}
