package com.maven.mavenflip

import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfViewActivityTest {

    @Test
    fun opensAnIssueOfflineAndTogglesTheBars() {
        storeIssue("um", "dois", "três")
        val activity = startReader(Intent().putExtra("id_issue", 1).putExtra("page_number", 2))

        assertEquals(3, activity.viewPager.adapter!!.count)
        assertEquals("Edição 1", activity.supportActionBar!!.subtitle)
        assertEquals(2, activity.viewPager.currentItem)
        val fragment = activity.fragment(2)
        fragment.waitLoaded()

        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar)
        tap(fragment.pdfView, 10f, 10f)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, bottomBar.visibility)
        tap(fragment.pdfView, 10f, 10f)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, bottomBar.visibility)
    }

    @Test
    fun retriesAMissingPdfAndShowsTheMessageForABrokenOne() {
        storeIssue("um", "dois")
        val missing = File(PdfFileUtil.getPdfPath(app, "p1.pdf", "ed1"))
        missing.delete()
        File(PdfFileUtil.getPdfPath(app, "p2.pdf", "ed1")).writeText("não é um PDF")
        val activity = startReader()

        val broken = activity.fragment(1)
        waitFor { broken.requireView().findViewById<View>(R.id.pdfViewMessage).visibility == View.VISIBLE }
        assertEquals(View.GONE, broken.progress.visibility)

        val first = activity.fragment(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, first.progress.visibility)
        writePdf(missing)
        first.waitLoaded()
    }
}
