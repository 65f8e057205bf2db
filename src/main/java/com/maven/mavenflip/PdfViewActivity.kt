/*
 * Shows an issue's pages in a swiping pager and adds reading tools around it. Page and index data
 * come from an IssueViewModel when online, or from the app's read-only datasource when offline.
 * Once that data is set, completeData wires the pager, bottom bar and action bar. The bottom bar
 * drives search, a page-picker overlay inflated once from a ViewStub, favourite toggling, night
 * mode (applied by rebuilding the adapter) and text-to-speech through SpeechUtil. Speech callbacks
 * lock and unlock the UI through startedRead and stoppedRead. In read-to-end mode, each finished
 * page advances the pager and starts a new speech for the next page.
 */
package com.maven.mavenflip

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.adapter.PdfReaderAdapter
import com.maven.mavenflip.adapter.PdfReaderPagesAdapter
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.MavenFlipBaseActivity
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.pagetransformer.CarouselEffectTransformer
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer
import com.maven.mavenflip.viewmodel.IssueViewModel

/**
 * Page fragments report taps here; onAttachFragment hands each PdfViewFragment this listener
 * together with the current night-mode flag.
 */
class PdfViewActivity : MavenFlipBaseActivity(), PdfViewFragment.OnPdfReaderListener {

    /**
     * When true, finishing a page's speech moves the pager on and reads the next page. The two
     * play-bar mode buttons set it, and the default false reads only the current page.
     */
    var readUntilEnd: Boolean = false
    /**
     * Loaded from the R.string.cd resource in openData and passed unchanged to every
     * PdfReaderPagesAdapter.
     */
    private lateinit var cd: String
    /**
     * Pager positions are used directly as indexes into this list in getFav, setFav, openShare,
     * getPage and the speech code, so its order must match the PdfReaderAdapter built from it.
     */
    lateinit var pages: List<Page>
    lateinit var indexes: List<Index>
    private lateinit var actualIssue: Issue
    /**
     * Reassigned on every openChoosePages call but registered only on the first inflate;
     * calculateChoosePagesView removes it after its first run.
     */
    private lateinit var listenerChoosePages: ViewTreeObserver.OnGlobalLayoutListener
    /**
     * Null until the first read and replaced on each startSpeech, which is why the stop paths use
     * safe calls.
     */
    var speechUtil: SpeechUtil? = null

    internal val viewPager by lazy { findViewById<CustomViewPager>(R.id.pagerPdf) }

