/*
 * Draws the crawl row at a list index by handing that pin to CrawlCard.
 */
package com.dorribex.crawl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorribex.net.PartyApi

private class CrawlItemContent(private val items: List<PartyApi.CrawlPin>) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val pin = items[index]
        CrawlCard(pin)
    }
}
