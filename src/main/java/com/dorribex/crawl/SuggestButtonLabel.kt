/*
 * Labels the suggest button from sendingState: SENDING… while true, SEND otherwise, in cyan.
 */
package com.dorribex.crawl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorribex.ui.theme.Pb

private class SuggestButtonLabel(private val sendingState: MutableState<Boolean>) {
    @Composable
    fun invoke(scope: RowScope) {
        // Reading the state here makes the label recompose whenever sendingState changes.
        val sending = sendingState.value
        Text(
            text = if (sending) "SENDING…" else "SEND",
            color = Pb.cyan,
        )
    }
}
