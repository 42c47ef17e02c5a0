package com.dorribex.bots

import androidx.compose.runtime.MutableState

// Reads and writes of the bot detail screen's state holders, as the item parts call them.
internal fun getCurrentId(state: MutableState<String>) = state.value
internal fun getBotName(state: MutableState<String>) = state.value
internal fun getArchetype(state: MutableState<String>) = state.value
internal fun getBio(state: MutableState<String>) = state.value
internal fun getTag(state: MutableState<String>) = state.value
internal fun setTag(state: MutableState<String>, v: String) { state.value = v }
internal fun setCustomPrompt(state: MutableState<String>, v: String) { state.value = v }
internal fun setGenPersona(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun readBusy(state: MutableState<Boolean>) = state.value
internal fun writeBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun readSaveMsg(state: MutableState<String?>) = state.value
internal fun writeSaveMsg(state: MutableState<String?>, v: String?) { state.value = v }
internal fun isPrimary(state: MutableState<Boolean>) = state.value
internal fun setPrimary(state: MutableState<Boolean>, v: Boolean) { state.value = v }
