/*
 * Hosts three fragments (monitoring, task list, thread info) in one container and switches them
 * through the bottom navigation, the title bar buttons and the back key. The injected presenter is
 * attached in onCreate and reports device status, embroidery status and embroidery info through
 * the View callbacks. Most callbacks hop to the UI thread, pass the values on to the fragments,
 * and update the title bar icon, snackbars, the machine stop dialog and a red badge dot. Repeated
 * identical embroidery readings are counted as a stall, which a later unchanged device status can
 * turn into MONITORING_EMB_ERROR. Monitoring starts in onCreate and onResume, stops in onPause,
 * and presenter resources are recovered in onDestroy.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.SewingStatusMode
import com.obvovan.ph.monitor.common.getStatusMode
import com.obvovan.ph.monitor.di.component.DaggerActivityComponent
import com.obvovan.ph.monitor.di.module.ActivityModule
import com.obvovan.ph.monitor.ui.base.BaseActivity
import com.obvovan.ph.monitor.ui.dialog.BaseDialogFragment
import com.obvovan.ph.monitor.ui.dialog.DialogFactory
import com.obvovan.ph.monitor.ui.dialog.findDialogFragmentList
import com.obvovan.ph.monitor.ui.finddevice.FindDeviceActivity
import com.obvovan.ph.monitor.ui.info.SettingActivity
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.ph.network.data.status.SewingStatus

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_monitor_main.*

class MonitorMainActivity : BaseActivity(), BaseDialogFragment.OnClickListener, MonitorMainContract.View {

    companion object {
        private val TAG = MonitorMainActivity::class.java.simpleName ?: "MonitorMainActivity"
        /**
         * Request code for the settings screen; onActivityResult handles only results carrying
         * this code.
         */
        private const val TAG_REQUEST_CODE = 1001
        private val TAG_SHOW_EMBROIDER_FINISHED = "$TAG.show.embroidering.finished.dialog"
        private val TAG_SHOW_NEXT_COLOR = "$TAG.show.next.color.dialog"
        private val TAG_SHOW_CHECK_THREAD_DIALOG = "$TAG.show.check.thread.dialog"
        private val TAG_SHOW_MACHINE_STOP_DIALOG = "$TAG.show.machine.stop.dialog"
        private val TAG_SHOW_MACHINE_CONNECT_ERROR_DIALOG = "$TAG.show.machine.connect.error.dialog"
        /**
         * Public argument key, so ThreadInfoFragment can read the color index that
         * showNeedleListFragment puts into its arguments.
         */
        val TAG_NEEDLE_COLOR_INDEX = "$TAG.needle.color.index"
        val TAG_IS_NEEDLES_MORE_THAN_ONE = "$TAG.is.pr.device"
    }

    @Inject
    lateinit var presenter: MonitorMainContract.Presenter
    // Created once, so every MONITORING_EMB status restarts the same animation instead of a new
    // drawable.
    private val embStatusAnim by lazy { ContextCompat.getDrawable(this, R.drawable.status_emb_animation) as AnimationDrawable }
    private val monitoringFragment by lazy { MonitoringFragment() }
    private val taskListFragment by lazy { TaskListFragment() }
    private val threadInfoFragment by lazy {
        val fragment = ThreadInfoFragment()
        // The listener reads sewingEmbInfo when the fragment asks for it, not when the fragment is
        // built, so the fragment always gets the latest info.
        fragment.activityResult = (object : ThreadInfoFragment.OnActivityResultListener {
            override fun onSewingEmbInfoResultListener(): SewingEmbInfo? {
                return sewingEmbInfo
            }
        })
        fragment
    }
    // Last device status that reached the title bar; onSewingStatusChanged compares incoming raw
    // status codes against it to tell a change from a repeat.
    private var deviceStatus: SewingStatus? = null
    // First embroidery reading of the current run of identical readings; it is replaced only when
    // a reading differs from it.
    private var sewingEmbStatus: SewingEmbStatus? = null
    internal var sewingEmbInfo: SewingEmbInfo? = null
    // Number of readings in a row that matched sewingEmbStatus; hasSewingEmbStatusError becomes
    // true once this reaches 4.
    private var sameSewingEmbStatusCount = 0
    private var hasSewingEmbStatusError = false
    private lateinit var redDots: AppCompatImageView
    private var isSnackBarVisible = true
    // Captured in onPause, because onActivityResult runs before onResume and must know whether the
    // monitoring fragment was visible.
    private var isMonitoringFragmentShowing = true

    /* Set from the SettingActivity result and read on the UI thread */
    @Volatile private var sewingStatusCodeFromSetting = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitor_main)
        settingTitleButton.visibility = View.VISIBLE
        backTitleButton.visibility = View.GONE

        // Injection must come before attachView, because presenter is a lateinit field that Dagger
        // fills in.
        injectDependency()
        presenter.attachView(this)
        presenter.monitorDeviceStatus()
        presenter.startGetSewingEmbInfo()

        // The badge must exist before any status callback, because most status modes set redDots
        // visibility.
        setNotificationView()
        initBottomNavigationView()
        showMonitoringFragment()
        monitorBottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        settingTitleButton.setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Defaults to 0 when no status has arrived yet.
            intent.putExtra(SettingActivity.EXTRA_SEWING_STATUS_MODE, deviceStatus?.status ?: 0)
            startActivityForResult(intent, TAG_REQUEST_CODE)
        }
    }

    // Removes the padding from every bottom navigation item and from its large label. It relies on
    // the menu view being the first child, and returns early when either level has no children.
    private fun initBottomNavigationView() {
        val navigationView = monitorBottomNavigationView as BottomNavigationView
        if (navigationView.childCount < 1) return
        val menuView = monitorBottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        if (menuView.childCount < 1) return
        val menuCount = menuView.childCount
        for (index in 0 until menuCount) {
            val itemView = menuView.getChildAt(index) as BottomNavigationItemView
            itemView.setPadding(0, 0, 0, 0)
            itemView.findViewById<View>(R.id.largeLabel).setPadding(0, 0, 0, 0)
        }
    }

    // Inflates the badge layout into the first navigation item and keeps its dot view in redDots.
    // Returning early leaves redDots uninitialised, so later visibility changes assume the menu
    // has items.
    private fun setNotificationView() {
        val navigationView = monitorBottomNavigationView as BottomNavigationView
        if (navigationView.childCount < 1) return
        val menuView = monitorBottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        if (menuView.childCount < 1) return
        val itemView = menuView.getChildAt(0) as BottomNavigationItemView
        val badge = LayoutInflater.from(this).inflate(R.layout.im_badge, menuView, false)
        redDots = badge.findViewById<AppCompatImageView>(R.id.notification_dots)
        itemView.addView(badge)
    }

    private val onNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_monitoring -> {
                    showMonitoringFragment()
                    // Showing the monitoring page counts as seeing the notification, so the dot is
                    // cleared.
                    redDots.visibility = View.INVISIBLE
                    return true
                }
                R.id.action_task_list -> {
                    showTaskListFragment()
                    return true
                }
            }
            // Any other menu id is not selected.
            return false
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.monitorDeviceStatus()
    }

    override fun onPause() {
        // Read before super.onPause(), while the fragment still reports its current visibility.
        isMonitoringFragmentShowing = monitoringFragment.isFragmentShowing
        super.onPause()
        presenter.stopMonitorDeviceStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.recoveryResource()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result from the settings screen with its own result code is handled. Other
        // results leave the badge and the suppression code as they were.
        if (requestCode == TAG_REQUEST_CODE && resultCode == SettingActivity.TAG_RESULT_CODE) {
            // Becomes the status code for which showSnackBar and showMachineStopDialog stay
            // silent, until the next status update reaches the title bar and resets it to -1.
            sewingStatusCodeFromSetting = data?.getIntExtra(SettingActivity.EXTRA_SEWING_STATUS_CODE, -1) ?: -1
            val isChanged = data?.getBooleanExtra(SettingActivity.EXTRA_SEWING_STATUS_CHANGED, false)
            // The badge appears only if the settings screen reported a change and the monitoring
            // page was not visible when leaving. A missing or false flag hides it.
            if (isChanged != null && isChanged) {
                isSnackBarVisible = false
                if (!isMonitoringFragmentShowing) {
                    redDots.visibility = View.VISIBLE
                }
            } else {
                redDots.visibility = View.INVISIBLE
            }
        }
    }

    // Runs on the UI thread. A report with the same raw status code as the last one normally
    // changes nothing visible; this avoids repeated snackbars. A changed code resets the stall
    // tracking and redraws the title bar.
    override fun onSewingStatusChanged(status: SewingStatus, hasEmbStatusError: Boolean) {
        if (isFinishing || !isActive) return
        runOnUiThread {
            // A presenter-reported embroidery status error overrides the device's own mode with
            // WAITING.
            var statusMode = if (hasEmbStatusError) SewingStatusMode.WAITING else status.getStatusMode()
            // Fragments get the mode even when the title bar update below is skipped.
            monitoringFragment.currentStatus = statusMode
            taskListFragment.currentStatus = statusMode
            if (deviceStatus?.status == status.status) {
                // The stall escalation needs the status to still be MONITORING_EMB, the stall flag
                // to be set, and exactly four repeats. For example, with a count of 5 the repeat
                // is ignored like any other.
                if (statusMode != SewingStatusMode.MONITORING_EMB) return@runOnUiThread
                if (!this.hasSewingEmbStatusError) return@runOnUiThread
                if (sameSewingEmbStatusCount != 4) return@runOnUiThread
                statusMode = SewingStatusMode.MONITORING_EMB_ERROR
            } else {
                this.sameSewingEmbStatusCount = 0
                this.hasSewingEmbStatusError = false
            }
            // Stored on both paths, so an escalated repeat also counts as the last status shown.
            this.deviceStatus = status
            monitoringFragment.updateEmbImageLayout(TheApp.device?.sewingInfo?.features?.embWidth, TheApp.device?.sewingInfo?.features?.embHeight)
            changedTitleBarWhenStatusChanged(statusMode, status.status)
            // The settings suppression covers only this one title bar update; later updates show
            // their messages again.
            sewingStatusCodeFromSetting = -1
            // Requests the info again on each status change until onUpdateSewingEmbInfo has
            // delivered some.
            if (sewingEmbInfo == null) presenter.startGetSewingEmbInfo()
        }
    }

    // Runs on the UI thread. A new embroidery id triggers an info request and analytics events.
    // Readings with status 30 feed the stall counter, and every reading is forwarded to both
    // fragments.
    override fun onSewingEmbStatusChanged(status: SewingEmbStatus) {
        if (isFinishing || !isActive) return
        runOnUiThread {
            val newId = status.id
            // A missing info or a different id means the embroidery changed; the request passes
            // true.
            if (sewingEmbInfo == null || newId != sewingEmbInfo?.id) {
                presenter.startGetSewingEmbInfo(true)
                if (isShouldSendInfo) {
                    var bundle = Bundle()
                    // Each event value combines the first two characters of the machine id with
                    // the hoop type or link status of the last device status.
                    bundle.putString("connectmachine_hooptype", "${TheApp.device?.sewingInfo?.machineId?.substring(0, 2)}:${deviceStatus?.hoop?.type}")
                    firebaseAnalytics.logEvent("custom_connectmachine_hooptype", bundle)
                    bundle = Bundle()
                    bundle.putString("connectmachine_linkmode", "${TheApp.device?.sewingInfo?.machineId?.substring(0, 2)}:${deviceStatus?.linkStatus}")
                    firebaseAnalytics.logEvent("custom_connectmachine_linkmode", bundle)
                }
            }
            // Only readings whose status is 30 are checked for a stall; other readings leave the
            // counter unchanged.
            if (status.status == 30) {
                // Compares stitch and position with the first reading of the run. For example,
                // reading A is stored with count 0, and four more identical copies of A raise the
                // count to 4 and set the flag.
                if (sewingEmbStatus?.currentStitch == status.currentStitch && sewingEmbStatus?.x == status.x && sewingEmbStatus?.y == status.y) {
                    sameSewingEmbStatusCount++
                    if (sameSewingEmbStatusCount >= 4) {
                        hasSewingEmbStatusError = true
                    }
                } else {
                    // Any movement starts a new run from this reading.
                    sewingEmbStatus = status
                    sameSewingEmbStatusCount = 0
                    hasSewingEmbStatusError = false
                }
            }
            monitoringFragment.sewingEmbStatus = status
            taskListFragment.sewingEmbStatus = status
        }
    }

    override fun onDeviceNotConnected() {
        if (isFinishing || !isActive) return
        runOnUiThread {
            // Shown under its tag, so onClick can send the user to device search when this dialog
            // is clicked.
            val dialog = DialogFactory.createMachineConnectDialog(this@MonitorMainActivity)
            dialog.show(supportFragmentManager, TAG_SHOW_MACHINE_CONNECT_ERROR_DIALOG)
        }
    }

    override fun onUpdateSewingEmbInfo(info: SewingEmbInfo, isCalledByEmbStatusChanged: Boolean) {
        if (isFinishing || !isActive) return
        // Stored before the fragments are updated, so the thread info listener returns the new
        // value at once.
        sewingEmbInfo = info
        monitoringFragment.sewingEmbInfo = info
        taskListFragment.sewingEmbInfo = info
        // Analytics are sent only when the caller passes true for the embroidery status change
        // flag and isShouldSendInfo is true.
        if (isCalledByEmbStatusChanged && isShouldSendInfo) {
            val totalStitchesCount = info.totalsTitches
            val bundle = Bundle()
            val totalStr: String
            // For example, 12345 stitches gives "12000-12999", 19999 gives "19000-19999", and
            // 20000 or 23456 gives "20000-24999".
            if (totalStitchesCount < 20000) { // buckets of 1000
                val start = totalStitchesCount / 1000 * 1000
                totalStr = "$start-${start + 999}"
            } else { // >= 20000, buckets of 5000
                val start = totalStitchesCount / 5000 * 5000
                totalStr = "$start-${start + 4999}"
            }
            bundle.putString("connectmachine_totalstitches", totalStr)
            firebaseAnalytics.logEvent("custom_connectmachine_totalstitches", bundle)

            val bundleOfColors = Bundle()
            bundleOfColors.putString("connectmachine_totalcolors", info.totalColors.toString())
            firebaseAnalytics.logEvent("custom_connectmachine_totalcolors", bundleOfColors)
        }
    }

    // Hides the monitoring page but removes the thread info page, so the next
    // showNeedleListFragment adds it again. Arguments are replaced on every call, before the
    // fragment is shown or added.
    private fun showTaskListFragment() {
        setTitle(R.string.id_str_task_list)
        backTitleButton.visibility = View.GONE
        embroider_title.visibility = View.GONE
        settingTitleButton.visibility = View.VISIBLE
        val transaction = supportFragmentManager.beginTransaction()
        if (monitoringFragment.isFragmentShowing) transaction.hide(monitoringFragment)
        if (threadInfoFragment.isFragmentShowing) transaction.remove(threadInfoFragment)
        val bundle = Bundle()
        bundle.putString("model", sewing?.sewingModelforGA)
        taskListFragment.arguments = bundle
        if (taskListFragment.isAdded) {
            transaction.show(taskListFragment)
        } else {
            transaction.add(R.id.monitoring_layout, taskListFragment, TaskListFragment.TAG)
        }
        transaction.commit()
    }

    // Replaces the title with a back button that returns to the task list. The color index reaches
    // the fragment through its arguments under TAG_NEEDLE_COLOR_INDEX.
    fun showNeedleListFragment(colorIndex: Int) {
        setTitle(R.string.id_str_changeinfo_title)
        backTitleButton.visibility = View.VISIBLE
        embroider_title.visibility = View.GONE
        settingTitleButton.visibility = View.GONE
        backTitleButton.setOnClickListener { showTaskListFragment() }
        val transaction = supportFragmentManager.beginTransaction()
        if (taskListFragment.isFragmentShowing) transaction.hide(taskListFragment)
        val bundle = Bundle()
        bundle.putInt(TAG_NEEDLE_COLOR_INDEX, colorIndex)
        threadInfoFragment.arguments = bundle
        if (threadInfoFragment.isAdded) {
            transaction.show(threadInfoFragment)
        } else {
            transaction.add(R.id.monitoring_layout, threadInfoFragment, ThreadInfoFragment.TAG)
        }
        transaction.commit()
    }

    // Unlike the task list path, the thread info page is only hidden here, not removed.
    private fun showMonitoringFragment() {
        setTitle(R.string.id_str_monitoring)
        backTitleButton.visibility = View.GONE
        embroider_title.visibility = View.VISIBLE
        settingTitleButton.visibility = View.VISIBLE
        val transaction = supportFragmentManager.beginTransaction()
        if (taskListFragment.isFragmentShowing) transaction.hide(taskListFragment)
        if (threadInfoFragment.isFragmentShowing) transaction.hide(threadInfoFragment)
        val bundle = Bundle()
        bundle.putString("model", sewing?.sewingModelforGA)
        monitoringFragment.arguments = bundle
        // The fragment is added only on first use; after that it is shown again, so its state is
        // kept.
        if (monitoringFragment.isAdded) {
            transaction.show(monitoringFragment)
        } else {
            transaction.add(R.id.monitoring_layout, monitoringFragment, MonitoringFragment.TAG)
        }
        transaction.commit()
    }

    private fun injectDependency() {
        val component = DaggerActivityComponent.builder().activityModule(ActivityModule(this)).build()
        component.inject(this)
    }

    // Called only from onSewingStatusChanged. It always dismisses the old stop dialog and stops
    // the animation first, so only MONITORING_EMB leaves the animation running and at most one
    // stop dialog is open. The errorCode is the raw device status code, which the snackbar and
    // dialog compare with the settings suppression code.
    private fun changedTitleBarWhenStatusChanged(statusMode: SewingStatusMode, errorCode: Int) {
        cleanDialog()
        embroiderStatusTextView.setText(statusMode.resId)
        if (embStatusAnim.isRunning) embStatusAnim.stop()

        when (statusMode) {
            SewingStatusMode.MONITORING_EMB -> {
                embroiderStatus.setImageDrawable(embStatusAnim)
                embStatusAnim.start()
            }

            SewingStatusMode.MONITORING_EMB_ERROR -> {
                embroiderStatus.setImageResource(R.drawable.ic_status_error)
                showMachineStopDialog(errorCode)
            }

            SewingStatusMode.WAITING_FOR_THREAD -> {
                embroiderStatus.setImageResource(R.drawable.ic_status_changethread)
                showSnackBar(getString(R.string.id_str_message_from_machine6), errorCode)
                // The dot marks a message that arrived while the monitoring page was hidden.
                redDots.visibility = getRedDotsVisibility()
            }

            SewingStatusMode.THREAD_ERROR -> {
                embroiderStatus.setImageResource(R.drawable.ic_status_error)
                showSnackBar(getString(R.string.id_str_message_from_machine3), errorCode)
                redDots.visibility = getRedDotsVisibility()
            }

            SewingStatusMode.THREAD_BROKEN_ERROR -> {
                embroiderStatus.setImageResource(R.drawable.ic_status_error)
                showSnackBar(getString(R.string.id_str_message_from_machine3), errorCode)
                redDots.visibility = getRedDotsVisibility()
            }

            SewingStatusMode.OTHER_ERROR -> {
                embroiderStatus.setImageResource(R.drawable.ic_status_error)
                showSnackBar(getString(R.string.id_str_message_from_machine4), errorCode)
                redDots.visibility = getRedDotsVisibility()
            }

            SewingStatusMode.FINISHED -> {
                embroiderStatus.setImageResource(R.drawable.ic_status_ready)
                showSnackBar(getString(R.string.id_str_message_from_machine2), errorCode)
                redDots.visibility = getRedDotsVisibility()
            }

            SewingStatusMode.MONITORING_PAUSE, SewingStatusMode.MONITORING_STOP -> {
                embroiderStatus.setImageResource(R.drawable.ic_status_pause)
                showSnackBar(getString(R.string.id_str_monitoring_paused), errorCode)
                redDots.visibility = getRedDotsVisibility()
            }

            // These modes only show the ready icon, with no message and no badge change.
            SewingStatusMode.WAITING, SewingStatusMode.MONITORING_READY,
            SewingStatusMode.READY_XP_EMB, SewingStatusMode.READY_PR, SewingStatusMode.SETTING_PAGE -> embroiderStatus.setImageResource(R.drawable.ic_status_ready)

            else -> {
            }
        }
    }

    private fun getRedDotsVisibility(): Int {
        return if (monitoringFragment.isFragmentShowing) View.INVISIBLE else View.VISIBLE
    }

    private fun showSnackBar(text: String, errorCode: Int) {
        // Stays silent when the code matches the one returned by the settings screen.
        if (errorCode == sewingStatusCodeFromSetting) return
        val snackBar = Snackbar.make(findViewById(R.id.coordinator), text, Snackbar.LENGTH_INDEFINITE)
        // The custom duration of 4000 ms replaces the indefinite length passed to make.
        snackBar.duration = 4000
        snackBar.show()
    }

    private fun showMachineStopDialog(errorCode: Int) {
        // Uses the same suppression rule as showSnackBar.
        if (errorCode == sewingStatusCodeFromSetting) return
        val dialog = DialogFactory.createMachineStopErrorDialog(this@MonitorMainActivity)
        dialog.show(supportFragmentManager, TAG_SHOW_MACHINE_STOP_DIALOG)
    }

    private fun cleanDialog() {
        // Matches on the dialog's own dialogTag, so only machine stop dialogs are dismissed and
        // other open dialogs stay.
        findDialogFragmentList { fragment ->
            if (fragment is BaseDialogFragment && fragment.dialogTag == TAG_SHOW_MACHINE_STOP_DIALOG)
                fragment.dismiss()
        }
    }

    override fun onClick(dialog: BaseDialogFragment, which: Int) {
        val tag = dialog.tag
        // Every known dialog is simply dismissed, except the connection error dialog, which clears
        // the task and opens device search before finishing this activity.
        when (tag) {
            TAG_SHOW_EMBROIDER_FINISHED -> dialog.dismiss()
            TAG_SHOW_NEXT_COLOR -> dialog.dismiss()
            TAG_SHOW_CHECK_THREAD_DIALOG -> dialog.dismiss()
            TAG_SHOW_MACHINE_STOP_DIALOG -> dialog.dismiss()
            TAG_SHOW_MACHINE_CONNECT_ERROR_DIALOG -> {
                dialog.dismiss()
                val intent = Intent(this, FindDeviceActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
            else -> {
            }
        }
    }

    // Thread info goes back to the task list, and the task list gets the first chance to consume
    // the key. Only otherwise does the default back handling run.
    override fun onBackPressed() {
        if (threadInfoFragment.isFragmentShowing) {
            showTaskListFragment()
            return
        }
        if (taskListFragment.isFragmentShowing) {
            val isHandled = taskListFragment.onBackPressed()
            if (isHandled) return
        }
        super.onBackPressed()
    }

}
