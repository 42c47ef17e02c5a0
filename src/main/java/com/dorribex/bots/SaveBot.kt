/*
 * Sends a bot's form fields to BotsApi, creating a new bot or updating the one in currentId, and
 * reports the outcome through saveMsg. Each field is read from its MutableState at call time, and
 * blank optional text fields are sent as null. On create, the returned ids are written back into
 * currentId and userId before onCreated runs. A thrown error becomes the status message instead of
 * propagating, and busy is cleared afterward.
 */
package com.dorribex.bots

import androidx.compose.runtime.MutableState
import com.dorribex.model.archetypeMeta
import com.dorribex.net.BotsApi

internal suspend fun saveBot(
    isCreate: Boolean,
    onCreated: (String) -> Unit,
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
    saveMsg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // runCatching also covers archetypeMeta, setPrimary and onCreated, so a failure after
    // createBot returns still shows an error even though currentId already holds the new id.
    saveMsg.value = runCatching {
        val meta = archetypeMeta(archetype.value)
        if (isCreate) {
            val created = BotsApi.createBot(
                botName = botName.value,
                archetype = archetype.value,
                archetypeLabel = meta.label,
                tag = tag.value,
                color = color.value,
                sassMode = sass.value,
                bio = bio.value.ifBlank { null },
                isPublic = isPublic.value,
                bodyType = bodyType.value,
                customPrompt = customPrompt.value.ifBlank { null },
                rules = rules.value.ifBlank { null },
                friendRules = friendRules.value.ifBlank { null },
            )
            currentId.value = created.id
            userId.value = created.userId
            if (isPrimary.value) BotsApi.setPrimary(created.id)
            onCreated(created.id)
            "created ✓"
        } else {
            BotsApi.updateBot(
                id = currentId.value,
                botName = botName.value,
                archetype = archetype.value,
                archetypeLabel = meta.label,
                tag = tag.value,
                color = color.value,
                sassMode = sass.value,
                bio = bio.value.ifBlank { null },
                isPublic = isPublic.value,
                bodyType = bodyType.value,
                customPrompt = customPrompt.value.ifBlank { null },
                rules = rules.value.ifBlank { null },
                friendRules = friendRules.value.ifBlank { null },
            )
            // The update path sends visibility a second time through setPublic, while the create
            // path relies only on the isPublic field.
            BotsApi.setPublic(currentId.value, isPublic.value)
            if (isPrimary.value) BotsApi.setPrimary(currentId.value)
            "saved ✓"
        }
    }.getOrElse { e ->
        e.message ?: "save failed"
    }
    // busy is reset after either outcome but never set true here, so the caller must raise it
    // before calling.
    busy.value = false
}
