package com.maven.mavenflip

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.maven.mavenflip.util.MavenFlipBaseActivity

/**
 * Lists the pages of App.actualIssue whose stored text holds the query, case aside. The chosen one
 * goes back to the reader as page_number, its pager position.
 */
class SearchActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val query = intent.getStringExtra(SearchManager.QUERY).orEmpty()
        val datasource = (applicationContext as MavenFlipApp).datasourcereadonly
        val pages = datasource.getAllPage(App.actualIssue!!.dbId, false)
        val found = pages.indices.filter { pages[it].textContent.contains(query, ignoreCase = true) }
        supportActionBar?.title = query
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, found.map { "Página ${it + 1}" })
        list.setOnItemClickListener { _, _, i, _ ->
            setResult(RESULT_OK, Intent().putExtra("page_number", found[i]))
            finish()
        }
        setContentView(list)
        if (found.isEmpty())
            Toast.makeText(this, "Nenhuma página encontrada.", Toast.LENGTH_LONG).show()
    }
}
