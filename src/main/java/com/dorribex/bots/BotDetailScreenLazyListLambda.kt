package com.dorribex.bots

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/** List content of the bot detail screen; hands the captured screen state on to [botDetailScreenItems]. */
internal class BotDetailScreenLazyListLambda(
    private val flag: Boolean,
    private val accent: Color,
    private val onChat: (String) -> Unit,
    private val currentId: MutableState<String>,
    private val botName: MutableState<String>,
    private val onSelect: (BotRuntime?) -> Unit,
    private val colors: TextFieldColors,
    private val scope: CoroutineScope,
    private val basePersona: MutableState<BasePersona?>,
    private val identityReferences: MutableState<List<IdentityReference>>,
    private val textState1: MutableState<String>,
    private val textState2: MutableState<String>,
    private val textState3: MutableState<String>,
    private val textState4: MutableState<String>,
    private val textState5: MutableState<String>,
    private val textState6: MutableState<String>,
    private val textState7: MutableState<String>,
    private val textState8: MutableState<String>,
    private val textState9: MutableState<String>,
    private val textState10: MutableState<String>,
    private val textState11: MutableState<String>,
    private val translationState: MutableState<TranslationState?>,
    private val textState12: MutableState<String>,
    private val onFieldChange: (BasePersona?) -> Unit,
    private val textState13: MutableState<String>,
    private val toggleState1: MutableState<Boolean>,
    private val proactiveConfig: MutableState<ProactiveConfig>,
    private val proactiveState: MutableState<ProactiveState?>,
    private val onRefresh: () -> Unit,
    private val onReset: () -> Unit,
    private val textState14: MutableState<String>,
    private val toggleState2: MutableState<Boolean>,
    private val countState: MutableState<Int>,
) : Function1<LazyListScope, Unit> {
    // Implements Function1 so an instance can be passed straight to a LazyColumn content slot.
    // Every captured value is forwarded in the same order to botDetailScreenItems, and the scope
    // comes last. Reordering either list silently swaps same-typed MutableState<String> arguments,
    // and the compiler will not flag it. The parameter is named LazyColumn only as a scope
    // receiver, not the composable.
    override operator fun invoke(LazyColumn: LazyListScope): Unit = botDetailScreenItems(
        flag,
        accent,
        onChat,
        currentId,
        botName,
        onSelect,
        colors,
        scope,
        basePersona,
        identityReferences,
        textState1,
        textState2,
        textState3,
        textState4,
        textState5,
        textState6,
        textState7,
        textState8,
        textState9,
        textState10,
        textState11,
        translationState,
        textState12,
        onFieldChange,
        textState13,
        toggleState1,
        proactiveConfig,
        proactiveState,
        onRefresh,
        onReset,
        textState14,
        toggleState2,
        countState,
        LazyColumn)
}
