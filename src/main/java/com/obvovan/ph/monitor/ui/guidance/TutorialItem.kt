/*
 * Holds one tutorial page's title string and image resource and inflates a page view that shows
 * them.
 */
package com.obvovan.ph.monitor.ui.guidance

import android.support.annotation.StringRes
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.obvovan.ph.monitor.R

class TutorialItem(@param:StringRes private val resTitleId: Int, private val resImgId: Int) {

    fun onCreateView(inflater: LayoutInflater) : View {
        // Inflated with no parent, so the view is not attached and the caller must add it.
        val rootView = inflater.inflate(R.layout.item_tutorial_guidance, null)
        rootView.findViewById<TextView>(R.id.tutorialGuidanceTitle).setText(resTitleId)
        rootView.findViewById<AppCompatImageView>(R.id.tutorialGuidanceImage).setImageResource(resImgId)
        return rootView
    }
}
