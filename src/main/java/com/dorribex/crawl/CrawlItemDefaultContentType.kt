package com.dorribex.crawl

/**
 * default content type for the crawl list: none.
 */
private val CRAWL_ITEM_DEFAULT_CONTENT_TYPE: (Any?) -> Any? = { null }
