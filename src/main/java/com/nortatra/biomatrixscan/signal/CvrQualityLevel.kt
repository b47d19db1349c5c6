/*
 * Four recording-quality grades, declared from EXCELLENT down to UNRELIABLE.
 */
package com.nortatra.biomatrixscan.signal

enum class CvrQualityLevel { EXCELLENT, GOOD, ACCEPTABLE, UNRELIABLE }
