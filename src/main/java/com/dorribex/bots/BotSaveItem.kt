/*
 * Renders a full-width save button in a lazy list item and passes every form field, held as shared
 * MutableState, to saveBot. A click sets busy to true and clears saveMsg before launching saveBot,
 * so the button stays disabled while busy is true. Whatever message saveMsg holds is shown as dim
 * text beneath the button.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Save button; launches saveBot with the current field values and shows the
 * last save message below it.
 */
@Composable
internal fun LazyItemScope.BotSaveItem(
    accent: Color,
    scope: CoroutineScope,
    isCreate: Boolean,
    onCreated: (String) -> Unit,
    busy: MutableState<Boolean>,
    saveMsg: MutableState<String?>,
    archetype: MutableState<String>,
    botName: MutableState<String>,
    tag: MutableState<String>,
    color: MutableState<String>,
    sass: MutableState<Boolean>,
    bio: MutableState<String>,
    isPublic: MutableState<Boolean>,
    bodyType: MutableState<String>,
    customPrompt: MutableState<String>,
    rules: MutableState<String>,
    friendRules: MutableState<String>,
    currentId: MutableState<String>,
    userId: MutableState<String>,
    isPrimary: MutableState<Boolean>,
) {
    // Reading busy.value during composition makes this composable recompose when busy changes,
    // which re-evaluates the enabled flag.
    val isBusy = busy.value
    Button(
        onClick = remember(scope, isCreate, onCreated) {
            {
                // The lambda is keyed only on scope, isCreate and onCreated, because the
                // MutableState holders are read inside it at click time and need no key.
                busy.value = true
                saveMsg.value = null
                // saveBot runs on Dispatchers.Main, the same thread on which composition reads
                // these state holders.
                scope.launch(Dispatchers.Main) {
                    saveBot(isCreate, onCreated, archetype, botName, tag, color, sass, bio, isPublic, bodyType, customPrompt, rules, friendRules, currentId, userId, isPrimary, saveMsg, busy)
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = !isBusy,
        colors = ButtonDefaults.buttonColors(
            containerColor = accent,
            contentColor = Pb.bg,
        ),
    ) {
        BotSubmitLabel(isCreate = isCreate)
    }
    // A null saveMsg, which every click sets, hides this text entirely.
    saveMsg.value?.let { msg ->
        Text(
            msg,
            modifier = Modifier.padding(top = 6.dp),
            style = PbType.mono(12),
            color = Pb.dim,
        )
    }
}
