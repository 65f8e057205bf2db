package com.maven.mavenflip

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video

/**
 * The editions stored on the device: issues, their pages (with links and videos) and indexes.
 * Pages come in id order, which is their pager order.
 */
class DataSource(context: Context) : SQLiteOpenHelper(context, "mavenflip.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        SCHEMA.forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getIssue(id: Int): Issue =
        select("SELECT id, ed, titulo, linkshare FROM issue WHERE id = ?", id) {
            Issue(it.getInt(0), it.getString(1), it.getString(2), it.getString(3))
        }.first()

    /** withMedia also loads each page's links and videos. */
    fun getAllPage(issueDbId: Int, withMedia: Boolean): List<Page> = pages("issue_id", issueDbId, withMedia)

    fun getAllIndex(issueId: Int): List<Index> =
        select("SELECT titulo, page FROM issue_index WHERE issue_id = ? ORDER BY page", issueId) {
            Index(it.getString(0), it.getInt(1))
        }

    /** The page, read again, with its stored text in textContent. */
    fun getPageText(pageId: Int): Page = pages("id", pageId, false).first()

    fun updatePage(page: Page) {
        writableDatabase.execSQL("UPDATE page SET favority = ? WHERE id = ?", arrayOf(page.favority, page.pageId))
    }

    private fun pages(column: String, id: Int, withMedia: Boolean): List<Page> =
        select("SELECT id, ed, cd, pdf, text_url, text_content, favority, width, height FROM page WHERE $column = ? ORDER BY id", id) {
            val pageId = it.getInt(0)
            Page(pageId, it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5) ?: "",
                it.getInt(6), it.getFloat(7), it.getFloat(8),
                if (!withMedia) listOf() else select("SELECT x, y, width, height, href FROM link WHERE page_id = ?", pageId) { l ->
                    Link(l.getFloat(0), l.getFloat(1), l.getFloat(2), l.getFloat(3), l.getString(4))
                },
                if (!withMedia) listOf() else select("SELECT id, video_id, x, y, width, height, online, href FROM video WHERE page_id = ?", pageId) { v ->
                    Video(v.getInt(0), v.getString(1), v.getFloat(2), v.getFloat(3), v.getFloat(4), v.getFloat(5), v.getInt(6), v.getString(7))
                })
        }

    private fun <T> select(sql: String, id: Int, row: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, arrayOf(id.toString())).use { cursor ->
            generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList()
        }

    companion object {
        val SCHEMA = listOf(
            "CREATE TABLE issue (id INTEGER PRIMARY KEY, ed TEXT NOT NULL, titulo TEXT, linkshare TEXT)",
            "CREATE TABLE page (id INTEGER PRIMARY KEY, issue_id INTEGER NOT NULL, ed TEXT NOT NULL, cd TEXT NOT NULL, " +
                "pdf TEXT NOT NULL, text_url TEXT, text_content TEXT, favority INTEGER NOT NULL DEFAULT 0, width REAL, height REAL)",
            "CREATE TABLE link (page_id INTEGER NOT NULL, x REAL, y REAL, width REAL, height REAL, href TEXT NOT NULL)",
            "CREATE TABLE video (id INTEGER PRIMARY KEY, page_id INTEGER NOT NULL, video_id TEXT, x REAL, y REAL, width REAL, height REAL, " +
                "online INTEGER NOT NULL DEFAULT 0, href TEXT)",
            "CREATE TABLE issue_index (issue_id INTEGER NOT NULL, titulo TEXT NOT NULL, page INTEGER NOT NULL)"
        )
    }
}
