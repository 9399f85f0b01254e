/*
 * Hosts a settings menu whose rows each start another screen or open the support page in an
 * external app. The back button returns a result to MonitorMainActivity. On creation it clears the
 * app-wide status-changed flag and stores the status mode passed by the launching intent on
 * TheApp.instance, so onBackPressed reports values that start from this visit. initView shows
 * either a selection prompt or the chosen device's model name.
 */
package com.obvovan.ph.monitor.ui.info

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.ui.base.SettingBaseActivity
import com.obvovan.ph.monitor.ui.finddevice.FindDeviceActivity
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity

import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : SettingBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.id_str_setting)
        setContentView(R.layout.activity_setting)

        setItemClick()

        // Cleared before any child screen runs, so onBackPressed reports false unless the flag is
        // set again while this screen is open.
        TheApp.instance.isStatusModeChanged = false

        val sewingModeIntent = intent
        // Gives -1 when the launching intent carries no status mode extra.
        val statusCodeFromMainActivity = sewingModeIntent.getIntExtra(EXTRA_SEWING_STATUS_MODE, -1)
        TheApp.instance.sewingStatusCodeFromSetting = statusCodeFromMainActivity

        initView()
    }

    private fun initView() {
        when {
            // With no device, the prompt is shown in its own color; otherwise the model name is
            // shown in black.
            sewing == null -> {
                (selectDevice as TextView).setText(R.string.id_str_setting_sewing_machine_selection)
                (selectDevice as TextView).setTextColor(ContextCompat.getColor(this, R.color.setting_select_device_text))
            }

            else -> {
                // If the device has no model name, the prompt text is shown instead, but in black.
                val sewingName = sewing?.modelName
                        ?: getString(R.string.id_str_setting_sewing_machine_selection)
                (selectDevice as TextView).text = sewingName
                (selectDevice as TextView).setTextColor(ContextCompat.getColor(this, R.color.chara_black))
            }
        }
    }

    private fun setItemClick() {
        selectDevice.setOnClickListener {

            // Move to sewing device search screen
            val intent = Intent(this, FindDeviceActivity::class.java)
            val bundle = Bundle()
            // Sends TAG_INTENT_FROM_SETTING as true so FindDeviceActivity can tell that this
            // screen launched it.
            bundle.putBoolean(FindDeviceActivity.TAG_INTENT_FROM_SETTING, true)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        notifications.setOnClickListener {
            // Move to notifications screen
            val intent = Intent(this, NotificationsActivity::class.java)
            startActivity(intent)
        }

        supportPage.setOnClickListener {
            // open support page link by external app
            val supportUrl = Intent(Intent.ACTION_VIEW)
            supportUrl.data = Uri.parse(getString(R.string.setting_support_page))
            startActivity(supportUrl)

            // The support page opens either way; the analytics event is logged only when
            // isShouldSendInfo is true.
            if (isShouldSendInfo) {
                firebaseAnalytics.logEvent("custom_supportpage", null)
            }
        }

        usage.setOnClickListener {
            // Move to usage information screen
            val intent = Intent(this, UsageInformationActivity::class.java)
            startActivity(intent)
        }
        version.setOnClickListener {
            // Move to version screen
            val intent = Intent(this, VersionActivity::class.java)
            startActivity(intent)
        }
        agreement.setOnClickListener {
            // Move to License Agreement/EULA detail screen
            val intent = Intent(this, EulaActivity::class.java)
            startActivity(intent)
        }
        license.setOnClickListener {
            // Move to license detail screen
            val intent = Intent(this, LicenseAgreementActivity::class.java)
            startActivity(intent)
        }

        // Goes through the overridden onBackPressed so the result extras are set before closing.
        backTitleButton.setOnClickListener { onBackPressed() }
    }

    companion object {
        private val TAG = SettingActivity::class.java.simpleName ?: "SettingActivity"

        /**
         * Extra keys are prefixed with the class name, so the receiver must read them through
         * these constants.
         */
        val EXTRA_SEWING_STATUS_CHANGED = "$TAG.sewing.status.changed"
        val EXTRA_SEWING_STATUS_CODE = "$TAG.sewing.status.code"
        /**
         * Read in onCreate, so the caller must put the mode under this same key.
         */
        var EXTRA_SEWING_STATUS_MODE = "${SettingActivity::class.java.simpleName}.sewingStatusMode"
        const val TAG_RESULT_CODE = 1002
    }

    override fun onBackPressed() {
        val intent = Intent(this, MonitorMainActivity::class.java)
        intent.putExtra(EXTRA_SEWING_STATUS_CHANGED, TheApp.instance.isStatusModeChanged)
        intent.putExtra(EXTRA_SEWING_STATUS_CODE, TheApp.instance.sewingStatusCodeFromSetting)
        // The result code is the custom 1002, not RESULT_OK, so the caller has to match
        // TAG_RESULT_CODE.
        setResult(TAG_RESULT_CODE, intent)
        finish()
        super.onBackPressed()
    }

    override fun showSnackBar(message: String) {
        val snackbar = Snackbar
                .make(findViewById<CoordinatorLayout>(R.id.setting_coordinator), message
                        , Snackbar.LENGTH_INDEFINITE)

        // Created as indefinite, but the custom duration of 4000 ms hides it after four seconds.
        snackbar.duration = 4000
        snackbar.show()

    }

    override fun isSupportToObtainSewingStatus() = true
}
