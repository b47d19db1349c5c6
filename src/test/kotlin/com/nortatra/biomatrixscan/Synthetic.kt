package com.nortatra.biomatrixscan

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

/** Test input: RR series with a breathing and a slower rhythm, and an ECG whose R-peaks follow one. */
object Synthetic {
    fun rr(count: Int = 299, meanMs: Int = 850, seed: Int = 7, artifactsAt: List<Int> = emptyList()): List<Int> {
        val random = java.util.Random(seed.toLong())
        return List(count) { index ->
            if (index in artifactsAt) return@List if (index % 2 == 0) 420 else 1650
            (meanMs + 40 * sin(2 * PI * index / 4.5) + 25 * sin(2 * PI * index / 12.0) + (random.nextInt(25) - 12)).roundToInt()
        }
    }

    /** 10-bit samples around 512 with a 300-count R wave at the end of every interval. */
    fun ecg(rrMs: List<Int>, sampleRateHz: Int = 250, leadInMs: Int = 400): ShortArray {
        val peaks = rrMs.runningFold(leadInMs) { at, rr -> at + rr }
        val length = (peaks.last() + 400) * sampleRateHz / 1000
        val random = java.util.Random(3)
        return ShortArray(length) { index ->
            val ms = index * 1000.0 / sampleRateHz
            val wave = peaks.sumOf { peak -> if (kotlin.math.abs(ms - peak) < 60) 300 * exp(-((ms - peak) / 12.0).let { it * it }) else 0.0 }
            (512 + wave + (random.nextInt(7) - 3)).roundToInt().toShort()
        }
    }
}
