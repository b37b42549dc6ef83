/*
 * Hosts three swipeable pages in a ViewPager and keeps a bottom navigation bar, the action-bar
 * title and a custom title TextView in step with the current page. A change can start from either
 * side. A nav tap goes through onNavigationItemSelected to showTab, which moves the pager. A swipe
 * goes through onPageSelected, which marks the nav item via selectNavItem. Both paths set the
 * title text from the page position: 0, 1, or anything else.
 */
package com.dravivio.gujaratistatus.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.adapter.MainPagerAdapter
import com.dravivio.gujaratistatus.utilsfile.AppPreferences
import com.dravivio.gujaratistatus.utilsfile.MainTab
import com.dravivio.gujaratistatus.utilsfile.MainTabs
import com.google.android.material.bottomnavigation.BottomNavigationView

class HomeActivity : AppCompatActivity(), View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener {

    private lateinit var viewPager: ViewPager
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var mainPagerAdapter: MainPagerAdapter
    private var menuButton: RelativeLayout? = null
    var titleView: TextView? = null



    private var context: Context? = null
    private var prefs:AppPreferences? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            // Handled the same way as the system back key, so this button leaves the screen by the
            // same path.
            R.id.btnMenu -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        context = this
        prefs = AppPreferences.getInstance(context!!)
        prefs?.load()
        viewPager = findViewById(R.id.view_pager)
        bottomNavigationView = findViewById(R.id.bottom_navigation_view)
        mainPagerAdapter = MainPagerAdapter(supportFragmentManager)
        menuButton = findViewById(R.id.btnMenu)
        titleView = findViewById(R.id.title)
        titleView?.text = "Latest Status"

        // Tabs are set on the adapter before the pager receives it. The position lookups in
        // showTab and onPageSelected depend on this list order.
        mainPagerAdapter.setTabs(listOf(MainTab.LOGS, MainTab.PROGRESS, MainTab.PROFILE))
        val initialTab = MainTab.LOGS

        // Runs before the pager has an adapter. LOGS sits at index 0 and the empty pager reports
        // item 0, so no page change happens here and only the title text is set.
        showTab(initialTab)
        selectNavItem(initialTab.menuId)
        val actionBar = supportActionBar
        actionBar?.setTitle(initialTab.titleRes)
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        viewPager.adapter = mainPagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(i: Int) {
                // i indexes the adapter's tab list. For example, i = 2 gives PROFILE, and the
                // title becomes My Downloads.
                val tab = mainPagerAdapter.tabs[i]
                selectNavItem(tab.menuId)
                val actionBar = supportActionBar
                actionBar?.setTitle(tab.titleRes)
                if(i==0){
                    titleView?.text = "Latest Status"
                }else if(i==1){
                    titleView?.text = "Popular Status"
                }else{
                    titleView?.text = "My Downloads"
                }

            }

        })

        menuButton?.setOnClickListener(this)
    }

    /**
     * Takes a View so it matches a click-handler signature. This screen stays in the back stack
     * underneath the search screen.
     */
    fun openSearch(v: View){
        var intent  = Intent(this,SearchActivity::class.java)
        startActivity(intent)
    }

    private fun showTab(tab: MainTab) {
        // A tab missing from the list gives -1. That differs from currentItem and falls through to
        // the last title branch, My Downloads.
        val position = mainPagerAdapter.tabs.indexOf(tab)
        if (position != viewPager.currentItem) {
            viewPager.setCurrentItem(position)

        }
        if(position==0){
            titleView?.text = "Latest Status"
        }else if(position==1){
            titleView?.text = "Popular Status"
        }else{
            titleView?.text = "My Downloads"
        }
    }


    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returning false for a menu id with no matching tab leaves the bar's selection where it
        // was. Returning true lets the tapped item become selected.
        val tab = MainTabs.fromMenuId(menuItem.itemId)
        if (tab != null) {
            // Moving the pager here also fires onPageSelected. That re-marks the item through
            // selectNavItem without calling back into this method.
            showTab(tab)
            val actionBar = supportActionBar
            actionBar?.setTitle(tab.titleRes)
            return true
        }
        return false
    }

    // the listener is detached while selecting so the selection does not call back
    private fun selectNavItem(itemId: Int) {
        bottomNavigationView.setOnNavigationItemSelectedListener(null)
        bottomNavigationView.selectedItemId = itemId
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
    }

}
