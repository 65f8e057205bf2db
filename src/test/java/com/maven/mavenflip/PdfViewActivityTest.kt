package com.maven.mavenflip

import android.app.SearchManager
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.downloader.pdf.PdfFileUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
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
        for (position in 2 downTo 0) {
            activity.viewPager.currentItem = position
            activity.fragment(position).waitLoaded()
        }
        val fragment = activity.fragment(0)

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

    @Test
    fun opensLinksAndVideos() {
        storeIssue("um")
        val db = app.datasourcereadonly.writableDatabase
        db.execSQL("INSERT INTO link VALUES (1, 60, 80, 120, 40, 'https://mavenflip.example/anuncio')")
        db.execSQL("INSERT INTO link VALUES (1, 60, 200, 120, 40, '')")
        db.execSQL("INSERT INTO video VALUES (7, 1, 'v7', 60, 400, 300, 200, 1, 'https://mavenflip.example/v7.mp4')")
        val activity = startReader()
        val fragment = activity.fragment(0)
        fragment.waitLoaded()
        fragment.draw()
        val scale = fragment.pdfView.width / 600f
        for ((expected, drawn) in listOf(RectF(60f, 80f, 180f, 120f) to fragment.linksRect!![0], RectF(60f, 400f, 360f, 600f) to fragment.videosRect!![0]))
            assertArrayEquals(floatArrayOf(expected.left, expected.top, expected.right, expected.bottom).map { it * scale }.toFloatArray(),
                floatArrayOf(drawn.left, drawn.top, drawn.right, drawn.bottom), 0.5f)

        tap(fragment.pdfView, 100 * scale, 100 * scale)
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://mavenflip.example/anuncio", link.dataString)

        tap(fragment.pdfView, 200 * scale, 500 * scale)
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertEquals("v7", video.getStringExtra("video_id"))
        assertEquals(1, video.getIntExtra("online", 0))
        val player = Robolectric.buildActivity(VideoActivity::class.java, video).setup().get()
        assertEquals("https://mavenflip.example/v7.mp4", shadowOf(player.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView).videoURIString)

        // No app opens an empty link: a toast, and the reader stays.
        shadowOf(app).checkActivities(true)
        tap(fragment.pdfView, 100 * scale, 220 * scale)
        assertEquals("Não foi possível abrir o link.", ShadowToast.getTextOfLatestToast())

        tap(fragment.pdfView, 500 * scale, 700 * scale)
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun opensALinkOnAZoomedPageShorterThanTheView() {
        storeIssue("um")
        app.datasourcereadonly.writableDatabase.execSQL("INSERT INTO link VALUES (1, 60, 80, 120, 40, 'https://mavenflip.example/anuncio')")
        val fragment = startReader().fragment(0)
        fragment.waitLoaded()
        fragment.pdfView.zoomTo(1.5f)
        fragment.draw()
        val scale = fragment.pdfView.width / 600f * 1.5f
        assertTrue(fragment.pdfView.height > 800 * scale)
        tap(fragment.pdfView, 150 * scale, 100 * scale + fragment.pdfView.currentYOffset)
        assertEquals("https://mavenflip.example/anuncio", shadowOf(fragment.requireActivity()).nextStartedActivity?.dataString)
    }

    @Test
    fun togglesFavoriteAndNightModeAndShares() {
        storeIssue("um", "dois")
        val activity = startReader()
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar)
        fun favoriteIcon() = shadowOf(bottomBar.menu.getItem(1).icon).createdFromResId
        fun storedFavority() = app.datasourcereadonly.getAllPage(1, false)[0].favority

        bottomBar.findViewById<View>(R.id.nav_favorite).performClick()
        assertEquals(R.drawable.ic_favorite, favoriteIcon())
        assertEquals(1, storedFavority())
        activity.viewPager.currentItem = 1
        assertEquals(R.drawable.ic_favorite_no_selected, favoriteIcon())
        activity.viewPager.currentItem = 0
        bottomBar.findViewById<View>(R.id.nav_favorite).performClick()
        assertEquals(R.drawable.ic_favorite_no_selected, favoriteIcon())
        assertEquals(0, storedFavority())

        activity.viewPager.currentItem = 1
        bottomBar.findViewById<View>(R.id.nav_mode_view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.viewPager.currentItem)
        assertTrue(activity.fragment(0).nightMode && activity.fragment(1).nightMode)
        assertEquals(R.drawable.ic_normal_view_mode, shadowOf(bottomBar.menu.getItem(3).icon).createdFromResId)
        bottomBar.findViewById<View>(R.id.nav_mode_view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.fragment(1).nightMode)
        assertEquals(R.drawable.ic_night_mode, shadowOf(bottomBar.menu.getItem(3).icon).createdFromResId)

        shadowOf(activity).clickMenuItem(R.id.nav_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Veja esta página: https://mavenflip.example/ler?ed=1&ipg=2",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun picksAPageByThumbnailAndByIndex() {
        storeIssue("um", "dois", "três")
        app.datasourcereadonly.writableDatabase.execSQL("INSERT INTO issue_index VALUES (1, 'Capa', 0), (1, 'Entrevista', 1)")
        val activity = startReader()
        activity.viewPager.currentItem = 1
        val choose = activity.findViewById<View>(R.id.pagerPdfBottomBar).findViewById<View>(R.id.nav_choose_book)
        choose.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
        fun item(label: String) = (0 until picker.childCount).map(picker::getChildAt).first { it.findViewById<TextView>(R.id.pdfReaderPagesLabel).text == label }
        assertEquals(1, picker.currentItem)

        item("3").performClick()
        assertEquals(2, activity.viewPager.currentItem)
        assertEquals(View.GONE, (picker.parent as View).visibility)

        choose.performClick()
        activity.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, picker.adapter!!.count)
        item("Entrevista").performClick()
        assertEquals(1, activity.viewPager.currentItem)

        choose.performClick()
        val fragment = activity.fragment(1)
        fragment.waitLoaded()
        tap(fragment.pdfView, 10f, 10f)
        assertEquals(View.GONE, (picker.parent as View).visibility)
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun readsAloudThisPageToTheEndAndStops() {
        storeIssue("um", "dois", "três")
        val activity = startReader()
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar)
        val playBar = activity.findViewById<View>(R.id.playBar)
        fun read(): ShadowTextToSpeech {
            bottomBar.findViewById<View>(R.id.nav_dynamic_read).performClick()
            return engine()
        }

        var tts = read()
        assertEquals("um", tts.lastSpokenText)
        assertEquals(View.VISIBLE, playBar.visibility)
        assertFalse(bottomBar.menu.getItem(0).isEnabled)
        assertFalse(activity.viewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, playBar.visibility)
        assertTrue(bottomBar.menu.getItem(0).isEnabled)

        activity.viewPager.currentItem = 1
        read()
        activity.findViewById<View>(R.id.btn_read_end).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, activity.viewPager.currentItem)
        tts = engine()
        assertEquals("três", tts.lastSpokenText)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, playBar.visibility)
        assertEquals(2, activity.viewPager.currentItem)

        tts = read()
        activity.findViewById<View>(R.id.btn_stop_read).performClick()
        assertTrue(tts.isShutdown)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, playBar.visibility)
    }

    @Test
    fun searchesTheIssueText() {
        storeIssue("um", "dois", "Uma ZEBRA no zoológico")
        val controller = Robolectric.buildActivity(PdfViewActivity::class.java,
            Intent(app, PdfViewActivity::class.java).putExtra("id_issue", 1)).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.pagerPdfBottomBar).findViewById<View>(R.id.nav_search).performClick()
        assertEquals(1, App.actualIssue!!.dbId)
        fun search(query: String): SearchActivity {
            controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(PdfViewActivity.SEARCH_RESULT, started.requestCode)
            return Robolectric.buildActivity(SearchActivity::class.java, started.intent).setup().get()
        }

        val nothing = search("girafa")
        assertEquals(0, (nothing.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).count)
        shadowOf(activity).receiveResult(nothing.intent, shadowOf(nothing).resultCode, shadowOf(nothing).resultIntent)
        assertEquals(0, activity.viewPager.currentItem)

        val found = search("zebra")
        val list = found.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(1, list.count)
        shadowOf(list).performItemClick(0)
        shadowOf(activity).receiveResult(found.intent, shadowOf(found).resultCode, shadowOf(found).resultIntent)
        assertEquals(2, activity.viewPager.currentItem)
    }
}

/** The last TextToSpeech made, once its engine has reported ready. */
fun engine(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
    it.onInitListener.onInit(TextToSpeech.SUCCESS)
}
