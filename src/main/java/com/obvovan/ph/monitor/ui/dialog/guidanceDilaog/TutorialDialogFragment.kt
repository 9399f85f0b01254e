/*
 * Shows the tutorial pages in a pager and swaps the buttons once the last page is reached: Start
 * appears, while Next and Skip hide. Next moves the pager one page forward. Start and Skip both
 * run close(), which dismisses the dialog and then calls the listener set through
 * setDismissListener, if there is one.
 */
package com.obvovan.ph.monitor.ui.dialog.guidanceDilaog

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.dialog.BaseDialogFragment

/**
 * The first-launch tutorial as a dialog, for tablets: Next turns the page, Skip and Start close
 * it and tell the listener.
 */
class TutorialDialogFragment : BaseDialogFragment() {

    /**
     * The listener is a plain field, so it is not kept across recreation. A dialog restored by the
     * system has no listener until setDismissListener is called again.
     */
    private var dismissListener: OnDialogDismissListener? = null

    fun setDismissListener(listener: OnDialogDismissListener) {
        dismissListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_guidance_tutorial, container, false)
        val pager = rootView.findViewById<ViewPager>(R.id.tutorialViewPager)
        val contents = DialogFragmentContent.tutorialContents
        pager.adapter = TutorialGuidanceAdapter(inflater, contents, TutorialGuidanceAdapter.GuidanceType.TUTORIAL)
        val next = rootView.findViewById<View>(R.id.tutorialNextButton)
        val start = rootView.findViewById<View>(R.id.tutorialStartButton)
        val skip = rootView.findViewById<View>(R.id.tutorialSkipButton)
        // onPageSelected runs only when the page changes, so the first page shows the visibilities
        // from the layout. With three pages, position 2 shows Start and hides Next and Skip;
        // positions 0 and 1 show the reverse.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val isLast = position == contents.size - 1
                start.visibility = if (isLast) View.VISIBLE else View.INVISIBLE
                next.visibility = if (isLast) View.INVISIBLE else View.VISIBLE
                // Skip copies Next's visibility, so the two hide and show together here.
                skip.visibility = next.visibility
            }
        })
        // Next is hidden on the last page, so under normal use this increment is not pressed past
        // the final index.
        next.setOnClickListener { pager.currentItem = pager.currentItem + 1 }
        start.setOnClickListener { close() }
        skip.setOnClickListener { close() }
        return rootView
    }

    /**
     * The dialog is dismissed first and the listener is notified after. Without a listener, the
     * dialog simply closes.
     */
    private fun close() {
        dismiss()
        dismissListener?.dismiss()
    }

    interface OnDialogDismissListener {
        fun dismiss()
    }
}
