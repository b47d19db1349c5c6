/*
 * Names the two selectable roles used by ComparisonSelection.assigned.
 */
package com.nortatra.biomatrixscan.ui

enum class ComparisonSlot { Before, After }
