/*
 * Holds the page lists for the tutorial and for the connection guidance. It also builds the
 * connection guidance view that both GuidanceConnectionDialogFragment and ConnectGuidanceFragment
 * show. That builder wires up the pager and the Search button but leaves the button's effect to
 * the caller's onSearch. The dialog uses it to dismiss itself and tell its listener; the phone
 * fragment uses it to switch to the device search.
 */
package com.obvovan.ph.monitor.ui.dialog.guidanceDilaog

import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.guidance.TutorialItem

/**
 * The pages of the first-launch tutorial and of the connection guidance.
 */
object DialogFragmentContent {
    /**
     * There are three pages. TutorialDialogFragment shows Start when position equals this list's
     * size minus one, which is index 2, so its buttons follow this list's length.
     */
    val tutorialContents = listOf(
        TutorialItem(R.string.id_str_tutorial_page1, R.drawable.ic_status_ready),
        TutorialItem(R.string.id_str_tutorial_page2, R.drawable.ic_thread_check),
        TutorialItem(R.string.id_str_tutorial_page3, R.drawable.ic_notification)
    )

    val connectionContents = listOf(
        TutorialItem(R.string.id_str_connect_guidance_page1, R.drawable.ic_refresh),
        TutorialItem(R.string.id_str_connect_guidance_page2, R.drawable.ic_status_ready)
    )

    /** The connection guidance pages with their Search button, as phones and tablets show them. */
    fun inflateConnectionGuidance(inflater: LayoutInflater, container: ViewGroup?, onSearch: () -> Unit): View {
        // attachToRoot is false because the fragment's onCreateView returns the view and the
        // fragment attaches it.
        val rootView = inflater.inflate(R.layout.fragment_connect_guidance, container, false)
        rootView.findViewById<ViewPager>(R.id.connectGuidanceViewPager).adapter =
            TutorialGuidanceAdapter(inflater, connectionContents, TutorialGuidanceAdapter.GuidanceType.CONNECTION)
        rootView.findViewById<View>(R.id.connectGuidanceSearchButton).setOnClickListener { onSearch() }
        return rootView
    }
}
