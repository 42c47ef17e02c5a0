/*
 * A function that ignores its argument and always returns null.
 */
package com.dorribex.bots

class MemoryBankNoKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
