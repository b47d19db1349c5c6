/*
 * Content-type function that returns null for every item.
 */
package com.nortatra.biomatrixscan.ui

private val NullContentType: (Any?) -> Any? = { null }
