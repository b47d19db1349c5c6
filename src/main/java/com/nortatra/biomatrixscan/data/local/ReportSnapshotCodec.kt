/*
 * Turns report analyses and forecast value lists into compact binary snapshots using java.io data
 * streams, and reads them back. encodeAnalysis writes a magic number and a format version chosen
 * from which optional models are present. It then writes the fixed integer indices, six
 * named-score lists, and the optional HRV method, meridian model and model-value sections, always
 * in that order. decodeAnalysis reads the same sequence, using the version to decide which
 * sections and presence flags to expect. Encoders throw on invalid input, while decoders wrap
 * everything in runCatching, so a failed check or a short read returns null.
 */
package com.nortatra.biomatrixscan.data.local

import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.HrvMethodInfo
import com.nortatra.biomatrixscan.signal.NortaTraModel
import com.nortatra.biomatrixscan.signal.MandalasMeridianAnalyzer
import com.nortatra.biomatrixscan.signal.MandalasMeridianChannel
import com.nortatra.biomatrixscan.signal.MandalasMeridianModel
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.RegulationReserves
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object ReportSnapshotCodec {
  fun encodeAnalysis(analysis: ReportAnalysis): ByteArray {
    val out = ByteArrayOutputStream()
    DataOutputStream(out).use { stream ->
      stream.writeInt(ANALYSIS_MAGIC)
      // The highest optional section present sets the version. For example, a meridian model with
      // no model values gives 3, even when hrvMethod is null, because the presence flag written
      // below then records its absence.
      val formatVersion = when {
        analysis.nortaTraModel != null -> ANALYSIS_VERSION_WITH_PC_MODEL
        analysis.meridianModel != null -> ANALYSIS_VERSION_WITH_MERIDIANS
        analysis.hrvMethod != null -> ANALYSIS_VERSION_WITH_METHOD
        else -> VERSION
      }
      stream.writeInt(formatVersion)
      stream.writeInt(analysis.core.vri)
      stream.writeInt(analysis.core.nri)
      stream.writeInt(analysis.core.fsi)
      stream.writeInt(analysis.core.psi)
      stream.writeInt(analysis.core.api)
      stream.writeInt(analysis.reserves.vri)
      stream.writeInt(analysis.reserves.nri)
      stream.writeInt(analysis.reserves.psi)
      stream.writeInt(analysis.biologicalAge)
      stream.writeInt(analysis.energyResources)
      stream.writeDouble(analysis.energyBalance)
      stream.writeNamedScores(analysis.frequencyPercent)
      stream.writeNamedScores(analysis.neurodynamic)
      stream.writeNamedScores(analysis.nervousRhythms)
      stream.writeNamedScores(analysis.chakras)
      stream.writeNamedScores(analysis.meridians)
      stream.writeNamedScores(analysis.elements)
      // Only versions 3 and 4 carry an explicit method flag. Version 2 implies a method is present
      // and version 1 implies none, which is why decodeAnalysis reads no boolean for them.
      if (formatVersion >= ANALYSIS_VERSION_WITH_MERIDIANS) {
        stream.writeBoolean(analysis.hrvMethod != null)
      }
      val method = analysis.hrvMethod
      if (method != null) {
        // A failed require here throws IllegalArgumentException out of encodeAnalysis, unlike in
        // the decoder where it becomes null.
        require(method.version == "BMS-HRV-2.0")
        require(method.timingScale.isFinite() && method.timingScale > 0.0)
        require(method.adjacentPairCount in 0..298)
        require(method.spectrumDurationSeconds.isFinite() && method.spectrumDurationSeconds >= 0.0)
        require(method.breakBeforeIndices.size <= 298)
        method.breakBeforeIndices.forEach { require(it in 1..298) }
        stream.writeUTF(method.version)
        stream.writeDouble(method.timingScale)
        stream.writeInt(method.adjacentPairCount)
        stream.writeDouble(method.spectrumDurationSeconds)
        stream.writeInt(method.breakBeforeIndices.size)
        method.breakBeforeIndices.forEach(stream::writeInt)
      }
      // Version 3 is only chosen when a meridian model exists, so a flag is needed only in version
      // 4, where the model may be absent.
      if (formatVersion == ANALYSIS_VERSION_WITH_PC_MODEL) {
        stream.writeBoolean(analysis.meridianModel != null)
      }
      // validateMeridians also ties the model to analysis.meridians, so an inconsistent pair
      // cannot be written.
      analysis.meridianModel?.let { model ->
        validateMeridians(model, analysis.meridians)
        stream.writeUTF(model.version)
        stream.writeInt(model.channels.size)
        model.channels.forEach { channel ->
          stream.writeUTF(channel.name)
          stream.writeDouble(channel.score)
          stream.writeDouble(channel.heat)
          stream.writeDouble(channel.cold)
        }
      }
      // Entries are written in map iteration order; the decoder rebuilds them into a LinkedHashMap
      // in the same order.
      analysis.nortaTraModel?.let { model ->
        validatePcModel(model)
        stream.writeUTF(model.version)
        stream.writeInt(model.values.size)
        model.values.forEach { (key, values) ->
          stream.writeUTF(key)
          stream.writeInt(values.size)
          values.forEach(stream::writeDouble)
        }
      }
    }
    // The use block has already flushed and closed the DataOutputStream, so the buffer holds every
    // written byte.
    return out.toByteArray()
  }

  /**
   * Returns null for an empty array, a wrong magic number, an unknown version, any out-of-range
   * field, a truncated stream or leftover bytes.
   */
  fun decodeAnalysis(bytes: ByteArray): ReportAnalysis? {
    if (bytes.isEmpty()) return null
    return runCatching {
      DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        require(input.readInt() == ANALYSIS_MAGIC)
        val formatVersion = input.readInt()
        // Versions 1 through 4 are readable, so snapshots written before a section existed still
        // decode, with that section left null.
        require(formatVersion in 1..ANALYSIS_VERSION_WITH_PC_MODEL)
        val core = CoreIndices(
          vri = input.readInt(),
          nri = input.readInt(),
          fsi = input.readInt(),
          psi = input.readInt(),
          api = input.readInt()
        )
        val reserves = RegulationReserves(
          vri = input.readInt(),
          nri = input.readInt(),
          psi = input.readInt()
        )
        val base = ReportAnalysis(
          core = core,
          reserves = reserves,
          biologicalAge = input.readInt(),
          energyResources = input.readInt(),
          energyBalance = input.readDouble(),
          frequencyPercent = input.readNamedScores(),
          neurodynamic = input.readNamedScores(),
          nervousRhythms = input.readNamedScores(),
          chakras = input.readNamedScores(),
          meridians = input.readNamedScores(),
          elements = input.readNamedScores(),
          hrvMethod = null
        )
        // The short-circuit matters. For version 2 no boolean is consumed; for versions 3 and 4
        // one flag byte is read; version 1 reads nothing, matching the encoder byte for byte.
        val hasMethod = formatVersion == ANALYSIS_VERSION_WITH_METHOD ||
          (formatVersion >= ANALYSIS_VERSION_WITH_MERIDIANS && input.readBoolean())
        val method = if (hasMethod) {
          val version = input.readUTF()
          require(version == "BMS-HRV-2.0")
          val timingScale = input.readDouble()
          require(timingScale.isFinite() && timingScale > 0.0)
          val pairs = input.readInt()
          require(pairs in 0..298)
          val spectrumDuration = input.readDouble()
          require(spectrumDuration.isFinite() && spectrumDuration >= 0.0)
          val breakCount = input.readInt()
          require(breakCount in 0..298)
          val breaks = ArrayList<Int>(breakCount)
          repeat(breakCount) {
            val index = input.readInt()
            require(index in 1..298)
            breaks.add(index)
          }
          // Break indices must be strictly increasing. For example, [3, 7] passes, while [7, 3] or
          // [4, 4] fails because sorting or de-duplicating changes the list.
          require(breaks == breaks.distinct().sorted())
          HrvMethodInfo(version, timingScale, pairs, spectrumDuration, breaks)
        } else null
        val partial = base.copy(hrvMethod = method)
        // Version 3 always contains a meridian model, version 4 reads a flag, and versions 1 and 2
        // have none.
        val hasMeridians = formatVersion == ANALYSIS_VERSION_WITH_MERIDIANS ||
          (formatVersion == ANALYSIS_VERSION_WITH_PC_MODEL && input.readBoolean())
        val withMeridians = if (hasMeridians) {
          val meridianVersion = input.readUTF()
          require(meridianVersion == "BMS-MERIDIAN-MANDALAS-1.1.2-NATIVE-1")
          val count = input.readInt()
          // The channel count must match the display codes before any channel is allocated, which
          // bounds the read loop.
          require(count == MandalasMeridianAnalyzer.DISPLAY_CODES.size)
          val channels = ArrayList<MandalasMeridianChannel>(count)
          repeat(count) {
            channels.add(MandalasMeridianChannel(
              name = input.readUTF(),
              score = input.readDouble(),
              heat = input.readDouble(),
              cold = input.readDouble()
            ))
          }
          val model = MandalasMeridianModel(meridianVersion, channels)
          // Checked against the meridian scores already decoded in the base section, so the two
          // representations must agree.
          validateMeridians(model, partial.meridians)
          partial.copy(meridianModel = model)
        } else {
          partial
        }
        // The model-value section is mandatory in version 4 and absent in all earlier versions.
        val result = if (formatVersion == ANALYSIS_VERSION_WITH_PC_MODEL) {
          val modelVersion = input.readUTF()
          val size = input.readInt()
          require(size in 1..MAX_FORECAST_VALUES)
          val values = linkedMapOf<String, List<Double>>()
          repeat(size) {
            val key = input.readUTF()
            // A repeated key is rejected rather than silently overwriting the earlier entry.
            require(key.length <= 120 && key !in values)
            val count = input.readInt()
            require(count in 0..1024)
            values[key] = List(count) { input.readDouble().also { value -> require(value.isFinite()) } }
          }
          val model = NortaTraModel(values.toMap(), modelVersion)
          validatePcModel(model)
          withMeridians.copy(nortaTraModel = model)
        } else withMeridians
        // Trailing bytes mean the snapshot is malformed.
        require(input.available() == 0)
        result
      }
    }.getOrNull()
  }

  /**
   * Any non-finite value throws before the snapshot is returned; decodeForecast also rejects more
   * than MAX_FORECAST_VALUES entries.
   */
  fun encodeForecast(values: List<Double>): ByteArray {
    val out = ByteArrayOutputStream()
    DataOutputStream(out).use { stream ->
      stream.writeInt(FORECAST_MAGIC)
      stream.writeInt(VERSION)
      stream.writeInt(values.size)
      values.forEach { require(it.isFinite()); stream.writeDouble(it) }
    }
    return out.toByteArray()
  }

  /**
   * Requires exactly version 1 and no trailing bytes; any mismatch or truncated input yields null.
   */
  fun decodeForecast(bytes: ByteArray): List<Double>? {
    if (bytes.isEmpty()) return null
    return runCatching {
      DataInputStream(ByteArrayInputStream(bytes)).use { input ->
        require(input.readInt() == FORECAST_MAGIC)
        require(input.readInt() == VERSION)
        val size = input.readInt()
        require(size in 0..MAX_FORECAST_VALUES)
        val values = List(size) { input.readDouble().also { require(it.isFinite()) } }
        require(input.available() == 0)
        values
      }
    }.getOrNull()
  }

  /**
   * Writes a count followed by name/value pairs; a list over 64 entries or a name over 80
   * characters throws.
   */
  private fun DataOutputStream.writeNamedScores(values: List<NamedScore>) {
    require(values.size <= MAX_NAMED_SCORES)
    writeInt(values.size)
    values.forEach { score ->
      require(score.name.length <= MAX_SCORE_NAME_LENGTH)
      writeUTF(score.name)
      writeInt(score.value)
    }
  }

  /**
   * Enforces the same limits as the writer, so a corrupt count cannot drive a huge allocation.
   */
  private fun DataInputStream.readNamedScores(): List<NamedScore> {
    val size = readInt()
    require(size in 0..MAX_NAMED_SCORES)
    return List(size) {
      val name = readUTF()
      require(name.length <= MAX_SCORE_NAME_LENGTH)
      NamedScore(name, readInt())
    }
  }

  /**
   * Requires the expected model version and channel names in exactly DISPLAY_CODES order, with
   * scores in 0 to 100 and heat and cold in 1 to 50.
   */
  private fun validateMeridians(
    model: MandalasMeridianModel,
    meridians: List<NamedScore>
  ) {
    require(model.version == "BMS-MERIDIAN-MANDALAS-1.1.2-NATIVE-1")
    require(model.channels.map { it.name } == MandalasMeridianAnalyzer.DISPLAY_CODES)
    model.channels.forEach { channel ->
      require(channel.score in 0.0..100.0)
      require(channel.heat in 1.0..50.0)
      require(channel.cold in 1.0..50.0)
    }
    // Each meridian score must equal the channel's name paired with its badge, in the same order.
    require(meridians == model.channels.map { NamedScore(it.name, it.badge) })
  }

  /**
   * Checks the model version, the entry count, per-entry limits, and the exact sizes of specific
   * keys. Many sizes derive from one count stored in core_state.
   */
  private fun validatePcModel(model: NortaTraModel) {
    require(model.version == "BMS-NORTATRA-5.3.7-1")
    require(model.values.size in 1..MAX_FORECAST_VALUES)
    model.values.forEach { (key, values) ->
      require(key.length <= 120 && values.size <= 1024 && values.all { it.isFinite() })
    }
    require(model.values["core_state"]?.size == 31)
    require(model.values["android.research_hrv"]?.size == 22)
    // The fourth core_state entry is truncated to an Int, then drives other sizes. For example,
    // 120.0 requires 64 matrix scores and 117 autocorrelogram values, while 40.0 requires 0 matrix
    // scores and 37 autocorrelogram values.
    val validMs = model.series("core_state")[3].toInt()
    require(validMs in 5..299)
    // getValue throws if the key is missing. Otherwise the first three entries are a positive
    // value, a value in 0 to 298 and a non-negative value. The rest are whole numbers in 1 to 298,
    // strictly increasing, so at most 298 can follow.
    require(model.values.getValue("android.research_method").let { method ->
      method.size in 3..301 &&
        method[0] > 0.0 && method[1].let { it in 0.0..298.0 } && method[2] >= 0.0 &&
        method.drop(3).all { fence -> fence in 1.0..298.0 && fence == fence.toInt().toDouble() } &&
        method.drop(3) == method.drop(3).distinct().sorted()
    })
    require(model.values["energy_pyramid.accumulation"]?.size == 13)
    require(model.values["energy_pyramid.expenditure"]?.size == 13)
    require(model.values["nervous_wave_spectrum_system.wave_spectrum"]?.size == 150)
    // A missing key compares null to true and fails, as do indices outside 0 to 13.
    require(model.values["neurohumoral_matrix.element_color_indeces"]?.all { it in 0.0..13.0 } == true)
    require(model.values["android.matrix_scores"]?.size == (validMs - 56).coerceAtLeast(0))
    require(model.series("android.matrix_scores").all { it in 1.0..100.0 })
    require(model.values["autocorrelogram"]?.size == validMs - 3)
    listOf("vegetative_regulation", "neurohumoral_regulation", "psychoemotional_condition",
      "adaptation_possibilities", "functional_condition", "vegetative_regulation_reserves",
      "neurohumoral_regulation_reserves", "psychoemotional_condition_reserves",
      "biological_age", "functional_condition_norm", "reliability").forEach { key ->
      require(model.values["main_indicators.$key"]?.size == 1)
    }
    listOf("total", "ratio", "accumulation_sum", "expenditure_sum",
      "accumulation_perc", "expenditure_perc").forEach { key ->
      require(model.values["energy_pyramid.$key"]?.size == 1)
    }
    listOf("normal", "changed", "violated").forEach { key ->
      require(model.values["neurohumoral_matrix.${key}_elements"]?.size == 1)
    }
    listOf("stress", "fresh", "active", "relax", "repose").forEach { key ->
      require(model.values["nervous_wave_spectrum_system.wave_spectrum_${key}_perc"]?.size == 1)
    }
    listOf("strokes_1", "strokes_2").forEach { key ->
      require(model.values["raw_splines.$key"]?.size == 25)
    }
  }

  /**
   * Separate magic numbers keep analysis and forecast snapshots apart; passing one to the other
   * decoder fails the first check.
   */
  private const val ANALYSIS_MAGIC = 0x424D5352
  private const val FORECAST_MAGIC = 0x424D5346
  /**
   * The version numbers are ordered, and the encoder's comparisons depend on a higher number
   * meaning more optional sections.
   */
  private const val VERSION = 1
  private const val ANALYSIS_VERSION_WITH_METHOD = 2
  private const val ANALYSIS_VERSION_WITH_MERIDIANS = 3
  private const val ANALYSIS_VERSION_WITH_PC_MODEL = 4
  private const val MAX_NAMED_SCORES = 64
  private const val MAX_SCORE_NAME_LENGTH = 80
  /**
   * Also caps the number of entries in the model-value map, not only forecast list length.
   */
  private const val MAX_FORECAST_VALUES = 128
}
