package com.obvovan.ph.monitor.ui.dialog.guidanceDilaog

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.guidance.TutorialItem

/**
 * The pages of the first-launch tutorial and of the connection guidance.
 */
object DialogFragmentContent {
    val tutorialContents = listOf(
        TutorialItem(R.string.id_str_tutorial_page1, R.drawable.ic_status_ready),
        TutorialItem(R.string.id_str_tutorial_page2, R.drawable.ic_thread_check),
        TutorialItem(R.string.id_str_tutorial_page3, R.drawable.ic_notification)
    )

    val connectionContents = listOf(
        TutorialItem(R.string.id_str_connect_guidance_page1, R.drawable.ic_refresh),
        TutorialItem(R.string.id_str_connect_guidance_page2, R.drawable.ic_status_ready)
    )
}
