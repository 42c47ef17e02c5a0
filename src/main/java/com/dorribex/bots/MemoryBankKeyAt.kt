/*
 * Maps a list index to the key of the memory at that index.
 */
package com.dorribex.bots

import com.dorribex.net.BotsApi

class MemoryBankKeyAt(
    private val key: (BotsApi.Memory) -> Any,
    private val items: List<BotsApi.Memory>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
