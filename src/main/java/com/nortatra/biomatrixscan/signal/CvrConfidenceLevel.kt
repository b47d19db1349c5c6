/*
 * Four confidence grades, declared from HIGH down to LOW.
 */
package com.nortatra.biomatrixscan.signal

enum class CvrConfidenceLevel { HIGH, GOOD, MODERATE, LOW }
