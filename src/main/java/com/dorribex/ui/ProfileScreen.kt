/*
 * Builds the profile screen in Jetpack Compose. It has a header with a back action, an identity
 * card, a robot pairing section, a static about section and a sign-out button. The callsign starts
 * as a placeholder and is replaced once ChatApi.callsign() returns inside a one-time effect. The
 * email is read once from the current Supabase session. Section and Field are small layout helpers
 * that give grouped blocks and key/value rows a shared look, while navigation and sign-out go to
 * the caller's callbacks and the AuthViewModel.
 */
package com.dorribex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorribex.auth.AuthViewModel
import com.dorribex.crypto.OwnerKeyStore
import com.dorribex.net.ChatApi
import com.dorribex.net.Supabase
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

import io.github.jan.supabase.auth.auth

@Composable
fun ProfileScreen(auth: AuthViewModel, onBack: () -> Unit, onPair: () -> Unit) {
    // Holds "OPERATOR" until the fetch below succeeds; since this is remembered state, assigning
    // the fetched name recomposes the card with it.
    var callsign by remember { mutableStateOf("OPERATOR") }
    // Computed once while the screen stays in composition; runCatching turns any failure while
    // reading the session into null, and a missing user also gives null, and either way the email
    // line is hidden.
    val email = remember { runCatching { Supabase.client.auth.currentUserOrNull()?.email }.getOrNull() }

    // Keyed on Unit, so the fetch runs once when the screen enters composition; a thrown error is
    // swallowed and the placeholder stays on screen.
    LaunchedEffect(Unit) { runCatching { callsign = ChatApi.callsign() } }

    Column(Modifier.fillMaxSize().background(Pb.bg).tronGrid()) {
        // header
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Pb.ice) }
            Text("PROFILE", style = PbType.display(20), color = Pb.cyan)
        }

        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // identity
            Row(Modifier.fillMaxWidth()
                .background(Pb.surface, RoundedCornerShape(16.dp))
                .border(1.dp, Pb.cyan.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                .padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                BotAvatar(Pb.cyan, 52.dp)
                Spacer(Modifier.width(14.dp))
                Column {
                    // Uppercasing applies to the fetched value too, so a callsign of "nova" is
                    // shown as "NOVA".
                    Text(callsign.uppercase(), style = PbType.mono(18, FontWeight.Bold), color = Pb.ice)
                    if (email != null) Text(email, style = PbType.mono(11), color = Pb.dim)
                }
            }

            // robot pairing
            Section("ROBOT PAIRING") {
                // Label and colour each call isPaired() separately: paired shows the check text in
                // Pb.ok, otherwise "not paired" in Pb.amber.
                Text(
                    if (OwnerKeyStore.isPaired()) "owner key paired ✓" else "not paired",
                    style = PbType.mono(12),
                    color = if (OwnerKeyStore.isPaired()) Pb.ok else Pb.amber,
                )
                Spacer(Modifier.height(10.dp))
                // Only calls onPair; the pairing status above is not refreshed by this button
                // itself.
                OutlinedButton(onClick = onPair) { Text("RE-PAIR / IMPORT KEY", style = PbType.mono(11, FontWeight.Bold)) }
            }

            // about
            Section("ABOUT") {
                // These rows are fixed strings, not read from any build setting.
                Field("APP", "dorribex")
                Field("VERSION", "0.1.0")
                Field("BACKEND", "dorribex-relay")
            }

            // Only calls auth.signOut(); this screen does not call onBack or navigate on its own.
            Button(
                onClick = { auth.signOut() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Pb.surface, contentColor = Pb.danger),
            ) { Text("SIGN OUT", style = PbType.mono(13, FontWeight.Bold)) }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()
        .background(Pb.surface, RoundedCornerShape(14.dp))
        .border(1.dp, Pb.edge, RoundedCornerShape(14.dp))
        .padding(16.dp)) {
        Text(title, style = PbType.mono(10, FontWeight.Bold), color = Pb.cyan.copy(alpha = 0.7f))
        Spacer(Modifier.height(10.dp))
        content()
    }
}

@Composable
internal fun Field(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(k, style = PbType.mono(11), color = Pb.dim)
        Text(v, style = PbType.mono(11), color = Pb.ice)
    }
}
