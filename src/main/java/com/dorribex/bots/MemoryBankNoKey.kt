package com.dorribex.bots

class MemoryBankNoKey : (Any?) -> Nothing? {
    /**
     * Always returns null, so callers get no key or content type.
     */
    override operator fun invoke(_unused: Any?): Nothing? = null
}
