/*
 * Hosts the device-finding flow by swapping a connection-guidance fragment and a Wi-Fi device
 * selection fragment inside find_device_layout, keeping only one of them in the container at a
 * time. Both fragments report back through the single switchListener, which routes status changes
 * into onStatusSetChanged and refresh progress into the title buttons. On a phone's first launch
 * the guidance appears first; tablets and later launches go straight to device selection, tracked
 * by a boolean preference. When isNetEnable reports false, a Wi-Fi connection dialog is shown, and
 * its button clicks arrive through onClick.
 */
package com.obvovan.ph.monitor.ui.finddevice

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.WindowManager
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.common.isNetEnable
import com.obvovan.ph.monitor.ui.base.BaseActivity
import com.obvovan.ph.monitor.ui.dialog.AlertDialogFragment
import com.obvovan.ph.monitor.ui.dialog.BaseDialogFragment
import com.obvovan.ph.monitor.ui.dialog.DialogFactory
import com.obvovan.ph.monitor.ui.dialog.findFragmentByTag as findDialogFragmentByTag
import com.obvovan.ph.monitor.ui.dialog.guidanceDilaog.GuidanceConnectionDialogFragment
import com.obvovan.ph.monitor.ui.info.SettingActivity
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.util.PreferencesUtil

class FindDeviceActivity : BaseActivity(), BaseDialogFragment.OnClickListener {

    companion object {
        private val TAG = "Tag." + FindDeviceActivity::class.java.simpleName

        // Tag of the wifi connection dialog.
        private val TAG_WIFI_CONNECTION_DIALOG = TAG + ".show.wifi.connection.dialog"

        // Tag of the connection guidance dialog.
        val TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW = TAG + ".connection.guidance.fragment.show"

        // Constants that use in intent from setting activity
        val TAG_INTENT_FROM_SETTING = TAG + ".intent.from.setting"

        /**
         * Preference key marking that the first-launch choice was made; once it is saved true,
         * onCreate always opens device selection.
         */
        private val TAG_FIRST = TAG + ".finddevice.activity"
    }

    /**
     * ConnectGuidanceFragment
     */
    private val connectGuidanceFragment: ConnectGuidanceFragment by lazy {
        // Lazy creation matters because switchListener is declared further down; it is read only
        // on first access, after construction, so the fragment never gets an unset listener. The
        // same instance is reused afterwards, which is why the show functions check isAdded.
        ConnectGuidanceFragment().apply {
            this.switchListener = this@FindDeviceActivity.switchListener
        }
    }

    /**
     * WifiDeviceSelectFragment
     */
    private val wifiDeviceSelectFragment: WifiDeviceSelectFragment by lazy {
        WifiDeviceSelectFragment().apply {
            this.switchListener = this@FindDeviceActivity.switchListener
        }
    }

    /**
     * Read from the intent in onCreate and consulted again by setTitleVisibleChanged to decide
     * whether the back button is visible.
     */
    private var isFromSettingActivity = false

    /**
     * WifiConnection Dialog
     */
    private var wifiConnectDialog: AlertDialogFragment? = null

