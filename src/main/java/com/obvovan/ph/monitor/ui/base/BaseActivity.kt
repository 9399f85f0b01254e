/*
 * Base activity that tracks its own lifecycle phase and reacts to it. Every lifecycle override
 * updates currentStatus, whose observer may call NotificationUtil.sendPushNotify on resume.
 * onPause and onResume keep isActive and NotificationUtil.isAppForeground in step, store the
 * paused class name and the should.send.information flag through PreferencesUtil, and check for a
 * device language change. onCreate replaces the action bar title with a custom view, colors the
 * status bar and records the starting locale; onConfigurationChanged compares against that locale
 * to restart the app from the splash screen.
 */
package com.obvovan.ph.monitor.ui.base

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.sql.DBManager
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.ui.splash.SplashActivity
import com.obvovan.ph.monitor.util.NotificationUtil
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.obvovan.ph.network.data.SewingParameter
import com.obvovan.ph.network.http.SewingConnectUtilAsync
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import kotlin.properties.Delegates
import kotlin.system.exitProcess

open class BaseActivity : AppCompatActivity() {

    private var currentLocale: Locale? = null
    /**
     * Runs after every assignment. The Pause-to-Resume branch fires only if the stored paused
     * class is this one. When A opens B, A pauses and stores "A"; later B pauses and stores "B",
     * so A resuming sees "B" and does not notify. If A goes to the background and comes back, the
     * stored name is still "A", so it notifies.
     */
    open var currentStatus: ActivityStatus by Delegates.observable(ActivityStatus.None) { _, oldValue, newValue ->
        val isNeedlesMoreThanOne = PreferencesUtil.getContentBoolean(baseContext, MonitorMainActivity.TAG_IS_NEEDLES_MORE_THAN_ONE)
        if (this is SplashActivity && newValue == ActivityStatus.Resume) {
            NotificationUtil.sendPushNotify(this.baseContext, isNeedlesMoreThanOne)
        }
        if (oldValue == ActivityStatus.Pause
                && newValue == ActivityStatus.Resume
                && PreferencesUtil.getContent(this, KEY_ACTIVITY_PAUSE) == javaClass.simpleName) {
            NotificationUtil.sendPushNotify(this.baseContext, isNeedlesMoreThanOne)
        }
    }

    /**
     * Pending callbacks and messages are removed in onDestroy, so posted work does not run after
     * the activity is destroyed.
     */
    open val mHandler = Handler()

    /**
     * Computed once per instance, on first access. It keeps only non-null, non-deleted entries,
     * closes the connection and wraps the first remaining entry. It stays null when none remain,
     * and later database changes are not picked up.
     */
    open val sewing: Sewing? by lazy {
        var sewInfo: Sewing? = null
        val dbManager = DBManager(this)
        val machine = dbManager.readAllMachineStatusData<SewingParameter>().filterNotNull().filter { !it.isDeleted }

        dbManager.closeDBConnect()
        if (machine.isNotEmpty()) {
            sewInfo = Sewing(
                    machine[0],
                    SewingConnectUtilAsync(machine[0])
            )
        }
        return@lazy sewInfo
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    open lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * True only between onResume and onPause; BaseFragment.isFragmentActive reads it.
     */
    open var isActive: Boolean = false
    open var isShouldSendInfo = false

    companion object {
        const val KEY_SELECTED_LANGUAGE = "key_selected_language"
        const val KEY_ACTIVITY_PAUSE = "key_activity_pause"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCustomActionBar()
        setStatusBarColor()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Triggers the observer, but neither notify branch fires because the new value is Create.
        currentStatus = ActivityStatus.Create
        // Captured once so onConfigurationChanged can detect a locale change. On Android N and
        // later the first entry of the locale list is used.
        currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            resources.configuration.locale
        }
    }

