/*
 * Feeds a ViewPager one view per TutorialItem. Each view is built by the item's onCreateView and
 * added to the container. The page view itself is the key that ViewPager keeps, so
 * isViewFromObject is an identity check and destroyItem removes that same view. type is stored for
 * callers and is not read here.
 */
package com.obvovan.ph.monitor.ui.dialog.guidanceDilaog

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvovan.ph.monitor.ui.guidance.TutorialItem

/**
 * One pager page per guidance item.
 */
class TutorialGuidanceAdapter(
    private val inflater: LayoutInflater,
    private val contents: List<TutorialItem>,
    val type: GuidanceType
) : PagerAdapter() {

    enum class GuidanceType { TUTORIAL, CONNECTION }

    override fun getCount() = contents.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        contents[position].onCreateView(inflater).also { container.addView(it) }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
