/*
 * Shows a switch for whether usage information is sent, backed by the value kept in the base
 * class. Each resume copies the stored value into the switch and then attaches a listener that
 * saves every later change through saveShouldSendInfo.
 */
package com.obvovan.ph.monitor.ui.info

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.base.SettingBaseActivity

import kotlinx.android.synthetic.main.activity_usage_information.*

class UsageInformationActivity : SettingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.id_setting_button_usage_information)
        setContentView(R.layout.activity_usage_information)

        backTitleButton.setOnClickListener { super.onBackPressed() }
    }

    override fun onResume() {
        super.onResume()

        // On the first resume no listener is attached yet, so this does not save. On later resumes
        // the earlier listener still fires if the value differs.
        send_info_switch.isChecked = isShouldSendInfo

        send_info_switch.setOnCheckedChangeListener { _, isChecked ->
            run {
                saveShouldSendInfo(isChecked)

            }
        }
    }

    override fun showSnackBar(message: String) {
        val snackbar = Snackbar
                .make(findViewById<CoordinatorLayout>(R.id.usage_info_setting_coordinator), message
                        , Snackbar.LENGTH_INDEFINITE)

        // Overrides the indefinite length so the bar hides after 4000 ms.
        snackbar.duration = 4000
        snackbar.show()
    }

    override fun isSupportToObtainSewingStatus() = true
}
