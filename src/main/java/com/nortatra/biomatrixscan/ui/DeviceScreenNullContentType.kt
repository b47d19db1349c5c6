/*
 * A content-type function that ignores its item and always returns null.
 */
package com.nortatra.biomatrixscan.ui

object DeviceScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
