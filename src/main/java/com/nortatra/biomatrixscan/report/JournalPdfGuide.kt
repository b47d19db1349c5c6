/*
 * Draws one of the reading-guide pages on a PDF canvas: a fixed heading, an intro paragraph and a
 * column of white cards, each holding a title and one or more help paragraphs. The page index
 * picks which list of cards to draw, and the 1,200-unit column height is shared evenly among those
 * cards. All text goes through JournalPdfGraphics.text with the caller's style.
 */
package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.nortatra.biomatrixscan.R

object JournalPdfGuide {
    /**
     * This must match the number of lists in pages inside draw, because page indexes that list
     * directly.
     */
    const val PAGE_COUNT = 3

    fun draw(context: Context, canvas: Canvas, page: Int, style: SharedReportChartNativeStyle) {
        // Each entry pairs a title resource with body resources; an entry with several bodies
        // shows them as paragraphs separated by a blank line.
        val pages = listOf(
            listOf(
                R.string.integral_indices to listOf(R.string.wellness_indices_help),
                R.string.standard_hrv to listOf(R.string.wellness_hrv_help, R.string.wellness_hrv_notice),
                R.string.rr_histogram to listOf(R.string.report_histogram_help),
                R.string.scatterogram to listOf(R.string.report_scatter_help),
                R.string.neurodynamic_matrix to listOf(R.string.report_neurodynamic_help)
            ),
            listOf(
                R.string.energy_pyramid to listOf(R.string.report_energy_help),
                R.string.psychoemotional_state_full to listOf(R.string.report_psycho_map_help),
                R.string.nervous_system_patterns to listOf(R.string.report_nervous_spectrum_help),
                R.string.biological_age to listOf(R.string.report_biological_age_help),
                R.string.daily_forecast to listOf(R.string.daily_forecast_description)
            ),
            listOf(
                R.string.aura_field to listOf(R.string.report_aura_algorithm_help),
                R.string.chakra_activity_map to listOf(R.string.report_chakra_help),
                R.string.meridian_chart to listOf(R.string.wellness_meridian_help, R.string.meridian_documented_scale),
                R.string.five_elements to listOf(R.string.wellness_symbolic_notice)
            )
        )

        JournalPdfGraphics.text(
            context,
            canvas,
            context.getString(R.string.wellness_reading_guide),
            RectF(58f, 270f, 1182f, 318f),
            30f,
            0xFF243A33.toInt(),
            style,
            bold = true
        )
        // Only page 0 gets wellness_guide_text; every later page shows
        // wellness_comparison_guidance instead.
        val intro = context.getString(
            if (page == 0) R.string.wellness_guide_text else R.string.wellness_comparison_guidance
        )
        JournalPdfGraphics.text(
            context,
            canvas,
            intro,
            RectF(58f, 330f, 1182f, 425f),
            20f,
            0xFF243A33.toInt(),
            style
        )

        // page must be in 0..2; any other value makes this list access throw.
        val entries = pages[page]
        // Five cards get 240 units each and four cards get 300, so pages with fewer entries have
        // taller cards.
        val cardHeight = 1_200f / entries.size
        entries.forEachIndexed { index, (titleRes, bodies) ->
            val top = 450f + index * cardHeight
            // Each slot gives up 16 units as the gap below its card; for example, index 2 of five
            // gives a top of 930 and a bottom of 1154.
            val card = RectF(58f, top, 1182f, top + cardHeight - 16f)
            canvas.drawRoundRect(
                card,
                20f,
                20f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
            )
            JournalPdfGraphics.text(
                context,
                canvas,
                context.getString(titleRes),
                RectF(82f, top + 18f, 1158f, top + 58f),
                24f,
                0xFF86632C.toInt(),
                style,
                bold = true
            )
            // The body box starts below the title row at top + 68 and ends 18 units above the
            // card's bottom edge.
            JournalPdfGraphics.text(
                context,
                canvas,
                bodies.joinToString("\n\n") { context.getString(it) },
                RectF(82f, top + 68f, 1158f, card.bottom - 18f),
                21f,
                0xFF243A33.toInt(),
                style
            )
        }
    }
}
