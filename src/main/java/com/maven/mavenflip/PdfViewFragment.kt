package com.maven.mavenflip

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics
import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Timer
import kotlin.concurrent.schedule

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class PdfViewFragment : Fragment() {

    /**
     * setProperties must run before any tap or long press, otherwise accessing this throws.
     */
    internal lateinit var callback : OnPdfReaderListener
    var nightMode = false

    /**
     * Views are looked up in the current view on each use, so they must not be read before
     * onCreateView returns.
     */
    private val pdfView: PDFView get() = view!!.findViewById<PDFView>(R.id.readerPdfView)
    val progress: ProgressBar get() = view!!.findViewById<ProgressBar>(R.id.pdfViewProgress)
    private val txtMessage: TextView get() = view!!.findViewById<TextView>(R.id.pdfViewMessage)

    var linksRect: ArrayList<RectF>? = null
    var videosRect: ArrayList<RectF>? = null
    var diffHeight: Float? = null
    // Set when this page's download fails; the retries below then stop and show the message.
    @Volatile private var downloadError: Throwable? = null

    fun setProperties(callback: OnPdfReaderListener, nightMode: Boolean) {
        this.callback = callback
        this.nightMode = nightMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The PDF is reloaded on every resume.
        loadPdf()
    }

    //funzione per caricare il pdf
    @Suppress("DEPRECATION")
    internal fun loadPdf() {

        // The arguments must carry a Page under "page".
        val page = arguments!!.getSerializable("page") as Page
        val online = arguments!!.getBoolean("online",false)

        //se va caricato da server, viene generato un path
        //se e' archiviato, viene utilizzato il path gia' esistente (ed)
        val pathfile = if (online) PdfFileUtil.getPdfPathTemporary(requireContext(), page.pdf)
                            else PdfFileUtil.getPdfPath(context, page.pdf, page.ed)
        // The download runs concurrently, so the file may not exist yet when the stream is opened
        // below.
        downloadError = null
        if (online)
            GlobalScope.async {
                val delegate = object : PdfFileUtil.DownloadPdfDelegate {
                    override fun failed(e: IOException) { downloadError = e }
                }
                PdfFileUtil().downloadPdf(requireContext(), page.pdf, delegate, page.ed, true).run()
            }.invokeOnCompletion { if (it != null) downloadError = it }

        //abilita la progress bar e nasconde la scritta
        txtMessage.visibility = View.GONE
        progress.visibility = View.VISIBLE
        // Keeps the progress bar above the PDF view while loading.
        progress.bringToFront()

        // carico il pdf da stream
        try {
            pdfView.maxZoom = 10f
            pdfView
                    .fromStream(FileInputStream(pathfile))
                    .onDraw { canvas, pageWidth, pageHeight, _ ->
                        if (page.links.size > 0 || page.videos.size > 0) {
                            // pageWidth and pageHeight already include the zoom. Example: pageWidth
                            // 1080 (540 at zoom 2) and page.width 540 give factorX 2, so a link at
                            // x 100 is drawn at 200.
                            val factorX = pageWidth / page.width
                            val factorY = pageHeight / page.height

                            //se la pagina e' piu' bassa della vista, viene salvata la differenza di altezza
                            if (pdfView.height > pageHeight) {
                                diffHeight = pdfView.height - pageHeight
                            }
                            else {
                                diffHeight = 0f
                            }
                            setLinks(canvas!!, page.links, factorX, factorY)
                            // Video areas are only recorded for hit-testing, never drawn.
                            setVideos(page.videos, factorX, factorY)
                        }
                    }
                    .onLongPress { callback.onLongTap() }
                    .onTap {
                        // Links take precedence over videos. A tap on neither is passed to the
                        // callback.
                        val positionLink = withinLink(it.x,it.y)
                        if (positionLink == null) {
                            val positionVideo = withinVideo(it.x, it.y)
                            if (positionVideo != null)
                                openVideo(page, positionVideo)
                            else
                                callback.onTap()
                        }
                        else {
                            val link = page.links[positionLink]
                            val href = link.href
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
                            try {
                                context?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(context, "Não foi possível abrir o link.", Toast.LENGTH_SHORT).show()
                            }
                        }
                        // Returning true marks the tap as handled.
                        true
                    }
                    .onError { showError(it, pathfile) }
                    .onLoad {
                        progress.visibility = View.GONE
                        txtMessage.visibility = View.GONE
                        pdfView.setNightMode(nightMode)
                        Log.d("Debug", "PdfViewFragment::onLoad::" + pathfile)
                    }
                    .load()
        } catch (ex: FileNotFoundException) {
            //viene schedulato un task fra 3 secondi per ricaricare il pdf
            Log.e("Debug", "PdfViewFragment::loadPdf::FileNotFoundException::" + ex.message + " pathfile=" + pathfile)
            // Retries every 3 seconds, a timer each that ends after its one run, until the file can
            // be opened or its download fails. The reload is posted to the UI thread and skipped once
            // the fragment has no activity.
            val timer = Timer("timerLoadPdf", false)
            timer.schedule(3000) {
                timer.cancel()
                activity?.runOnUiThread { downloadError?.let { showError(it, pathfile) } ?: loadPdf() }
            }
        } catch (e: Exception) {
            showError(e, pathfile)
        }
    }

    // A document that can't be read fails later, in PDFView's onError, and ends here too.
    private fun showError(e: Throwable, pathfile: String) {
        // se si verifica un errore viene visualizzato il messaggio
        Log.e("Debug", "PdfViewFragment::loadPdf::error::" + e.message + " pathfile=" + pathfile)
        txtMessage.visibility = View.VISIBLE
        txtMessage.bringToFront()
        progress.visibility = View.GONE
        Crashlytics.logException(e)
    }

    private fun setLinks(canvas: Canvas, links: List<Link>, factorX: Float, factorY: Float) {
        // Rebuilt on every draw, so only rects from the latest drawn page are hit-tested. Each
        // rect's index matches its index in page.links.
        linksRect = ArrayList()
        for (link in links) {
            val paint = Paint()
            paint.isAntiAlias = true
            paint.strokeWidth = 2f
            paint.style = Paint.Style.STROKE

            // Colour ints are signed and any opaque colour is negative, so fill is used only for a
            // non-zero colour whose alpha is below 0x80.
            if (ContextCompat.getColor(context!!, R.color.fill_border_color) > 0) {
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.color = ContextCompat.getColor(context!!, R.color.fill_border_color)
            } else {
                paint.style = Paint.Style.STROKE
                paint.color = ContextCompat.getColor(context!!, R.color.link_border_color)
            }

            val posX = link.x * factorX
            val posY = link.y * factorY
            // Example: x 100, width 50, factor 2 gives left 200 and right 300.
            val right = posX + link.width * factorX
            val bottom = posY + link.height * factorY
            val r = RectF(posX, posY, right, bottom)

            canvas.drawRect(r, paint)
            linksRect!!.add(r)
        }
    }

    private fun setVideos(videos: List<Video>, factorX: Float, factorY: Float) {
        videosRect = ArrayList()
        for (video in videos) {
            val posX = video.x * factorX
            val posY = video.y * factorY
            val right = posX + video.width * factorX
            val bottom = posY + video.height * factorY
            val r = RectF(posX, posY, right, bottom)

            videosRect!!.add(r)
        }
    }

    /**
     * The first rect containing the point wins. Returns null when none does.
     */
    private fun withinList(list: ArrayList<RectF>, x: Float, y: Float): Int? {
        var position: Int? = null
        // Tap coordinates are view-relative, so the current scroll offsets are removed to reach
        // the coordinate space in which onDraw recorded the rects.
        val xP = x - pdfView.currentXOffset
        val yP = y - pdfView.currentYOffset
        for (i in 0 until list.size) {
            val r = list[i]
            if (xP >= r.left && xP <= r.right && yP >= r.top && yP <= r.bottom) {
                position = i
                break
            }
        }

        return position
    }

    /**
     * Null until the first draw, so taps before that fall through to the callback.
     */
    private fun withinVideo(x: Float, y: Float): Int? =
        videosRect?.let { withinList(it, x, y) }

    private fun withinLink(x: Float, y: Float): Int? =
        linksRect?.let { withinList(it, x, y) }

    private fun openVideo(page: Page, position: Int) {
        val video = page.videos[position]
        val bundle = Bundle()
        val intent = Intent(context, VideoActivity::class.java)
        bundle.putInt("id_video", video.dbId)
        bundle.putString("cd", page.cd)
        bundle.putString("ed", page.ed)
        bundle.putString("video_id", video.video_id)
        bundle.putInt("online", video.online)
        bundle.putString("href", video.href)
        intent.putExtras(bundle)
        context!!.startActivity(intent)
    }

    interface OnPdfReaderListener {
        fun onTap()
        fun onLongTap()
    }
}
