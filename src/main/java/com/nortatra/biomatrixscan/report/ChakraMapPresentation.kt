/*
 * Wraps the eastern score rows that make up a chakra map presentation.
 */
package com.nortatra.biomatrixscan.report

data class ChakraMapPresentation(
    val rows: List<EasternScorePresentation>,
)
