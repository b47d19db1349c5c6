/*
 * Maps a list index to its item's content type through the supplied function.
 */
package com.nortatra.biomatrixscan.ui

class DeviceScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