    override fun onPause() {
        super.onPause()
        isActive = false
        NotificationUtil.isAppForeground = false
        currentStatus = ActivityStatus.Pause
        // Read back by the currentStatus observer when an activity next resumes.
        PreferencesUtil.saveContent(baseContext, KEY_ACTIVITY_PAUSE, javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        // Defaults to true when the flag has never been saved; saveShouldSendInfo writes it.
        isShouldSendInfo = PreferencesUtil.getContentBooleanDefaultTrue(TheApp.instance, "should.send.information")
        isActive = true
        NotificationUtil.isAppForeground = true
        // Runs before the status becomes Resume, so a language-change notification comes ahead of
        // the observer's.
        checkLanguageChanged()
        currentStatus = ActivityStatus.Resume
    }

    override fun onDestroy() {
        super.onDestroy()
        currentStatus = ActivityStatus.Destroy
        mHandler.removeCallbacksAndMessages(null)
    }

    open fun setCustomActionBar() {
        val layoutParams = ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)

        val inflater = LayoutInflater.from(this)
        // Inflated without a parent; its layout params come from setCustomView below.
        val actionBarTitleView = inflater.inflate(R.layout.base_activity_title, null)

        val actionBar = supportActionBar
        actionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar?.setDisplayShowCustomEnabled(true)
        actionBar?.setCustomView(actionBarTitleView, layoutParams)
        // The custom view's parent is treated as the Toolbar; zero content insets let the centered
        // title span the full width.
        val toolbarParent = actionBar?.customView?.parent
        if (toolbarParent != null) {
            val toolbar =  (toolbarParent as Toolbar)
            toolbar.setContentInsetsAbsolute(0, 0)
        }
    }

    /**
     * Writes into titleTextView of the custom view set up in onCreate instead of the default
     * title.
     */
    override fun setTitle(@StringRes stringId: Int) {
        val actionBarText = findViewById<AppCompatTextView>(R.id.titleTextView)
        actionBarText.setText(stringId)
    }

    // Restart the app from the splash screen when the locale changes
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newConfig.locales.get(0)
        } else {
            newConfig.locale
        }
        // An unchanged locale, for example after a rotation, returns without restarting.
        if (newLocale == currentLocale) return
        val intent = Intent(this, SplashActivity::class.java)
        intent.apply {
            // NEW_TASK with CLEAR_TASK drops the existing back stack so the splash screen starts a
            // fresh task.
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        // The process ends right after the launch request, and exitProcess(0) follows it.
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    open fun isTabletDevice(context: Context): Boolean {
        val r = context.getResources()
        // `and` binds tighter than `>=`, so the masked size is compared: XLARGE (4) and LARGE (3)
        // give true, NORMAL (2) gives false.
        return r.getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    private fun checkLanguageChanged() {
        // Example: stored "en" and device now "ja" calls notify and stores "ja"; on the next
        // resume the two match and nothing happens.
        val localeSelected = Locale.getDefault().language
        val selectedLanguage =  PreferencesUtil.getContent(baseContext, KEY_SELECTED_LANGUAGE)
        if (selectedLanguage != localeSelected) {
            NotificationUtil.sendPushNotify(baseContext)
            PreferencesUtil.saveContent(baseContext, KEY_SELECTED_LANGUAGE, localeSelected)
        }
    }
    private fun setStatusBarColor() {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Below Android M the status bar is black. From M on it uses color_primary with the
        // light-status-bar flag, which replaces any other system UI visibility flags on the decor
        // view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.window.statusBarColor = Color.BLACK
        } else {
            val decor = this.window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            this.window.statusBarColor = ContextCompat.getColor(baseContext, R.color.color_primary)
        }
    }

    open fun saveShouldSendInfo(should: Boolean) {
        // Uses the same key that onResume reads, so the new value reaches isShouldSendInfo at the
        // next onResume.
        PreferencesUtil.saveContentBoolean(TheApp.instance, "should.send.information", should)
    }

    enum class ActivityStatus {
        /**
         * None is the value before onCreate runs.
         */
        None, Create, Resume, Pause, Destroy
    }
}
