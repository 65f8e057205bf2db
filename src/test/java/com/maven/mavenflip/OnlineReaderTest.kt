package com.maven.mavenflip

import android.content.Intent
import android.view.View
import com.maven.mavenflip.model.Issue
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class OnlineReaderTest {

    // The publisher's server: a static file server over a folder of editions, on this machine.
    private val root = Files.createTempDirectory("editions").toFile()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().copyTo(it) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun opensAnIssueFromTheServer() {
        File(root, "ed9").mkdirs()
        File(root, "ed9/issue.json").writeText("""{"pages": [
            {"pageId": 91, "ed": "ed9", "cd": "mavenflip", "pdf": "p1.pdf", "textURL": "p1.txt", "width": 600, "height": 800,
             "links": [{"x": 1, "y": 2, "width": 3, "height": 4, "href": "https://mavenflip.example/a"}],
             "videos": [{"dbId": 5, "video_id": "v5", "x": 6, "y": 7, "width": 8, "height": 9, "online": 1, "href": "https://mavenflip.example/v5.mp4"}]},
            {"pageId": 92, "ed": "ed9", "cd": "mavenflip", "pdf": "p2.pdf", "width": 600, "height": 800},
            {"pageId": 93, "ed": "ed9", "cd": "mavenflip", "pdf": "p3.pdf", "width": 600, "height": 800}],
            "indexes": [{"titulo": "Capa", "page": 0}]}""")
        writePdf(File(root, "ed9/p1.pdf"))
        writePdf(File(root, "ed9/p2.pdf"))
        app.getSharedPreferences("settings", 0).edit().putString("server", "http://localhost:${server.address.port}/").commit()

        val activity = startReader(Intent().putExtra("online", true).putExtra("issue", Issue(9, "ed9", "Online", null)))
        waitFor { activity.viewPager.adapter != null }
        assertEquals(3, activity.viewPager.adapter!!.count)
        assertEquals("https://mavenflip.example/a", activity.pages[0].links[0].href)
        assertEquals("https://mavenflip.example/v5.mp4", activity.pages[0].videos[0].href)
        assertEquals("Capa", activity.indexes[0].titulo)
        activity.fragment(0).waitLoaded()
        activity.fragment(1).waitLoaded()

        // p1.txt is not on the server: an empty text, a toast and nothing spoken.
        activity.findViewById<View>(R.id.nav_dynamic_read).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Erro ao baixar o áudio. Verifique a internet.", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())

        // p3.pdf is not on the server either: the message, in place of the spinner.
        activity.viewPager.currentItem = 2
        val missing = activity.fragment(2)
        waitFor { missing.requireView().findViewById<View>(R.id.pdfViewMessage).visibility == View.VISIBLE }
        assertEquals(View.GONE, missing.progress.visibility)
    }
}
