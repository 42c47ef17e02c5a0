/*
 * Lists the user's chat sessions and lets each be reopened or deleted. Sessions load once per
 * entry into composition; tapping a row passes its session id and its possibly null bot id to
 * onOpenSession, and the bin starts a delete on a coroutine scope tied to this screen. A delete
 * changes only the local list, after the server call returns; the list is not fetched again. Rows
 * appear in the order ChatApi.sessions() returns them, and nothing here sorts them.
 */
package com.dorribex.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorribex.net.ChatApi
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType
import com.dorribex.ui.tronGrid
import kotlinx.coroutines.launch

/**
 * History tab: the user's chat sessions, newest first. Tapping one resumes it; the bin deletes it.
 */
@Composable
fun HistoryScreen(modifier: Modifier = Modifier, onOpenSession: (sessionId: String, botId: String?) -> Unit) {
    var sessions by remember { mutableStateOf<List<ChatApi.ChatSession>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // This scope is cancelled when the screen leaves composition, so a delete still running then
    // is cancelled together with its list update.
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // A failed fetch shows the empty state, as the other tabs do.
        runCatching { ChatApi.sessions() }.onSuccess { sessions = it }
        loaded = true
    }

    Column(modifier.fillMaxSize().tronGrid()) {
        Column(Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp)) {
            Text("HISTORY", color = Pb.cyan, style = PbType.display(20))
            Text("every conversation, newest first", color = Pb.dim, style = PbType.mono(10))
        }
        when {
            // Unlike the empty state, the loading text is not centred in a Box; it sits directly
            // under the header.
            !loaded -> Text("loading…", Modifier.padding(horizontal = 20.dp), color = Pb.dim, style = PbType.mono(12))
            sessions.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("no chats yet — pick a bot in the chat tab", color = Pb.dim, style = PbType.mono(12))
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by session id, so removing one row leaves the other rows' state in place.
                items(sessions, key = { it.id }) { s ->
                    Row(
                        Modifier.fillMaxWidth()
                            .background(Pb.surface, RoundedCornerShape(14.dp))
                            .border(1.dp, Pb.edge, RoundedCornerShape(14.dp))
                            .clickable { onOpenSession(s.id, s.botId) }
                            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text all the width the bin button leaves, keeping
                        // the icon at the end of the row.
                        Column(Modifier.weight(1f)) {
                            // Only a null title falls back to "untitled chat"; an empty title is
                            // shown as an empty line.
                            Text(s.title ?: "untitled chat", color = Pb.ice, style = PbType.mono(13, FontWeight.SemiBold))
                            // The count has no singular form, so one message reads "1 messages".
                            Text("${s.messageCount} messages", color = Pb.dim, style = PbType.mono(10))
                        }
                        // sessions - s drops the first element equal to s and reads sessions as it
                        // is when the delete returns, so two quick deletes each build on the
                        // latest list.
                        IconButton(onClick = {
                            scope.launch {
                                // The row goes only once the delete went through.
                                runCatching { ChatApi.deleteSession(s.id) }.onSuccess { sessions = sessions - s }
                            }
                        }) { Icon(Icons.Filled.Delete, "delete chat", tint = Pb.dim) }
                    }
                }
            }
        }
    }
}
