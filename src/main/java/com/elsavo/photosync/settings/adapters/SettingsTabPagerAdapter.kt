package com.elsavo.photosync.settings.adapters

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Gives the tabs of a settings screen their titles. The pages are empty: the screen below the
 * tabs shows the entries of the selected tab.
 */
class SettingsTabPagerAdapter(private val titles: ArrayList<String>) : PagerAdapter() {

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = View(container.context)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
