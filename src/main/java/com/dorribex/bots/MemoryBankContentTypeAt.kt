/*
 * Maps a list index to the content type of the memory at that index; an out-of-range index throws.
 */
package com.dorribex.bots

import com.dorribex.net.BotsApi

class MemoryBankContentTypeAt(
    private val contentType: (BotsApi.Memory) -> Any?,
    private val items: List<BotsApi.Memory>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