    private val bottomBar by lazy { findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar) }
    private val viewStub by lazy { findViewById<ViewStub>(R.id.pagerPdfLayerChoosePages) }
    private val layoutMain by lazy { findViewById<FrameLayout>(R.id.pagerPdfLayoutMain) }
    private val btnThisPage by lazy { findViewById<Button>(R.id.btn_read_this_page) }
    private val btnToEnd by lazy { findViewById<Button>(R.id.btn_read_end) }
    private val btnStopRead by lazy { findViewById<Button>(R.id.btn_stop_read) }
    private val playBar by lazy { findViewById<ViewGroup>(R.id.playBar) }


    /**
     * Read from the "online" extra, defaulting to false. It picks the data source in openData,
     * startRead and done, and is passed to both adapters.
     */
    var isOnline : Boolean = false


    /**
     * Null until the picker is first opened. A ViewStub inflates only once, so later opens just
     * show this same view again.
     */
    private var viewChoosePages: View? = null

    /**
     * Flipped by setModeView. Fragments receive it only in onAttachFragment.
     */
    private var nightMode = false

    override fun onLongTap() {}

    /**
     * Only the share item is handled here; every item still reaches the superclass for its default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.nav_share) {
            openShare()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdf_reader_toolbar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The layout must be set before openData, because completeData resolves the lazy view lookups
     * against it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)
        openData()

        invalidateOptionsMenu()
    }

    override fun onStop() {
        super.onStop()
        // Speech is stopped whenever the activity is no longer visible.
        speechUtil?.stopService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the picker's pager adapter is disposed, and only if the picker was ever inflated.
        val pagerPages = viewChoosePages?.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
        pagerPages?.let { (it.adapter as PdfReaderPagesAdapter).dispose() }
    }

    /**
     * Requires extras: "id_issue" is read always, while "page_number" is optional and becomes null
     * when absent, which makes completeData open at page 0.
     */
    private fun openData() {

        val issueId = intent.extras!!.getInt("id_issue")
        cd = resources.getString(R.string.cd)
        val page_number: Int? = if (intent.extras!!.containsKey("page_number")) {
            intent.extras!!.getInt("page_number")
        } else {
            null
        }
        val datasourcereadonly = (applicationContext as MavenFlipApp).datasourcereadonly

        isOnline = intent.extras!!.getBoolean("online", false)
        // Online, the Issue arrives serialized in the extras and its pages are fetched by its ed.
        // completeData runs inside the observer, so it runs again on every emission.
        if (isOnline) {
            val issue = intent.extras!!.getSerializable("issue") as Issue

            val issueViewModel =
                AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
            issueViewModel.getPages(issue.ed).observe(this, Observer { issueFull ->
                actualIssue = issue
                pages = issueFull.pages
                indexes = issueFull.indexes
                completeData(page_number)

            })
        } else {
            // Offline, everything is read synchronously. Pages are looked up by the issue's dbId,
            // but indexes by the issueId from the extras.
            val issue = datasourcereadonly.getIssue(issueId)
            actualIssue = issue
            pages = datasourcereadonly.getAllPage(issue.dbId, true)
            indexes = datasourcereadonly.getAllIndex(issueId)
            completeData(page_number)
        }


    }

    /**
     * Precondition: pages, indexes and actualIssue are already set. It builds the main pager,
     * keeps the favourite icon in step with the selected page, jumps to the requested page, then
     * sets up the bars and immersive mode.
     */
    private fun completeData(page_number: Int?) {
        viewPager.adapter =
            PdfReaderAdapter(
                supportFragmentManager,
                isOnline,
                pages
            )
        viewPager.setPageTransformer(true, DepthPageTransformer())

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Every page change refreshes the favourite icon for the newly shown page.
            override fun onPageSelected(position: Int) {
                getFav(position)
            }
        })

        // ViewPager does not report onPageSelected when the target equals its current item (for
        // example page_number 0 on a fresh adapter), so getFav is called directly in both
        // branches.
        if (page_number != null) {
            viewPager.setCurrentItem(page_number, true)
            getFav(page_number)
        } else {
            getFav(0)
        }

        openBar()
        toggleImmersiveMode()
    }

    /**
     * Defaults the play bar to "this page" mode, installs the bottom-bar handlers and styles the
     * action bar and system bars.
     */
    private fun openBar() {
        setButton(btnToEnd)
        setButtonSelected(btnThisPage)



        // The two mode buttons form a pair: the chosen one gets the selected style, the other the
        // plain one, mirroring readUntilEnd.
        btnThisPage.setOnClickListener {
            readUntilEnd = false
            setButton(btnToEnd)
            setButtonSelected(btnThisPage)
        }

        btnToEnd.setOnClickListener {
            readUntilEnd = true
            setButtonSelected(btnToEnd)
            setButton(btnThisPage)
        }

        // Stops the service and restores the UI straight away instead of waiting for a speech
        // callback.
        btnStopRead.setOnClickListener {
            speechUtil!!.stopService()
            stoppedRead()
        }


        // Any selection first hides the picker, and the picker item then reopens it. Returning
        // true keeps the tapped item marked as selected.
        bottomBar.setOnNavigationItemSelectedListener { menuItem ->
            closeChoosePages()
            when (menuItem.itemId) {
                R.id.nav_search -> {
                    search()
                }
                R.id.nav_choose_book -> {
                    openChoosePages()
                }
                R.id.nav_dynamic_read -> {
                    startRead()
                }
                R.id.nav_mode_view -> {
                    setModeView()
                }
                // Toggles and saves the current page's favourite flag, then redraws the icon from
                // the updated value.
                R.id.nav_favorite -> {
                    setFav(viewPager.currentItem)
                    getFav(viewPager.currentItem)
                }

            }

            true
        }



        val actionbar = supportActionBar!!
        actionbar.setDisplayHomeAsUpEnabled(true)
        // The subtitle falls back to an empty string when the issue has no titulo.
        if (actualIssue.titulo != null) {
            actionbar.subtitle = actualIssue.titulo
        } else {
            actionbar.subtitle = ""
        }

        actionbar.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // completeData calls toggleImmersiveMode right after this, which replaces the whole
            // visibility value; it keeps these two light flags and adds the fullscreen ones.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("Debug", "PDFVIEWACTIVITY::ACTIVITYRESULTkj $requestCode $resultCode")
        // Only a SEARCH_RESULT with RESULT_OK moves the pager. A missing "page_number" defaults to
        // the current item, which leaves the position unchanged.
        if (requestCode == SEARCH_RESULT && resultCode == Activity.RESULT_OK) {
            val pageNumber = data!!.getIntExtra("page_number", viewPager.currentItem)
            viewPager.setCurrentItem(pageNumber)

        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The search UI hands its query back here (singleTop); SearchActivity lists the pages.
        if (intent.action == Intent.ACTION_SEARCH) {
            // The chosen page comes back through onActivityResult under the same SEARCH_RESULT
            // request code.
            val searchIntent = Intent(this, SearchActivity::class.java)
                .putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY))
            startActivityForResult(searchIntent, SEARCH_RESULT)
        }
    }

    private fun search() {
        // The issue is stored in App.actualIssue before the system search UI opens. That UI starts
        // with an empty, selected query, no app data and no global search.
        App.actualIssue = actualIssue
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchManager.startSearch("", true, componentName, null, false)
    }

    /**
     * Night mode reaches page fragments only through onAttachFragment, so the adapter is replaced.
     * Setting a new adapter resets the pager position, so the current item is saved first and
     * restored afterwards.
     */
    private fun setModeView() {
        nightMode = !nightMode
        val currentItem = viewPager.currentItem
        viewPager.adapter =
            PdfReaderAdapter(
                supportFragmentManager,
                isOnline,
                pages
            )
        viewPager.currentItem = currentItem

        if (nightMode) {
            // Bottom-bar item 3 shows the icon of the other mode: the normal-view icon while in
            // night mode, the night icon otherwise.
            bottomBar.menu.getItem(3).icon =
                ContextCompat.getDrawable(this, R.drawable.ic_normal_view_mode)
        } else {
            bottomBar.menu.getItem(3).icon =
                ContextCompat.getDrawable(this, R.drawable.ic_night_mode)
        }

    }


    /**
     * set a ViewPager from pages with images of book and thumbnails
     */
    private fun openChoosePages() {
        listenerChoosePages = ViewTreeObserver.OnGlobalLayoutListener {
            calculateChoosePagesView()
        }
        // The first open inflates the stub, registers the one-shot positioning listener, wires the
        // tabs and configures the picker pager. Later opens only show the picker again.
        if (viewChoosePages == null) {
            viewChoosePages = viewStub.inflate()
            viewChoosePages!!.viewTreeObserver.addOnGlobalLayoutListener(listenerChoosePages)
            val tabLayoutType: TabLayout = viewChoosePages!!.findViewById(R.id.pdfReaderPagesTabLayout)

            tabLayoutType.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {

                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // The adapter is rebuilt for the selected tab's view type. The picker already
                    // exists here, so openChoosePages then just shows it and syncs its position.
                    viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager).adapter = getAdapterPages(tabLayoutType)
                    openChoosePages()
                }
            })

            val pagesViewPager = viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            // Unclipped children, a 5 px margin and three offscreen pages let neighbouring
            // thumbnails stay visible beside the current one for the carousel transformer.
            pagesViewPager.clipChildren = false
            pagesViewPager.pageMargin = 5
            pagesViewPager.offscreenPageLimit = 3
            pagesViewPager.setPageTransformer(
                false,
                CarouselEffectTransformer(this)
            )

            pagesViewPager.adapter = getAdapterPages(tabLayoutType)
            // The picker starts on the page the main pager is showing.
            pagesViewPager.currentItem = viewPager.currentItem

        } else {
            viewChoosePages!!.visibility = View.VISIBLE
            val pagesViewPager = viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            pagesViewPager.currentItem = viewPager.currentItem
        }
    }

    /**
     * A tap closes an open picker first; only when no picker is visible does it show or hide the
     * bars.
     */
    override fun onTap() {
        if (viewChoosePages != null && viewChoosePages!!.visibility == View.VISIBLE) {
            closeChoosePages()
        } else {
            toggleBars()
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is PdfViewFragment) {
            // This is how each page fragment receives the listener and the night-mode value in
            // force when it attaches.
            fragment.setProperties(this, nightMode)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Immersive mode is reapplied on every focus change, both gained and lost.
        toggleImmersiveMode()
        Log.d("Debug", "onWindowFocusChanged::HERE")
    }

    /**
     * The main layout's bottom margin tracks the bottom bar: 55 dp while the bar is shown and 0
     * when it is hidden, so the bar never covers the page.
     */
    private fun toggleBars() {
        val actionBar = supportActionBar!!
        if (actionBar.isShowing) {
            actionBar.hide()
            bottomBar.visibility = View.GONE
            layoutMain.setMargins(bottomMarginDp = 0)
        } else {
            actionBar.show()
            bottomBar.visibility = View.VISIBLE
            layoutMain.setMargins(bottomMarginDp = 55)
        }

    }

    /**
     * Hides the status and navigation bars and keeps the light-bar flags. From KitKat on, sticky
     * immersive lets the bars reappear briefly on a swipe.
     */
    private fun toggleImmersiveMode() {
        var uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        window.decorView.systemUiVisibility = uiOptions
        Log.d("Debug", "IMMERSIVE MODE ON")
    }

    /**
     * Bottom-bar item 1 shows the filled icon only when favority equals 1; any other value shows
     * the unselected icon.
     */
    private fun getFav(position: Int) {
        if (pages[position].favority == 1)
            bottomBar.menu.getItem(1).icon =
                ContextCompat.getDrawable(this, R.drawable.ic_favorite)
        else
            bottomBar.menu.getItem(1).icon =
                ContextCompat.getDrawable(this, R.drawable.ic_favorite_no_selected)
    }

    /**
     * Any value other than 1 becomes 1, and 1 becomes 0. The change is written through the
     * datasource in both online and offline mode.
     */
    private fun setFav(position: Int) {
        val page = pages[position]
        page.favority = if (page.favority == 1) 0 else 1
        (applicationContext as MavenFlipApp).datasourcereadonly.updatePage(page)

    }

    private fun openShare() {
        val page = pages[viewPager.currentItem]
        // Example: a linkshare of "x?a=1" and a pageId of 12 give "x?a=1&ipg=12", which is then
        // prefixed with the otherMsg string and a space.
        val shareText = actualIssue.linkshare + "&ipg=" + page.pageId

        val shareStr = resources.getString(R.string.otherMsg) + " " + shareText
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr)
        startActivity(Intent.createChooser(shareIntent, "Share using generico"))
    }

    /**
     * Tab 0 builds a by-page list and any other tab a by-index list. Picking an entry moves the
     * main pager to that position and hides the picker.
     */
    private fun getAdapterPages(tabLayoutType: TabLayout): PdfReaderPagesAdapter =
        PdfReaderPagesAdapter(
            this@PdfViewActivity,
            pages,
            indexes,
            if (tabLayoutType.selectedTabPosition == 0) PdfReaderPagesAdapter.TypeView.ByPage else PdfReaderPagesAdapter.TypeView.ByIndex,
            cd,
            isOnline,
            object : PdfReaderPagesAdapter.OnPdfReaderPagesListener {
                override fun onPageSelected(position: Int) {
                    viewPager.currentItem = position
                    closeChoosePages()
                }
            }
        )

    /**
     * Places the picker 10 px above the bottom bar, measured from the full display height. For
     * example, a 2000 px display with a 600 px picker and a 150 px bar gives y = 1240. The
     * listener then removes itself, so this runs only after the first layout.
     */
    private fun calculateChoosePagesView() {
        val maxHeight = Resources.getSystem().displayMetrics.heightPixels
        viewChoosePages!!.y = (maxHeight - viewChoosePages!!.height - bottomBar.height - 10).toFloat()
        viewChoosePages!!.viewTreeObserver.removeOnGlobalLayoutListener(listenerChoosePages)
    }

    /**
     * Does nothing if the picker was never inflated or is already hidden.
     */
    private fun closeChoosePages() {
        if (viewChoosePages != null && viewChoosePages!!.visibility == View.VISIBLE) {
            viewChoosePages!!.visibility = View.GONE
        }
    }

    /**
     * Works as a toggle: if speech is playing, it stops and restores the UI. Otherwise it fetches
     * the current page's text by textURL when online, or reads textContent through getPage when
     * offline.
     */
    private fun startRead() {
        if (speechUtil != null && speechUtil!!.playing == true) {
            speechUtil!!.stopService()
            stoppedRead()
            return
        }

        if (isOnline) {
            val issueViewModel =
                AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
            issueViewModel.getPageText(pages[viewPager.currentItem].textURL!!).observe(this, Observer { textPage ->
                if (!textPage.isNullOrEmpty())
                    startSpeech(textPage)
                else {
                    speechUtil?.stopService()
                    Toast.makeText(
                        this,
                        "Erro ao baixar o áudio. Verifique a internet.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        } else {
            val textPage = getPage().textContent
            startSpeech(textPage)
        }

    }

    /**
     * Posted to the UI thread so speech callbacks can call it from any thread. It undoes
     * startedRead: the screen may sleep again, the play bar hides, swiping returns and bottom-bar
     * items 0 to 4 are re-enabled.
     */
    internal fun stoppedRead() {
        runOnUiThread {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            playBar.visibility = View.GONE
            viewPager.setPagingEnabled(true)
            for (i in 0..4) {
                bottomBar.menu.getItem(i).isEnabled = true
            }
        }
    }

    /**
     * Keeps the screen on and locks swiping and bottom-bar items 0 to 4, so the page cannot change
     * while it is being read; it also hides the picker.
     */
    internal fun startedRead() {
        runOnUiThread {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            playBar.visibility = View.VISIBLE
            viewPager.setPagingEnabled(false)
            for (i in 0..4) {
                bottomBar.menu.getItem(i).isEnabled = false
            }

            closeChoosePages()
        }
    }

    /**
     * Each call creates a new SpeechUtil. The text is spoken only in started(), which follows
     * startService, so the order is startService, then started, then speech(text).
     */
    internal fun startSpeech(text: String) {
        speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun error() {
                runOnUiThread {
                    Toast.makeText(this@PdfViewActivity, "Houve um erro ao carregar o áudio.", Toast.LENGTH_SHORT)
                        .show()
                }
                stoppedRead()
            }

            // Runs on the UI thread. In page mode it just stops. In read-to-end mode it stops on
            // the last page, where current + 1 equals the count (for example current 9 of 10
            // pages); otherwise it advances one page and speaks that page through a fresh
            // startSpeech.
            override fun done() {
                runOnUiThread {
                    if (readUntilEnd) {
                        if (viewPager.currentItem + 1 == viewPager.adapter!!.count) {
                            stoppedRead()
                        } else {

                            viewPager.currentItem = viewPager.currentItem + 1
                            if (isOnline) {
                                val issueViewModel =
                                    AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
                                issueViewModel.getPageText(pages[viewPager.currentItem].textURL!!)
                                    .observe(this@PdfViewActivity, Observer { textPage ->
                                        if (!textPage.isNullOrEmpty())
                                            startSpeech(textPage)
                                        else {
                                            speechUtil?.stopService()
                                            Toast.makeText(
                                                this@PdfViewActivity,
                                                "Erro ao baixar o áudio. Verifique a internet.",
                                                Toast.LENGTH_LONG
                                            )
                                                .show()
                                        }
                                    })
                            } else {
                                val textPage = getPage().textContent
                                startSpeech(textPage)
                            }
                        }


                    } else {
                        stoppedRead()
                    }
                }
            }

            // The UI is locked before speaking begins, so the controls are disabled as soon as
            // audio starts.
            override fun started() {
                startedRead()
                speechUtil?.speech(text)
            }

            override fun finalized() {
                stoppedRead()
            }

        })

        speechUtil?.startService(this)
    }

    /**
     * Looks the current page up by pageId through the datasource; the offline speech paths read
     * textContent from the returned Page.
     */
    internal fun getPage(): Page {
        val datasourcereadonly = (applicationContext as MavenFlipApp).datasourcereadonly
        val page = pages[viewPager.currentItem]
        return datasourcereadonly.getPageText(page.pageId)
    }

    /**
     * Unselected mode-button style: plain background, light text and light play icon.
     */
    private fun setButton(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read)
        button.setTextColor(resources.getColor(R.color.dynamic_read_light))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_light),
            null, null, null
        )

    }

    /**
     * Selected mode-button style: highlighted background, dark text and dark play icon.
     */
    private fun setButtonSelected(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read_selected)
        button.setTextColor(resources.getColor(R.color.dynamic_read_dark))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_dark),
            null, null, null
        )
    }

    companion object {
        /**
         * Request code shared by the startActivityForResult call in onNewIntent and the check in
         * onActivityResult.
         */
        const val SEARCH_RESULT = 9876
    }


}


/**
 * Changes only the margins passed as non-null, each converted from dp. Views whose layoutParams
 * are not MarginLayoutParams are left untouched, and requestLayout applies the change.
 */
private fun View.setMargins(leftMarginDp: Int? = null, topMarginDp: Int? = null, rightMarginDp: Int? = null, bottomMarginDp: Int? = null) {
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val params = layoutParams as ViewGroup.MarginLayoutParams
        if (leftMarginDp != null) {
            params.leftMargin = leftMarginDp.dpToPx(context)
        }
        if (topMarginDp != null) {
            params.topMargin = topMarginDp.dpToPx(context)
        }
        if (rightMarginDp != null) {
            params.rightMargin = rightMarginDp.dpToPx(context)
        }
        if (bottomMarginDp != null) {
            params.bottomMargin = bottomMarginDp.dpToPx(context)
        }
        requestLayout()
    }
}



/**
 * Converts using the display density and truncates toward zero. For example, 55 dp at density 2.75
 * is 151.25, which gives 151 px.
 */
fun Int.dpToPx(context: Context): Int {
    val displayMetrics = context.resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(), displayMetrics).toInt()
}