    /**
     * Switch current fragment of show
     */
    private val switchListener = object : OnSwitchFragmentListener {
        override fun onSwitchFragment(status: DeviceSelectStatus) {
            onStatusSetChanged(status)
        }

        // While a refresh runs, the refresh button is made unclickable with the greyed icon, so
        // taps are ignored until onRefreshCompleted restores it.
        override fun onStartRefresh() {
            setTitleVisibleChanged()
            findViewById<AppCompatImageView>(R.id.refreshTitleButton).isClickable = false
            findViewById<AppCompatImageView>(R.id.refreshTitleButton)?.setImageResource(
                    R.drawable.ic_refresh_unclickable)
        }

        override fun onRefreshCompleted() {
            setTitleVisibleChanged()
            findViewById<AppCompatImageView>(R.id.refreshTitleButton).isClickable = true
            findViewById<AppCompatImageView>(R.id.refreshTitleButton)?.setImageResource(R.drawable.ic_refresh)
            // Once refresh completes, the selection fragment is also told to cancel its discovery.
            wifiDeviceSelectFragment.cancelDiscovery()
        }

        override fun setRefreshButtonClicked(isClicked: Boolean) {
            setRefreshButton(isClicked)
        }

        override fun showWifiConnectDialog() {
            displayWifiConnectDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_find_device)

        onTitleItemSelected()

        findViewById<AppCompatImageView>(R.id.refreshTitleButton).visibility = View.VISIBLE
        // First time display Connect Guidance
        if (PreferencesUtil.getContentBoolean(this, TAG_FIRST)) {
            showWifiDeviceSelectFragment()
        } else {
            PreferencesUtil.saveContentBoolean(this, TAG_FIRST, true)
            if (!isTabletDevice(this)) {
                showConnectGuidanceFragment()
            } else {
                showWifiDeviceSelectFragment()
            }
        }

        // The back button shows only when the caller passed TAG_INTENT_FROM_SETTING as true;
        // otherwise it is hidden.
        isFromSettingActivity = intent.getBooleanExtra(TAG_INTENT_FROM_SETTING, false)
        if (isFromSettingActivity) {
            findViewById<AppCompatImageView>(R.id.backTitleButton).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.backTitleButton).visibility = View.GONE
        }
    }

    private fun onTitleItemSelected() {
        findViewById<AppCompatImageView>(R.id.backTitleButton).setOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatImageView>(R.id.settingTitleButton).setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java)
            // With CLEAR_TOP, a SettingActivity already in the task is brought forward with the
            // activities above it cleared, rather than a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        findViewById<AppCompatImageView>(R.id.refreshTitleButton).setOnClickListener {
            // Without network a refresh tap opens the Wi-Fi dialog instead; with network it
            // restarts discovery only while the selection fragment is showing.
            if (isNetEnable(this)) {
                if (wifiDeviceSelectFragment.isFragmentShowing) {
                    wifiDeviceSelectFragment.refreshDiscovery()
                }
            } else {
                displayWifiConnectDialog()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On returning with network available, the dialog opened earlier is closed.
        if (isNetEnable(this) && wifiConnectDialog != null) {
            wifiConnectDialog!!.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        // Nothing is dismissed once finishing, or when isActive is false.
        if (isFinishing || !isActive) return
        if (wifiConnectDialog != null) {
            wifiConnectDialog!!.dismiss()
        }
    }

    override fun onBackPressed() {
        // From device selection, back finishes the activity; from guidance it is handed to the
        // fragment's own onBackPressed instead of leaving.
        if (wifiDeviceSelectFragment.isFragmentShowing) {
            finish()
        } else if (connectGuidanceFragment.isFragmentShowing) {
            connectGuidanceFragment.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Display WifiConnect Dialog
     */
    private fun displayWifiConnectDialog() {
        // Any dialog already under this tag is dismissed first, so repeated calls replace the
        // dialog rather than stacking a second one.
        dismissWifiConnectDialogIfShowing()

        wifiConnectDialog = DialogFactory.createWifiConnectionDialog(this)
        wifiConnectDialog!!.showDialogFragment(supportFragmentManager, TAG_WIFI_CONNECTION_DIALOG)
    }

    /**
     * Dismiss the WifiConnect Dialog if it is currently being shown
     */
    private fun dismissWifiConnectDialogIfShowing() {
        // The lookup goes through the fragment manager by tag, not through wifiConnectDialog, so
        // it still finds the dialog when that field is null.
        val dialog = supportFragmentManager.findDialogFragmentByTag(TAG_WIFI_CONNECTION_DIALOG)
        dialog?.dismiss(supportFragmentManager)
    }

    /**
     * Show ConnectionGuidanceFragment
     */
    @Synchronized
    private fun showConnectGuidanceFragment() {
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The status bar gets an opaque background: black below API 23 (M) and white from M
        // onwards; guidance also hides the action bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.statusBarColor = Color.BLACK
        } else {
            window.statusBarColor = Color.WHITE
        }

        supportActionBar?.hide()

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The selection fragment is removed if showing, then guidance is shown if already added or
        // added under its TAG otherwise.
        if (wifiDeviceSelectFragment.isFragmentShowing) {
            fragmentTransaction.remove(wifiDeviceSelectFragment)
        }

        if (connectGuidanceFragment.isAdded) {
            fragmentTransaction.show(connectGuidanceFragment)
        } else {
            fragmentTransaction.add(R.id.find_device_layout, connectGuidanceFragment, ConnectGuidanceFragment.TAG)
        }
        // commit() is asynchronous: the transaction is applied later, when the main thread runs
        // pending fragment transactions.
        fragmentTransaction.commit()
    }

    /**
     * Show WifiDeviceSelectFragment
     */
    @SuppressLint("ResourceAsColor")
    @Synchronized
    private fun showWifiDeviceSelectFragment() {
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.statusBarColor = Color.BLACK
        } else {
            // Below M the status bar stays black; from M onwards it takes color_primary, and the
            // action bar and connect title come back.
            window.statusBarColor = ContextCompat.getColor(baseContext, R.color.color_primary)
        }
        supportActionBar?.show()
        setTitle(R.string.id_str_connect_title)
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Mirrors showConnectGuidanceFragment with the roles swapped: guidance is removed if
        // showing, then selection is shown or added.
        if (connectGuidanceFragment.isFragmentShowing) {
            fragmentTransaction.remove(connectGuidanceFragment)
        }

        if (wifiDeviceSelectFragment.isAdded) {
            fragmentTransaction.show(wifiDeviceSelectFragment)
        } else {
            fragmentTransaction.add(R.id.find_device_layout, wifiDeviceSelectFragment, WifiDeviceSelectFragment.TAG)
        }
        fragmentTransaction.commit()
    }

    /**
     * notify the UI according to each status
     * @param status
     */
    private fun onStatusSetChanged(status: DeviceSelectStatus) {
        // Status changes arriving once finishing, or when isActive is false, are ignored, so no
        // fragment transaction or activity start happens.
        if (isFinishing || !isActive) return
        // SEARCHING_DEVICE and SHOW_DEVICE_LIST take the same path: make selection visible, pass
        // the status on to it, and reset the title buttons.
        when(status){
            DeviceSelectStatus.SEARCHING_DEVICE -> {
                showWifiDeviceSelectFragment()
                wifiDeviceSelectFragment.currentStatus = status
                setTitleVisibleChanged()
            }
            DeviceSelectStatus.SHOW_DEVICE_LIST -> {
                showWifiDeviceSelectFragment()
                wifiDeviceSelectFragment.currentStatus = status
                setTitleVisibleChanged()
            }
            DeviceSelectStatus.TO_MONITORING -> {
                val intent = Intent(this, MonitorMainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // CLEAR_TASK together with NEW_TASK empties the current task, so
                // MonitorMainActivity starts as its new root; finish() also ends this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
            DeviceSelectStatus.SHOW_GUIDANCE_CONNECTION -> {
                // Tablets get a non-cancelable guidance dialog whose dismissal restarts discovery;
                // phones switch to the guidance fragment instead.
                if (isTabletDevice(this)) {
                    val guideDialog = GuidanceConnectionDialogFragment()
                    guideDialog.setDismissListener(object : GuidanceConnectionDialogFragment.OnDialogDismissListener{
                        override fun dismiss() {
                            wifiDeviceSelectFragment.refreshDiscovery()
                        }
                    })
                    guideDialog.isCancelable = false
                    guideDialog.show(supportFragmentManager, TAG_CONNECTION_GUIDANCE_FRAGMENT_SHOW)
                } else {
                    showConnectGuidanceFragment()
                }
            }
            DeviceSelectStatus.DEVICE_NOT_FOUND -> {
                // When no device is found, the title is reset and refresh is enabled again so the
                // user can retry.
                setTitleVisibleChanged()
                setRefreshButton(true)
            }
            else -> {
            }
        }
    }

    /**
     * Switch Fragment interface
     */
    interface OnSwitchFragmentListener {

        fun onSwitchFragment(status: DeviceSelectStatus)

        fun onStartRefresh()

        fun onRefreshCompleted()

        fun setRefreshButtonClicked(isClicked: Boolean)

        fun showWifiConnectDialog()
    }

    /**
     * Back is visible only when the activity was opened from settings, refresh is always shown,
     * and the settings button is always hidden.
     */
    private fun setTitleVisibleChanged() {
        if (isFromSettingActivity) {
            findViewById<AppCompatImageView>(R.id.backTitleButton).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.backTitleButton).visibility = View.GONE
        }
        findViewById<AppCompatImageView>(R.id.refreshTitleButton).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.settingTitleButton).visibility = View.GONE
    }

    /**
     * Refresh button click event
     */
    private fun setRefreshButton(clickable: Boolean) {
        findViewById<AppCompatImageView>(R.id.refreshTitleButton).isClickable = clickable
        // The icon swap goes through runOnUiThread, which runs at once when already on the main
        // thread and otherwise posts to it.
        runOnUiThread {
            if (clickable) findViewById<AppCompatImageView>(R.id.refreshTitleButton)?.setImageResource(R.drawable.ic_refresh)
            else findViewById<AppCompatImageView>(R.id.refreshTitleButton)?.setImageResource(R.drawable.ic_refresh_unclickable)
        }
    }

    override fun onClick(dialog: BaseDialogFragment, which: Int) {
        // Clicks are matched by dialogTag: the Wi-Fi dialog gets its own handling and any other
        // dialog is simply dismissed.
        if (dialog.dialogTag == TAG_WIFI_CONNECTION_DIALOG) {
            onWifiConnectedDialogClick(dialog, which)
        } else {
            dialog.dismiss()
        }
    }

    /**
     * Wifi connection dialog event
     */
    private fun onWifiConnectedDialogClick(dialog: BaseDialogFragment, which: Int) {
        // Positive opens the system Wi-Fi settings screen; any other button drops the dialog
        // reference and puts the selection fragment back into SEARCHING_DEVICE.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                dialog.dismiss(supportFragmentManager)
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivity(intent)
            }
            else -> {
                dialog.dismiss(supportFragmentManager)
                wifiConnectDialog = null
                wifiDeviceSelectFragment.currentStatus = DeviceSelectStatus.SEARCHING_DEVICE
            }
        }
    }
}
