/*
 * Immutable record of one push outcome; httpStatus may be null.
 */
package com.dorribex.consciousness

data class PushResult(val ok: Boolean, val httpStatus: Int?, val message: String, val hash: String)
