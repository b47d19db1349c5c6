package com.nortatra.biomatrixscan.report

import android.graphics.pdf.PdfDocument

/**
 * A PdfDocument that remembers the page that is open, so an export that fails while drawing can
 * finish it before close(), which throws while a page is unfinished and would hide that error.
 */
internal class PageTrackingPdfDocument : PdfDocument() {
    var openPage: Page? = null
        private set

    override fun startPage(pageInfo: PageInfo): Page = super.startPage(pageInfo).also { openPage = it }

    override fun finishPage(page: Page) = super.finishPage(page).also { openPage = null }
}
