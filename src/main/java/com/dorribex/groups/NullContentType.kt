package com.dorribex.groups

/** Default per-item content type: always null. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
