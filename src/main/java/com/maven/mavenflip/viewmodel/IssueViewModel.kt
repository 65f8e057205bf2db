package com.maven.mavenflip.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.IssueFull
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/**
 * Reads editions from the publisher's server: R.string.server, unless the "server" setting (shared
 * preferences "settings") points elsewhere. An edition is ED/issue.json there; its pdf and textURL
 * may be relative to it.
 */
class IssueViewModel(application: Application) : AndroidViewModel(application) {

    private val server: String
        get() = getApplication<Application>().let {
            it.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server", null) ?: it.getString(R.string.server)
        }

    /** The edition's pages, with links and videos, and its indexes; nothing is emitted when it can't be read. */
    fun getPages(ed: String): LiveData<IssueFull> {
        val data = MutableLiveData<IssueFull>()
        val url = URL(URL(server), "$ed/issue.json")
        thread {
            try {
                val json = JSONObject(url.readText())
                data.postValue(IssueFull(json.getJSONArray("pages").map { page(url, it) },
                    json.getJSONArray("indexes").map { Index(it.getString("titulo"), it.getInt("page")) }))
            } catch (e: Exception) {
                Log.e("Debug", "IssueViewModel::getPages::" + e.message)
            }
        }
        return data
    }

    /** The page's text, or "" when it can't be read. */
    fun getPageText(url: String): LiveData<String> {
        val data = MutableLiveData<String>()
        thread {
            data.postValue(try { URL(url).readText() } catch (e: IOException) { "" })
        }
        return data
    }

    private fun page(base: URL, json: JSONObject) = Page(
        json.getInt("pageId"), json.getString("ed"), json.getString("cd"),
        URL(base, json.getString("pdf")).toString(),
        if (json.has("textURL")) URL(base, json.getString("textURL")).toString() else null,
        "", json.optInt("favority"), json.float("width"), json.float("height"),
        json.optJSONArray("links").map { Link(it.float("x"), it.float("y"), it.float("width"), it.float("height"), it.getString("href")) },
        json.optJSONArray("videos").map {
            Video(it.optInt("dbId"), it.optString("video_id"), it.float("x"), it.float("y"), it.float("width"),
                it.float("height"), it.optInt("online"), it.optString("href"))
        })

    private fun JSONObject.float(name: String) = getDouble(name).toFloat()

    private fun <T> JSONArray?.map(item: (JSONObject) -> T): List<T> =
        (0 until (this?.length() ?: 0)).map { item(this!!.getJSONObject(it)) }
}
