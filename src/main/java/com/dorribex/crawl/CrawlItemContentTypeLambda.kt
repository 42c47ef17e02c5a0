/*
 * Turns an index into a content type: looks up that pin, then applies contentType.
 */
package com.dorribex.crawl

import com.dorribex.net.PartyApi

private class CrawlItemContentTypeLambda(
    private val contentType: (PartyApi.CrawlPin) -> Any?,
    private val items: List<PartyApi.CrawlPin>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
