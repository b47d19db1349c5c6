// Stand-in for the device's PDF engine behind android.graphics.pdf.PdfDocument, which has no
// native part under Robolectric. As a Robolectric shadow (@Config(shadows = [...])) it gives each
// page a bitmap-backed canvas, so the app's own drawing code runs, and writeTo writes a real PDF
// with one page per finished page, each holding its bitmap as a Flate-compressed RGB image.
package com.nortatra.biomatrixscan.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Finished pages are kept in order as (info, bitmap) pairs, with at most one page open at a time.
 * startPage and finishPage must alternate, and writeTo serialises only the finished pages.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var open: Bitmap? = null

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(open == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        open = bitmap
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(bitmap), pageInfo)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        // PdfDocument throws if the given page is not the current one, but here the passed page is
        // used only for its info, filed with whichever bitmap is open.
        pages += page.info to checkNotNull(open) { "no page started" }
        open = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    /**
     * Does nothing in this stub, so startPage and writeTo keep working after close, whereas
     * PdfDocument throws IllegalStateException once closed.
     */
    @Implementation
    protected fun close() = Unit

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val objects = mutableListOf<ByteArray>()
        fun add(body: ByteArray): Int { objects += body; return objects.size }
        val kids = mutableListOf<Int>()
        val pagesId = 2
        add("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        add(ByteArray(0)) // the page tree, filled in below
        pages.forEach { (info, bitmap) ->
            val rgb = ByteArray(bitmap.width * bitmap.height * 3)
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            pixels.forEachIndexed { i, p -> rgb[i * 3] = (p shr 16).toByte(); rgb[i * 3 + 1] = (p shr 8).toByte(); rgb[i * 3 + 2] = p.toByte() }
            val data = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(rgb) } }.toByteArray()
            val image = add(stream("/Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", data))
            val content = add(stream("", "q ${info.pageWidth} 0 0 ${info.pageHeight} 0 0 cm /Im0 Do Q".toByteArray()))
            kids += add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] /Resources << /XObject << /Im0 $image 0 R >> >> /Contents $content 0 R >>".toByteArray())
        }
        objects[pagesId - 1] = "<< /Type /Pages /Kids [${kids.joinToString(" ") { "$it 0 R" }}] /Count ${kids.size} >>".toByteArray()
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { index, body ->
            pdf.size().also { pdf.write("${index + 1} 0 obj\n".toByteArray()); pdf.write(body); pdf.write("\nendobj\n".toByteArray()) }
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    private fun stream(dictionary: String, data: ByteArray): ByteArray =
        "<< $dictionary /Length ${data.size} >>\nstream\n".toByteArray() + data + "\nendstream".toByteArray()
}
