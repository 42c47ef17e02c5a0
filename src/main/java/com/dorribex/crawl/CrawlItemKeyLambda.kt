/*
 * Row key for an index: key applied to the pin at that index.
 */
package com.dorribex.crawl

import com.dorribex.net.PartyApi

private class CrawlItemKeyLambda(
    private val key: (PartyApi.CrawlPin) -> Any,
    private val items: List<PartyApi.CrawlPin>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
