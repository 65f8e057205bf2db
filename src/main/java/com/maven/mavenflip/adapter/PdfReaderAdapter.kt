package com.maven.mavenflip.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.maven.mavenflip.PdfViewFragment
import com.maven.mavenflip.model.Page

/**
 * One PdfViewFragment a page. Fragments are not kept across adapters, so a new adapter makes new
 * fragments, and each gets the activity's current night mode as it attaches.
 */
@Suppress("DEPRECATION")
class PdfReaderAdapter(fm: FragmentManager, private val isOnline: Boolean, private val pages: List<Page>) :
    FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment = PdfViewFragment().apply {
        arguments = Bundle().apply {
            putSerializable("page", pages[position])
            putBoolean("online", isOnline)
        }
    }
}
