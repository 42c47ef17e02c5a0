/*
 * Deletes the bot whose id is in currentId through BotsApi, then calls onDeleted and onBack. On
 * failure it shows the error in saveMsg and clears busy.
 */
package com.dorribex.bots

import androidx.compose.runtime.MutableState
import com.dorribex.net.BotsApi

internal suspend fun deleteCurrentBot(
    currentId: MutableState<String>,
    onDeleted: () -> Unit,
    onBack: () -> Unit,
    saveMsg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val deletion = runCatching { BotsApi.deleteBot(currentId.value) }
    if (deletion.isSuccess) {
        onDeleted()
        onBack()
    }
    // On success, busy stays true and saveMsg is left untouched.
    deletion.onFailure {
        saveMsg.value = it.message ?: "delete failed"
        busy.value = false
    }
}
