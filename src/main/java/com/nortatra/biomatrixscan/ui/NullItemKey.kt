/*
 * A function that ignores its argument and always returns null.
 */
package com.nortatra.biomatrixscan.ui

object NullItemKey : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
