package com.dorribex.bots

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Manage section of the bot detail list: create/add, and delete behind a confirmation row.
internal fun LazyListScope.botDetailActions(
    scope: CoroutineScope,
    onCreated: (String) -> Unit,
    busyState: MutableState<Boolean>,
    saveMsgState: MutableState<String?>,
    currentIdState: MutableState<String?>,
    accent: Color,
    confirmDeleteState: MutableState<Boolean>,
    botNameState: MutableState<String>,
    onDeleted: () -> Unit,
    onBack: () -> Unit,
) {
    item {
        // These delegates write straight into the caller's state holders, so the caller sees every
        // busy, message and id change made here.
        var busy by busyState
        var saveMsg by saveMsgState
        var currentId by currentIdState
        var confirmDelete by confirmDeleteState
        val botName by botNameState

        Spacer(Modifier.height(4.dp))
        HorizontalDivider(color = Pb.edge)
        Spacer(Modifier.height(8.dp))
        Text("manage", color = Pb.dim, style = PbType.mono(size = 12, weight = FontWeight.SemiBold))
        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Create & add the bot.
            OutlinedButton(
                onClick = {
                    busy = true; saveMsg = null
                    scope.launch {
                        val msg = saveBot(currentId)
                        busy = false
                        saveMsg = msg
                        // currentId is read after saveBot returns, so onCreated gets whatever id
                        // the state holds then, not the id captured at click time; nothing is
                        // called when it is still null.
                        if (msg.startsWith(AppStrings.SAVED_PREFIX)) currentId?.let(onCreated)
                    }
                },
                enabled = !busy,
                modifier = Modifier.weight(1f),
            ) { Text(AppStrings.bracketed(AppStrings.CTA_CREATE_ADD), color = accent) }

            // Delete asks for confirmation first.
            OutlinedButton(
                onClick = { confirmDelete = true },
                enabled = !busy,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Pb.danger),
            ) { Text(AppStrings.bracketed(AppStrings.CTA_DELETE)) }
        }

        if (confirmDelete) {
            Spacer(Modifier.height(8.dp))
            // botName is read when the row is drawn, so the prompt follows renames made while it
            // is open.
            Text("Delete $botName? This can't be undone.",
                color = Pb.danger, style = PbType.mono(size = 12))
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The confirmation row stays open while the delete runs; only the busy
                            // flag keeps the danger button from firing a second delete.
                            val msg = deleteBot(currentId)
                            busy = false
                            saveMsg = msg
                            // Success is recognised by the message prefix, so changing the wording
                            // of saved messages changes this branch too.
                            if (msg.startsWith(AppStrings.SAVED_PREFIX)) {
                                // The id is cleared before the callbacks run, so a later create
                                // from this screen starts without the deleted bot's id.
                                currentId = null
                                onDeleted()
                                onBack()
                            }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Pb.danger, contentColor = Pb.bg),
                ) { Text(AppStrings.bracketed(AppStrings.CTA_DELETE)) }
                // Cancel has no busy check, so the row can be closed while a delete is in flight;
                // the result still lands in saveMsg.
                OutlinedButton(
                    onClick = { confirmDelete = false },
                    modifier = Modifier.weight(1f),
                ) { Text(AppStrings.bracketed(AppStrings.CTA_CANCEL)) }
            }
        }
    }
}
