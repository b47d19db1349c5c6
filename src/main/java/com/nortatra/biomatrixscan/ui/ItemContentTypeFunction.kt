/*
 * Turns a per-item content-type function into an index-based one by reading items[index] first.
 */
package com.nortatra.biomatrixscan.ui

class ItemContentTypeFunction(
    private val contentType: kotlin.jvm.functions.Function1<Any?, Any?>,
    private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
