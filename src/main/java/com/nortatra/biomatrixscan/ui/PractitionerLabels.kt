/*
 * Turns the fixed English keys found in score data into localized display text for Compose UI.
 * These keys are index abbreviations, element names, meridian codes, chakra names, and state and
 * rhythm labels. One `when` expression does the lookup, and any key it does not list is returned
 * unchanged. Because every branch reads a string resource, the function can only be called from a
 * composable context.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nortatra.biomatrixscan.R

/**
 * Matching is exact and case-sensitive, so "fire" or "HT " with a trailing space falls to `else`
 * and is shown raw, just as "XYZ" returns "XYZ". A new key needs both a branch here and a string
 * resource before it is localized. Until then, the key itself is displayed.
 */
@Composable
fun practitionerScoreName(name: String): String = when (name) {
    "API" -> stringResource(R.string.adaptation_index_full)
    "FSI" -> stringResource(R.string.complex_state_index_full)
    "NRI" -> stringResource(R.string.neurohumoral_regulation_full)
    "PSI" -> stringResource(R.string.psychoemotional_state_full)
    "VRI" -> stringResource(R.string.vegetative_regulation_full)

    "Fire" -> stringResource(R.string.element_fire)
    "Wood" -> stringResource(R.string.element_wood)
    "Earth" -> stringResource(R.string.element_earth)
    "Metal" -> stringResource(R.string.element_metal)
    "Water" -> stringResource(R.string.element_water)

    "HT" -> stringResource(R.string.meridian_heart)
    "SI" -> stringResource(R.string.meridian_small_intestine)
    "BL" -> stringResource(R.string.meridian_bladder)
    "KD" -> stringResource(R.string.meridian_kidney)
    "PC" -> stringResource(R.string.meridian_pericardium)
    "TE" -> stringResource(R.string.meridian_triple_heater)
    "GB" -> stringResource(R.string.meridian_gallbladder)
    "LR" -> stringResource(R.string.meridian_liver)
    "LU" -> stringResource(R.string.meridian_lung)
    "LI" -> stringResource(R.string.meridian_large_intestine)
    "ST" -> stringResource(R.string.meridian_stomach)
    "SP" -> stringResource(R.string.meridian_spleen_pancreas)

    "Muladhara" -> stringResource(R.string.chakra_muladhara)
    "Svadhisthana" -> stringResource(R.string.chakra_svadhisthana)
    "Manipura" -> stringResource(R.string.chakra_manipura)
    "Anahata" -> stringResource(R.string.chakra_anahata)
    "Visuddha" -> stringResource(R.string.chakra_visuddha)
    "Ajna" -> stringResource(R.string.chakra_ajna)
    "Sahasrara" -> stringResource(R.string.chakra_sahasrara)

    "Normal" -> stringResource(R.string.state_normal)
    "With violations" -> stringResource(R.string.state_with_violations)
    "With changes" -> stringResource(R.string.state_with_changes)

    "Calm" -> stringResource(R.string.rhythm_calm)
    "Active" -> stringResource(R.string.rhythm_active)
    "High processing" -> stringResource(R.string.rhythm_high_processing)
    "Stress / repair" -> stringResource(R.string.rhythm_stress_repair)
    "Relaxation" -> stringResource(R.string.rhythm_relaxation)

    else -> name
}
