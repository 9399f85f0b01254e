/*
 * Decides where the app goes at launch. onCreate starts a messaging service, injects the presenter
 * and attaches itself to it. It then asks the presenter to check the token, only when isNetEnable
 * is true, and always to discover the device. The presenter answers through discoverDeviceResult,
 * which reads a saved tutorial flag. If the tutorial is unfinished, phones get a tutorial fragment
 * in place and tablets get a separate guidance activity. Otherwise the user goes to the monitor
 * screen or to device search, depending on whether a device is selected.
 */
package com.obvovan.ph.monitor.ui.splash

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.common.isNetEnable
import com.obvovan.ph.monitor.di.component.DaggerActivityComponent
import com.obvovan.ph.monitor.di.module.ActivityModule
import com.obvovan.ph.monitor.ui.base.BaseActivity
import com.obvovan.ph.monitor.ui.finddevice.FindDeviceActivity
import com.obvovan.ph.monitor.ui.guidance.GuidanceTutorialFragment
import com.obvovan.ph.monitor.ui.guidance.TabletGuidanceActivity
import com.obvovan.ph.monitor.ui.info.CustomFireBaseMessagingService
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.util.PreferencesUtil
import javax.inject.Inject

class SplashActivity : BaseActivity(), SplashContract.View, GuidanceTutorialFragment.OnDoneButtonClicked {

    /**
     * Set by injectDependency, which must run before presenter is first touched, or the lateinit
     * access throws.
     */
    @Inject lateinit var presenter: SplashContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, CustomFireBaseMessagingService::class.java))
        setContentView(R.layout.activity_splash)

        injectDependency()

        // Attached before any request so the presenter can call discoverDeviceResult back on this
        // view.
        presenter.attachView(this)
        if (isNetEnable(this)) {
            presenter.checkTokenChange()
        }
        // Runs whether or not the token check was made.
        presenter.discoverDevice()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter release what it holds once this screen is gone.
        presenter.recoveryResource()
    }

    private fun tutorialToFindDeviceActivity() {
        val tutorialIntent = Intent(this, FindDeviceActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to the splash;
        // finish ends this one too.
        tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(tutorialIntent)
        finish()
    }

    private fun intentToTabletGuidanceActivity() {
        val tutorialIntent = Intent(this, TabletGuidanceActivity::class.java)
        tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(tutorialIntent)
        finish()
    }

    private fun intentToMonitorMainActivity() {
        val mainIntent = Intent(this, MonitorMainActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainIntent)
        finish()
    }

    override fun onDoneButtonClicked() {
        // Storing 1 makes the "< 1" check in discoverDeviceResult fail on later launches, so the
        // tutorial is shown once.
        PreferencesUtil.saveNumber(this, "should.show.tutorial.guidance", 1)
        tutorialToFindDeviceActivity()
    }

    /**
     * Lazy, so repeated results in one activity instance reuse the same fragment.
     */
    private val guidanceTutorialFragment by lazy {
        GuidanceTutorialFragment()
    }

    private fun injectDependency() {
        DaggerActivityComponent
                .builder()
                .activityModule(ActivityModule(this))
                .build().inject(this)
    }

    override fun discoverDeviceResult(hasSelectedDevice: Boolean) {
        // Any stored value below 1 means onDoneButtonClicked has not yet saved 1 and the tutorial
        // is still due.
        if (PreferencesUtil.getNumber(this, "should.show.tutorial.guidance") < 1) {
            // Show guidance tutorial if first launch.
            if (!isTabletDevice(this)) {
                // Let the activity draw the status bar background itself
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Black status bar below Android 6.0
                    window.statusBarColor = Color.BLACK
                } else {
                    // White status bar from Android 6.0 on
                    window.statusBarColor = Color.WHITE
                }
                // Hides the logo and reveals the container that hosts the tutorial fragment.
                findViewById<ImageView>(R.id.splashLogo)?.visibility = View.GONE
                findViewById<FrameLayout>(R.id.splashContent)?.visibility = View.VISIBLE
                val transaction = supportFragmentManager.beginTransaction()
                // Shows the fragment if it is already attached instead of adding a second copy.
                if (guidanceTutorialFragment.isAdded) {
                    transaction.show(guidanceTutorialFragment)
                } else {
                    transaction.add(com.obvovan.ph.brmystitchmonitor.R.id.splashContent, guidanceTutorialFragment, GuidanceTutorialFragment.TAG)
                }
                // Commits even if state has already been saved, accepting that this change may be
                // lost on restore.
                transaction.commitAllowingStateLoss()
            } else {
                intentToTabletGuidanceActivity()
            }
        } else {
            // Tutorial done: a selected device goes straight to monitoring, otherwise the user
            // must search for one.
            if (hasSelectedDevice) {
                intentToMonitorMainActivity()
            } else {
                tutorialToFindDeviceActivity()
            }
        }
    }
}
