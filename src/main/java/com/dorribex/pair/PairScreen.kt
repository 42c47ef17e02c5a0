/*
 * Pairs this phone with an owner key delivered as a QR code and shows whether a key is currently
 * stored. A scan result is parsed by OwnerKey.parse, saved through OwnerKeyStore, and its
 * fingerprint is shown; only then is the public key sent to BotsApi on a coroutine. The
 * fingerprint, error and note values are shared by the scan callback, the unpair button and the
 * rendering below. Saving happens before the network call, so a failed registration still leaves
 * the phone paired.
 */
package com.dorribex.pair

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.dorribex.crypto.OwnerKey
import com.dorribex.crypto.OwnerKeyStore
import com.dorribex.net.BotsApi
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

import kotlinx.coroutines.launch

@Composable
fun PairScreen(modifier: Modifier = Modifier) {
    // Read from the store only on first composition; a null value means unpaired and hides the
    // card and changes the button label.
    var fingerprint by remember { mutableStateOf(OwnerKeyStore.load()?.fingerprint) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val launcher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        error = null; note = null
        // Any exception from parsing becomes null, so a malformed QR code shows an error message
        // instead of failing inside the result callback.
        val key = runCatching { OwnerKey.parse(raw) }.getOrNull()
        if (key == null) { error = "That QR isn't a valid Ed25519 owner key."; return@rememberLauncherForActivityResult }
        OwnerKeyStore.save(key.pem)
        // Updating this state right after saving makes the card appear at once, before the server
        // call below finishes.
        fingerprint = key.fingerprint
        // Register the public key with the backend; pairing stays local if that fails.
        scope.launch {
            // runCatching catches network or server errors, so the note is the only place a
            // failure appears and the stored key is kept either way.
            val ok = runCatching { BotsApi.upsertOwnerKey(key.publicKeyB64Url, key.fingerprint) }
            note = if (ok.isSuccess) "public key registered with your account ✓"
                   else "paired locally (couldn't reach server to register pubkey)"
        }
    }

    Column(
        modifier = modifier.fillMaxSize().background(Pb.bg).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("pair this phone", color = Pb.cyan, style = PbType.mono(24, FontWeight.Bold))
        Spacer(Modifier.height(8.dp))
        Text(
            "Scan the QR printed by `node scripts/pair-phone.mjs` on your laptop. Your owner key is stored encrypted on this device and used to sign pushes.",
            color = Pb.dim, textAlign = TextAlign.Center, style = PbType.mono(12),
        )
        Spacer(Modifier.height(24.dp))

        // The paired card is shown only while a fingerprint is held in state.
        if (fingerprint != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Pb.surface)
                    .border(1.dp, Pb.ok, RoundedCornerShape(14.dp))
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("paired ✓", color = Pb.ok, style = PbType.mono(14, FontWeight.Bold))
                Spacer(Modifier.height(6.dp))
                Text("fingerprint", color = Pb.dim, style = PbType.mono(11))
                // The !! is needed because a delegated local variable cannot be smart cast; it is
                // non-null here because of the check above.
                Text(fingerprint!!, color = Pb.ice, style = PbType.mono(18, FontWeight.Bold))
                Spacer(Modifier.height(4.dp))
                Text("confirm this matches what pair-phone.mjs printed",
                    color = Pb.dim, textAlign = TextAlign.Center, style = PbType.mono(10))
            }
            Spacer(Modifier.height(16.dp))
            // Unpairing clears the local store and state only; this handler makes no server call,
            // and any error message is left as it is.
            TextButton(onClick = { OwnerKeyStore.clear(); fingerprint = null; note = null },
                content = { Text("unpair (delete on this phone)", color = Pb.dim, style = PbType.mono(12)) })
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                launcher.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats("QR_CODE")
                        .setPrompt("scan the QR from `node scripts/pair-phone.mjs`")
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                )
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Pb.cyan, contentColor = Pb.bg),
        ) { Text(if (fingerprint != null) "re-scan / replace key" else "scan pairing QR", style = PbType.mono(15, FontWeight.SemiBold)) }

        // An error and a note can both be set at once; the error is drawn above the note.
        error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Pb.danger, textAlign = TextAlign.Center, style = PbType.mono(12)) }
        note?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Pb.dim, textAlign = TextAlign.Center, style = PbType.mono(11)) }
    }
}
