/*
 * Robolectric tests of report output that build PDFs from the records with ids -1 and -2 in
 * BioMatrixDatabase. The tests check the PDFs by counting page objects in their raw bytes, and
 * leave a copy of each under target/. They also paint the histogram on a bitmap and probe single
 * pixels, and they check the file-name helpers and the time order of a comparison.
 */
package com.nortatra.biomatrixscan.report

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nortatra.biomatrixscan.data.local.BioMatrixDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.nortatra.biomatrixscan.standin.PdfDocumentStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PdfDocumentStandIn::class])
class ReportExportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dao = BioMatrixDatabase.get(context).dao()

    /**
     * ISO-8859-1 maps each byte to one char, so binary streams still decode. "[^s]" lets "/Type
     * /Page\n" count but not the "/Type /Pages" tree node.
     */
    private fun pages(bytes: ByteArray) = Regex("/Type\\s*/Page[^s]").findAll(String(bytes, Charsets.ISO_8859_1)).count()

    @Test
    fun savedMeasurementExportsAsElevenPages() = runBlocking {
        // The test relies on the database already holding user -1; the !! fails it when that
        // record is absent.
        val user = dao.getUser(-1)!!
        val file = ReportPdfExporter.create(context, user, dao.getMeasurement(-1)!!)
        file.copyTo(java.io.File("target/report.pdf"), overwrite = true)
        assertEquals("reports", file.parentFile!!.name)
        assertEquals(11, pages(file.readBytes()))
    }

    @Test
    fun twoResultsExportAsTwelvePages() = runBlocking {
        val user = dao.getUser(-1)!!
        val file = SideBySideComparisonPdfExporter.create(context, user, dao.getMeasurement(-2)!!, dao.getMeasurement(-1)!!)
        file.copyTo(java.io.File("target/comparison.pdf"), overwrite = true)
        assertEquals(12, pages(file.readBytes()))
    }

    @Test
    fun histogramShowsItsZoneTints() {
        val bitmap = android.graphics.Bitmap.createBitmap(900, 400, android.graphics.Bitmap.Config.ARGB_8888)
        SharedReportChartRenderer.drawHistogram(android.graphics.Canvas(bitmap), android.graphics.RectF(0f, 0f, 900f, 400f), buildHistogramChartPresentation(emptyList()))
        // Even with no data, the top row near both ends must be tinted rather than left
        // paper-coloured.
        assertNotEquals(SHARED_REPORT_PAPER_ARGB, bitmap.getPixel(120, 44))
        assertNotEquals(SHARED_REPORT_PAPER_ARGB, bitmap.getPixel(850, 44))
    }

    @Test
    fun fileNamesAreSafeAndTheComparisonRunsInTimeOrder() = runBlocking {
        // The name "  a/b  " is trimmed and its slash becomes "_"; epoch 0 at UTC gives
        // 19700101-000000.
        assertEquals("BMS-a_b-19700101-000000.pdf", singleReportFileName("  a/b  ", 0L, java.time.ZoneOffset.UTC))
        // A name made only of spaces and dots falls back to "Client".
        assertEquals("BMS-Client-ResultComparison.pdf", comparisonReportFileName(" .. "))
        val user = dao.getUser(-1)!!
        val later = dao.getMeasurement(-2)!!
        val earlier = dao.getMeasurement(-1)!!
        // The later measurement is passed first, yet before and after come out ordered by start
        // time.
        val report = buildComparisonReportPresentation(user, later, earlier)
        assertEquals(earlier.startedAtEpochMs, report.before.measuredAtEpochMs)
        assertEquals(later.startedAtEpochMs, report.after.measuredAtEpochMs)
    }
}
