/*
 * Runs the tablet guidance flow: a tutorial dialog, then a connection guidance dialog, then a
 * switch to FindDeviceActivity. A stored number decides whether the tutorial still needs to be
 * shown. Dismissing the tutorial stores 1 and moves on to the connection dialog, and dismissing
 * that one starts device search in a fresh task. Both dialogs are looked up by tag before one is
 * created, so instances restored after a configuration change are reused.
 */
package com.obvovan.ph.monitor.ui.guidance

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.view.View

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.base.BaseActivity
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.GuidanceConnectionDialogFragment
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.TutorialDialogFragment
import com.obvovan.ph.monitor.ui.finddevice.FindDeviceActivity
import com.obvovan.ph.monitor.util.PreferencesUtil

class TabletGuidanceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tablet_guidance)
        setTitle(R.string.id_str_monitoring)
        val backButton = findViewById<AppCompatImageView>(R.id.backTitleButton)
        backButton.setVisibility(View.GONE)
        val settingButton = findViewById<AppCompatImageView>(R.id.settingTitleButton)
        settingButton.setVisibility(View.VISIBLE)
        showTutorialFragmentDialog()
    }

    private fun showTutorialFragmentDialog() {
        // A value below 1 means the tutorial has not been completed; the tutorial's dismiss
        // listener below writes 1.
        val showGuidanceTutorial = PreferencesUtil.getNumber(this, "should.show.tutorial.guidance")
        if(showGuidanceTutorial < 1) {
            // After a rotation the restored dialog is kept, and show() leaves it alone, so it only
            // gets its listener again.
            val fragmentDialog = supportFragmentManager.findFragmentByTag(TAG_TUTORIAL_GUIDANCE_FRAGMENT_SHOW) as? TutorialDialogFragment
                    ?: TutorialDialogFragment()
            fragmentDialog.setDismissListener(object : TutorialDialogFragment.OnDialogDismissListener {
                override fun dismiss() {
                    PreferencesUtil.saveNumber(this@TabletGuidanceActivity, "should.show.tutorial.guidance", 1)
                    showConnectionGuidanceFragmentDialog()
                }
            })
            // Not cancelable, so back presses and outside taps do not close it.
            fragmentDialog.isCancelable = false
            fragmentDialog.show(supportFragmentManager, TAG_TUTORIAL_GUIDANCE_FRAGMENT_SHOW)
        } else if (supportFragmentManager.findFragmentByTag(TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW) != null) {
            showConnectionGuidanceFragmentDialog()
        }
    }

    private fun showConnectionGuidanceFragmentDialog() {
        // Reuses a restored instance, as the tutorial dialog does, and gives it a listener bound
        // to this activity.
        val fragmentDialog = supportFragmentManager.findFragmentByTag(TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW) as? GuidanceConnectionDialogFragment
                ?: GuidanceConnectionDialogFragment()
        fragmentDialog.setDismissListener(object : GuidanceConnectionDialogFragment.OnDialogDismissListener {
            override fun dismiss() {
                val i = Intent(this@TabletGuidanceActivity, FindDeviceActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the task before FindDeviceActivity
                // starts, so back does not return to this guidance.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
                finish()
            }
        })
        fragmentDialog.isCancelable = false
        fragmentDialog.show(supportFragmentManager, TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW)
    }

    companion object {
        private val TAG = "Tag." + TabletGuidanceActivity::class.java.simpleName
        /**
         * Resolves to "Tag.TabletGuidanceActivity.tutorial.guidance.show"; these tags are how
         * restored dialogs are found.
         */
        val TAG_TUTORIAL_GUIDANCE_FRAGMENT_SHOW = "$TAG.tutorial.guidance.show"
        val TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW = "$TAG.connection.guidance.show"
    }
}
