/*
 * Checks under Robolectric that the app context's resource table resolves one string, style,
 * formatted string, plural, font, drawable, raw file and XML file.
 */
package com.nortatra.biomatrixscan

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun resourceTableCarriesTheHandWrittenIdsAndFormats() {
        val res = context.resources
        assertEquals("BioMatrix Scan", res.getString(R.string.app_name))
        // getResourceName gives package:type/entry, so this checks which name the style id maps
        // to.
        assertEquals("com.nortatra.biomatrixscan:style/Theme.BioMatrixScan", res.getResourceName(R.style.Theme_BioMatrixScan))
        assertEquals("Page 3 of 11", res.getString(R.string.report_page_number, 3, 11))
        assertEquals("2 records", res.getQuantityString(R.plurals.records_total, 2, 2))
        assertNotNull(ResourcesCompat.getFont(context, R.font.rubik_bold))
        assertNotNull(context.getDrawable(R.drawable.logo_brand))
        // Needing more than 1000 bytes makes an empty or cut-short raw file fail.
        res.openRawResource(R.raw.scan_complete).use { assertTrue(it.readBytes().size > 1000) }
        // Opening the parser proves the XML resource resolves; close releases it.
        res.getXml(R.xml.file_paths).close()
    }
}
