/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.dorribex.groups

class GroupRoomItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
