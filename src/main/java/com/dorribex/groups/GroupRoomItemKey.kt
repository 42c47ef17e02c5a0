/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.dorribex.groups

class GroupRoomItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
