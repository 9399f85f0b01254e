/*
 * Shows a three-page tutorial in a ViewPager with dot indicators and next, skip and start buttons,
 * and tells the host when it is done. onCreateView sets up the dots and buttons through initView,
 * fills the pager from the shared tutorial content, and attaches a page listener that moves the
 * checked dot and swaps which buttons are visible. The host must implement OnDoneButtonClicked,
 * which is checked in onAttach; skip and start call it, while next only moves the pager.
 */
package com.obvovan.ph.monitor.ui.guidance

import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.DialogFragmentContent
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.TutorialGuidanceAdapter

class GuidanceTutorialFragment : BaseFragment(), View.OnClickListener {

    companion object {
        val TAG: String = GuidanceTutorialFragment::class.java.simpleName
    }

    private lateinit var tutorialGuidanceViewPager: ViewPager
    private lateinit var tutorialStartButton: MaterialButton
    private lateinit var tutorialSkipButton: TextView
    private lateinit var tutorialNextButton: MaterialButton

    /**
     * Dot indicators, one per page in order; the page listener indexes them 0 to 2, so it relies
     * on initView having added exactly three.
     */
    private var imageViews = ArrayList<ImageView>()
    /**
     * Set in onAttach and cleared in onDetach, so a done press while detached calls nothing.
     */
    private var listener: OnDoneButtonClicked? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_guidance_tutorial, container, false)
        val contentViews = DialogFragmentContent.tutorialContents
        // Dots and buttons are built before the page listener is attached, because the listener
        // writes to them on every scroll.
        initView(rootView)
        tutorialGuidanceViewPager = rootView.findViewById(R.id.tutorialViewPager)
        tutorialGuidanceViewPager.adapter = TutorialGuidanceAdapter(inflater, contentViews, TutorialGuidanceAdapter.GuidanceType.TUTORIAL)
        tutorialGuidanceViewPager.addOnPageChangeListener(TutorialViewPagerListener())
        return rootView
    }

    private fun onButtonPressed() {
        listener?.onDoneButtonClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the callback fails at attach time with a RuntimeException
        // rather than on the first done press.
        if (context is OnDoneButtonClicked) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnDoneButtonClicked")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun initView(rootView: View) {
        val viewGroup = rootView.findViewById<ViewGroup>(R.id.tutorialDotsLayout)
        //Avoid dead dots
        imageViews.clear()
        imageViews = ArrayList()
        // Return when the activity is null
        if (activity == null) {
            return
        }
        //Buttons
        tutorialNextButton = rootView.findViewById(R.id.tutorialNextButton)
        tutorialNextButton.setOnClickListener(this)
        tutorialStartButton = rootView.findViewById(R.id.tutorialStartButton)
        tutorialStartButton.setOnClickListener(this)
        tutorialSkipButton = rootView.findViewById(R.id.tutorialSkipButton)
        tutorialSkipButton.setOnClickListener(this)

        //.. Dots init
        for (i in 0..2) {
            val imgView = AppCompatImageView(activity!!)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(resources.getDimensionPixelSize(R.dimen.tutorial_margin), 0,
                    resources.getDimensionPixelSize(R.dimen.tutorial_margin), 0)
            imgView.layoutParams = params
            imageViews.add(imgView)
            if (i == 0) {
                imageViews[i].setImageResource(R.drawable.tutorial_dot_check)
            } else {
                imageViews[i].setImageResource(R.drawable.tutorial_dot_uncheck)
            }
            viewGroup.addView(imageViews[i])
        }
    }

    override fun onClick(v: View?) {
        // Clicks that arrive while the host is gone or finishing are dropped.
        if (activity == null || activity!!.isFinishing) return
        when (v?.id) {
        //handle next button
            R.id.tutorialNextButton -> {
                // Moves one page forward while the current index is below the pager's child count,
                // e.g. page 0 goes to page 1.
                if (tutorialGuidanceViewPager.currentItem < tutorialGuidanceViewPager.childCount) {
                    tutorialGuidanceViewPager.currentItem = tutorialGuidanceViewPager.currentItem + 1
                }
            }
        //handle done/skip button
            R.id.tutorialStartButton,
            R.id.tutorialSkipButton -> {
                onButtonPressed()
            }
        }
    }

    /**
     * Updates the dots and buttons when the tutorial page changes
     */
    private inner class TutorialViewPagerListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        /**
         * position is the leftmost page on screen, so the indicator changes during a drag and not
         * only once it settles. For example, position 1 checks dot 1, unchecks dots 0 and 2, and
         * shows skip and next.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            for (i in 0..2) {
                imageViews[i].setImageResource(R.drawable.tutorial_dot_check)

                if (position != i) {
                    imageViews[i].setImageResource(R.drawable.tutorial_dot_uncheck)
                }
            }

            // Page 2 is the last page, and only start is shown there.
            if (position == 2) {
                tutorialSkipButton.visibility = View.INVISIBLE
                tutorialStartButton.visibility = View.VISIBLE
                tutorialNextButton.visibility = View.INVISIBLE
            } else {
                tutorialSkipButton.visibility = View.VISIBLE
                tutorialStartButton.visibility = View.INVISIBLE
                tutorialNextButton.visibility = View.VISIBLE
            }
        }

        override fun onPageSelected(position: Int) {

        }

    }

    /**
     * Implemented by the host activity to learn that the tutorial was finished or skipped.
     */
    interface OnDoneButtonClicked {
        fun onDoneButtonClicked()
    }
}
