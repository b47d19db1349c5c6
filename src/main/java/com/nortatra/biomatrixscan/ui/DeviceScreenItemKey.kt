/*
 * Maps a list index to its item's key through the supplied key function.
 */
package com.nortatra.biomatrixscan.ui

class DeviceScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
