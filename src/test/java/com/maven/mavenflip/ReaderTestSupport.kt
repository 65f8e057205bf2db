package com.maven.mavenflip

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import com.maven.mavenflip.model.Page
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

// What the reader tests share: an issue stored as the app stores it, the reader started as the app starts it.

val app get() = RuntimeEnvironment.getApplication() as MavenFlipApp

fun writePdf(file: File) {
    file.parentFile!!.mkdirs()
    PDDocument().use { it.addPage(PDPage(PDRectangle(600f, 800f))); it.save(file) }
}

/** Issue 1 ("ed1") with a page of 600 x 800 a text, ids from 1, each PDF on disk where the reader looks. */
fun storeIssue(vararg texts: String) {
    val db = app.datasourcereadonly.writableDatabase
    db.execSQL("INSERT INTO issue VALUES (1, 'ed1', 'Edição 1', 'https://mavenflip.example/ler?ed=1')")
    texts.forEachIndexed { i, text ->
        db.execSQL("INSERT INTO page (id, issue_id, ed, cd, pdf, text_content, width, height) VALUES (?, 1, 'ed1', 'mavenflip', ?, ?, 600, 800)",
            arrayOf<Any>(i + 1, "p${i + 1}.pdf", text))
        writePdf(File(PdfFileUtil.getPdfPath(app, "p${i + 1}.pdf", "ed1")))
    }
}

fun startReader(intent: Intent = Intent().putExtra("id_issue", 1)): PdfViewActivity =
    Robolectric.buildActivity(PdfViewActivity::class.java, intent.setClass(app, PdfViewActivity::class.java)).setup().get()

/** Runs the main looper until the condition holds; PDFView decodes and renders on threads of its own. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun PdfViewActivity.fragment(position: Int): PdfViewFragment = supportFragmentManager.fragments
    .filterIsInstance<PdfViewFragment>().first { it.arguments!!.getSerializable("page") as Page === pages[position] }

val PdfViewFragment.pdfView: PDFView get() = requireView().findViewById(R.id.readerPdfView)

fun PdfViewFragment.waitLoaded() = waitFor { progress.visibility == View.GONE }

/** Robolectric draws no window: draws the page until PDFView's onDraw has run. */
fun PdfViewFragment.draw() = waitFor {
    pdfView.draw(Canvas(Bitmap.createBitmap(pdfView.width, pdfView.height, Bitmap.Config.ARGB_8888)))
    linksRect != null
}

fun tap(view: View, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout().toLong()))
}
