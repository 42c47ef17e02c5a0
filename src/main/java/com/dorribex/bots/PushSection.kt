/*
 * Draws the push controls inside a lazy list item, with every value held as parent-owned
 * MutableState. The host field writes straight into that state. The button sets inFlight, clears
 * the old log and starts a coroutine on the parent's scope. That coroutine loads the owner key,
 * fetches the bot row and the user's learnings, and passes them to Pusher.push. Its outcome goes
 * into pushOk and pushLog, which the text at the bottom renders. Every path through the coroutine
 * resets inFlight, and the button's enabled state depends on that.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorribex.consciousness.Pusher
import com.dorribex.crypto.OwnerKeyStore
import com.dorribex.net.BotsApi
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Push-to-Pi section of Bot Detail — derives motion + voice, signs with the
 * owner key, POSTs over LAN. State and coroutine scope come from the parent.
 */
@Composable
fun LazyItemScope.PushSection(
    fieldColors: TextFieldColors,
    scope: CoroutineScope,
    host: MutableState<String>,
    inFlight: MutableState<Boolean>,
    pushLog: MutableState<String?>,
    pushOk: MutableState<Boolean>,
    botRecordId: MutableState<String>,
    userId: MutableState<String>,
) {
    Spacer(Modifier.height(8.dp))
    HorizontalDivider(color = Pb.edge)
    Spacer(Modifier.height(8.dp))
    Text("push to pi", color = Pb.magenta, style = PbType.mono(16, FontWeight.Bold))
    Text(
        "derives motion + voice, signs with your owner key, POSTs over LAN",
        color = Pb.dim, style = PbType.mono(11),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = host.value,
        onValueChange = { host.value = it },
        label = { Text("Pi host (e.g. 192.168.1.200)") },
        singleLine = true,
        colors = fieldColors,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    // The button is disabled while inFlight is true, so a second tap cannot start another push
    // until the running coroutine resets it.
    Button(
        enabled = !inFlight.value,
        onClick = {
            inFlight.value = true; pushLog.value = null
            scope.launch {
                val ownerKey = OwnerKeyStore.load()
                if (ownerKey == null) {
                    // This early return sits outside the try/finally, so it must reset inFlight
                    // itself or the button would stay disabled.
                    pushLog.value = "pair your owner key first (pair tab)"; pushOk.value = false; inFlight.value = false; return@launch
                }
                try {
                    // A missing row is turned into an exception, so the catch below shows "bot not
                    // found".
                    val bot = BotsApi.rawBotRow(botRecordId.value) ?: error("bot not found")
                    val learnings = BotsApi.learnings(userId.value)
                    // The host is trimmed so spaces typed around the address are not passed to
                    // Pusher.
                    val r = Pusher.push(ownerKey, bot, learnings, host.value.trim())
                    pushOk.value = r.ok
                    // On success the text shows the first 12 characters of the hash, then the
                    // message on a new line. On failure a null httpStatus shows as a dash, as in
                    // "failed (—): message".
                    pushLog.value = if (r.ok) "pushed ✓  ${r.hash.take(12)}…\n${r.message}" else "failed (${r.httpStatus ?: "—"}): ${r.message}"
                } catch (e: Exception) { pushOk.value = false; pushLog.value = e.message ?: "push failed" }
                finally { inFlight.value = false }
            }
        },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Pb.magenta, contentColor = Pb.bg),
    ) { Text(if (inFlight.value) "working…" else "PUSH CONSCIOUSNESS", style = PbType.mono(14, FontWeight.Bold)) }
    // The result block only appears after a push has written a message, and each new click hides
    // the previous result by nulling it.
    pushLog.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = if (pushOk.value) Pb.ok else Pb.danger, style = PbType.mono(12))
    }
    Spacer(Modifier.height(24.dp))
}
