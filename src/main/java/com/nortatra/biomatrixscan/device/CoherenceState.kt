/*
 * Maps wire values 0–3 to states; any other value falls back to Initializing.
 */
package com.nortatra.biomatrixscan.device

enum class CoherenceState(val wireValue: Int) {
    Initializing(0),
    Imbalance(1),
    Normal(2),
    Balance(3);

    companion object {
        fun fromWireValue(value: Int): CoherenceState {
            return entries.firstOrNull { it.wireValue == value } ?: Initializing
        }
    }
}
