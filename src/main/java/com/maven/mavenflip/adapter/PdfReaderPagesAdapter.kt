package com.maven.mavenflip.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * The page picker's items. ByPage: each page's thumbnail (its PDF, where it is already on disk) and
 * number; ByIndex: each index entry's title. A tap hands the reader position to the listener.
 */
class PdfReaderPagesAdapter(
    private val context: Context,
    private val pages: List<Page>,
    private val indexes: List<Index>,
    private val typeView: TypeView,
    cd: String,
    private val isOnline: Boolean,
    private val listener: OnPdfReaderPagesListener
) : PagerAdapter() {

    enum class TypeView { ByPage, ByIndex }

    interface OnPdfReaderPagesListener {
        fun onPageSelected(position: Int)
    }

    private val thumbnails = ArrayList<PDFView>()

    override fun getCount(): Int = if (typeView == TypeView.ByPage) pages.size else indexes.size

    // Several thumbnails side by side.
    override fun getPageWidth(position: Int): Float = 0.3f

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = LayoutInflater.from(context).inflate(R.layout.item_pdf_reader_pages, container, false)
        val thumbnail = item.findViewById<PDFView>(R.id.pdfReaderPagesThumbnail)
        val label = item.findViewById<TextView>(R.id.pdfReaderPagesLabel)
        val target = if (typeView == TypeView.ByPage) {
            val page = pages[position]
            val path = if (isOnline) PdfFileUtil.getPdfPathTemporary(context, page.pdf)
                       else PdfFileUtil.getPdfPath(context, page.pdf, page.ed)
            try {
                thumbnail.fromStream(FileInputStream(path)).load()
                thumbnails.add(thumbnail)
            } catch (ex: FileNotFoundException) {
                // Not downloaded yet: the number alone.
            }
            label.text = (position + 1).toString()
            position
        } else {
            thumbnail.visibility = View.GONE
            label.text = indexes[position].titulo
            indexes[position].page
        }
        item.setOnClickListener { listener.onPageSelected(target) }
        container.addView(item)
        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /** Releases the thumbnails' documents and renderers. */
    fun dispose() {
        thumbnails.forEach { it.recycle() }
        thumbnails.clear()
    }
}
