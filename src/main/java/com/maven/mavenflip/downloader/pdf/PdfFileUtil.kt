package com.maven.mavenflip.downloader.pdf

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

/** Where the pages' PDFs are kept, and their download from the server. */
class PdfFileUtil {

    /** Told where a download ended; each member may be left out. */
    interface DownloadPdfDelegate {
        fun downloaded(path: String) {}
        fun failed(e: IOException) {}
    }

    /**
     * Downloads the PDF at the URL pdf to the temporary path or to the edition's, written whole under
     * another name first, so the reader never opens half a file.
     */
    fun downloadPdf(context: Context, pdf: String, delegate: DownloadPdfDelegate, ed: String, temporary: Boolean) = Runnable {
        val path = File(if (temporary) getPdfPathTemporary(context, pdf) else getPdfPath(context, pdf, ed))
        path.parentFile!!.mkdirs()
        val part = File.createTempFile("pdf", ".part", path.parentFile)
        try {
            URL(pdf).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(path)) throw IOException("rename to $path")
            delegate.downloaded(path.path)
        } catch (e: IOException) {
            part.delete()
            delegate.failed(e)
        }
    }

    companion object {
        /** The edition's copy: its folder, the file name that pdf ends with. */
        fun getPdfPath(context: Context?, pdf: String, ed: String): String =
            File(File(context!!.filesDir, ed), pdf.substringAfterLast('/')).path

        /** A cache file named after the whole URL, so pages of other editions never meet. */
        fun getPdfPathTemporary(context: Context, pdf: String): String =
            File(context.cacheDir, URLEncoder.encode(pdf, "UTF-8")).path
    }
}
