/*
 * Shows the live progress of an embroidery job. Three delegated properties hold the job's info,
 * its latest status and the status mode, and each assignment runs an observer that calls back into
 * the internal methods here to redraw the MonitoringEmbLayout. The presenter is injected in
 * onActivityCreated, supplies the preview image and receives the deletePreviewImage and
 * recoveryResource calls. Touches on the time, needle and thread buttons choose which counter the
 * phone layout shows, while the tablet layout shows all three. onResume and onPause time each
 * visible period and log it as an analytics event, and onHiddenChanged sends hide and show through
 * those same two methods.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.BrandStringMap
import com.obvovan.ph.monitor.common.getStatusModeWithStatus
import com.obvovan.ph.monitor.common.SewingStatusMode
import com.obvovan.ph.monitor.di.component.DaggerFragmentComponent
import com.obvovan.ph.monitor.di.module.FragmentModule
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.ui.dialog.BaseDialogFragment
import com.obvovan.ph.monitor.ui.dialog.DialogFactory
import com.obvovan.ph.monitor.ui.parts.MonitoringEmbLayout
import com.obvovan.ph.monitor.util.FileUtil
import com.obvovan.ph.network.data.embinfo.Color
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import java.util.Calendar
import javax.inject.Inject
import kotlin.math.min

/**
 * Implements the view contract, receives dialog button clicks and listens for touches on the three
 * counter buttons. Every view lookup goes through requireView(), so each method here that touches
 * the layout throws if it is called before onCreateView or after the view is destroyed.
 */
class MonitoringFragment : BaseFragment(),
                            BaseDialogFragment.OnClickListener,
                            MonitoringContract.View,
                            View.OnTouchListener {

    /**
     * Starts with an info whose id is INVALID. Every assignment runs
     * SewingEmbInfoObserver.afterChange, which rebuilds the layout only when the new id differs
     * from the previous one.
     */
    var sewingEmbInfo: SewingEmbInfo by SewingEmbInfoObserver(SewingEmbInfo(INVALID), this)

    /**
     * Starts as WAITING. Each assignment runs SewingStatusModeObserver, which only sets
     * isStatusModeChanged while the fragment is inactive, leaving onResume to act on it.
     */
    var currentStatus: SewingStatusMode by SewingStatusModeObserver(SewingStatusMode.WAITING, this)

    /**
     * Holds a status with INVALID id until the first real status arrives. Each assignment runs
     * SewingEmbStatusObserver, which compares the new status with the old one and also reads
     * sewingEmbInfo and currentStatus.
     */
    var sewingEmbStatus: SewingEmbStatus by SewingEmbStatusObserver(SewingEmbStatus(INVALID), this)

    /**
     * Records which counter the phone layout shows. It is set in onTouch and passed by the
     * observers to initPhoneView, so a redraw keeps the chosen counter.
     */
    internal var currentButton: ButtonType = ButtonType.TIMEBUTTON

    // construct dependency injection
    @Inject lateinit var presenter: MonitoringContract.Presenter

    /**
     * Is false while the fragment is hidden through onHiddenChanged; onResume copies it into
     * isFragmentShowing.
     */
    private var isFragmentShow = true

    /**
     * Is set in onResume and cleared in onPause, so onPause logs the monitoring time at most once
     * per resume, even when both onHiddenChanged and the lifecycle call it.
     */
    @Volatile private var isReadySendAnalytics = false
    @Volatile private var startMonitoringTime: Long = 0
    @Volatile private var endMonitoringTime: Long = 0

    /**
     * Whether the status mode changed while the fragment was not active.
     */
    @Volatile internal var isStatusModeChanged: Boolean = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_monitoring, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Injection must come before attachView: presenter is lateinit, and reading it earlier
        // throws UninitializedPropertyAccessException.
        injectDependency()
        presenter.attachView(this)

        // The ?. skips any frame the inflated layout lacks, so only the frames that exist get this
        // listener.
        requireView().findViewById<FrameLayout>(R.id.timeLayout)?.setOnTouchListener(this)
        requireView().findViewById<FrameLayout>(R.id.needleLayout)?.setOnTouchListener(this)
        requireView().findViewById<FrameLayout>(R.id.threadLayout)?.setOnTouchListener(this)
    }

    override fun onResume() {
        super.onResume()

        // Is recomputed on every resume because the observers skip view work while the fragment is
        // inactive. The call may also rebuild the progress bar when its color list is empty or
        // outdated.
        val isInvisible = isStitchViewInvisible(currentStatus, sewingEmbStatus)
        notifySewingIsWaiting(currentStatus.isShowWaiting, isInvisible)

        // A mode change seen while inactive only set this flag, so the status-view progress is
        // replayed here from the stored status.
        if (isStatusModeChanged) {
            changeMonitorProgressStatusWithStitch(sewingEmbStatus)
        }

        // sync preview image
        refreshPreviewImage()

        // Opens a new timing window for onPause. The start time is taken after the view refresh
        // above.
        isReadySendAnalytics = true
        val monitoringTime = Calendar.getInstance()
        startMonitoringTime = monitoringTime.timeInMillis
        isFragmentShowing = isFragmentShow
    }


    /**
     * notify the sewing information on monitor layout
     */
    override fun initViewWithSewingInfo(device: Sewing?) {
        // A null device leaves the layout untouched. Otherwise the bar is set to show every color
        // rather than one, and when TheApp.isPR() is false the status view is hidden.
        device?.let {
            with(requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)) {
                setProgressOnlyOneColor(false)
                if (!TheApp.isPR()) setProgressStatusVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Writes the counter chosen by buttonType into monitoringGroupText. A zero total time, a zero
     * stitch total or an empty color list leaves the previous text in place, so an info without
     * data never shows '0 / 0'.
     */
    @SuppressLint("SetTextI18n")
    internal fun initPhoneView(buttonType: ButtonType, isFinished: Boolean) {
        when(buttonType) {
            ButtonType.TIMEBUTTON -> {
                if (sewingEmbInfo.totalTime > 0) {
                    requireView().findViewById<TextView>(R.id.monitoringGroupText)?.text = "${sewingEmbStatus.currentTime} / ${sewingEmbInfo.totalTime} ${resources.getString(R.string.id_str_monitoring_min)}"
                }
            }
            ButtonType.NEEDLEBUTTON -> {
                if (sewingEmbInfo.totalsTitches > 0) {
                    requireView().findViewById<TextView>(R.id.monitoringGroupText)?.text = "${sewingEmbStatus.currentStitch} / ${sewingEmbInfo.totalsTitches}"
                }
            }
            ButtonType.THREADBUTTON -> {
                if (sewingEmbInfo.colors.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.monitoringGroupText)?.text = "${getSewedThreadColor(isFinished)} / ${sewingEmbInfo.colors.size}"
                }
            }
        }
    }

    /**
     * Turns the zero-based status color index into a one-based count of threads used. A finished
     * job counts all colors and a job with no stitch sewn counts 0. Otherwise the count is color +
     * 1, so index 2 with stitches sewn on a 5-color job reads '3 / 5'.
     */
    private fun getSewedThreadColor(isFinished: Boolean): Int {
        return if (isFinished) {
            sewingEmbInfo.colors.size
        } else if (sewingEmbStatus.currentStitch != 0) {
            sewingEmbStatus.color + 1
        } else {
            0
        }
    }

    /**
     * Fills all three tablet counters at once, but only once the info has a real id. Unlike the
     * phone view, the time text here carries no minute unit.
     */
    @SuppressLint("SetTextI18n")
    internal fun initTabletView(isFinished: Boolean) {
        if (sewingEmbInfo.id != INVALID) {

            requireView().findViewById<TextView>(R.id.timeText)?.text = "${sewingEmbStatus.currentTime} / ${sewingEmbInfo.totalTime}"
            requireView().findViewById<TextView>(R.id.needleText)?.text = "${sewingEmbStatus.currentStitch} / ${sewingEmbInfo.totalsTitches}"
            requireView().findViewById<TextView>(R.id.threadText)?.text = "${getSewedThreadColor(isFinished)} / ${sewingEmbInfo.colors.size}"
        }
    }

    /**
     * On ACTION_DOWN only the touched frame gets the pressed background. On ACTION_UP the touched
     * button shows as checked and the other two as unchecked, the dividers next to the selection
     * are hidden, the counter text is rewritten and currentButton records the choice.
     */
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_UP -> {
                when(v?.id) {
                    com.obvovan.ph.brmystitchmonitor.R.id.timeLayout -> {
                        requireView().findViewById<FrameLayout>(R.id.timeLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_checked_bg, null)
                        requireView().findViewById<FrameLayout>(R.id.needleLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_normal_bg, null)
                        requireView().findViewById<FrameLayout>(R.id.threadLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_normal_bg, null)
                        requireView().findViewById<AppCompatImageView>(R.id.timeButton)?.setImageResource(R.drawable.ic_time_check)
                        requireView().findViewById<AppCompatImageView>(R.id.needleButton)?.setImageResource(R.drawable.ic_needle_uncheck)
                        requireView().findViewById<AppCompatImageView>(R.id.threadButton)?.setImageResource(R.drawable.ic_thread_uncheck)
                        requireView().findViewById<View>(R.id.dividerOne)?.visibility = View.GONE
                        requireView().findViewById<View>(R.id.dividerTwo)?.visibility = View.VISIBLE
                        // Unlike initPhoneView, this writes the text even when the totals are
                        // zero.
                        requireView().findViewById<TextView>(R.id.monitoringGroupText)?.text = "${sewingEmbStatus.currentTime} / ${sewingEmbInfo.totalTime} ${resources.getString(R.string.id_str_monitoring_min)}"
                        currentButton = ButtonType.TIMEBUTTON
                    }
                    com.obvovan.ph.brmystitchmonitor.R.id.needleLayout -> {
                        requireView().findViewById<FrameLayout>(R.id.needleLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_checked_bg, null)
                        requireView().findViewById<FrameLayout>(R.id.timeLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_normal_bg, null)
                        requireView().findViewById<FrameLayout>(R.id.threadLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_normal_bg, null)
                        requireView().findViewById<AppCompatImageView>(R.id.needleButton)?.setImageResource(R.drawable.ic_needle_check)
                        requireView().findViewById<AppCompatImageView>(R.id.timeButton)?.setImageResource(R.drawable.ic_time_uncheck)
                        requireView().findViewById<AppCompatImageView>(R.id.threadButton)?.setImageResource(R.drawable.ic_thread_uncheck)
                        requireView().findViewById<View>(R.id.dividerOne)?.visibility = View.GONE
                        requireView().findViewById<View>(R.id.dividerTwo)?.visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.monitoringGroupText)?.text = "${sewingEmbStatus.currentStitch} / ${sewingEmbInfo.totalsTitches}"
                        currentButton = ButtonType.NEEDLEBUTTON
                    }
                    com.obvovan.ph.brmystitchmonitor.R.id.threadLayout -> {
                        requireView().findViewById<FrameLayout>(R.id.threadLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_checked_bg, null)
                        requireView().findViewById<FrameLayout>(R.id.timeLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_normal_bg, null)
                        requireView().findViewById<FrameLayout>(R.id.needleLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_normal_bg, null)
                        requireView().findViewById<AppCompatImageView>(R.id.threadButton)?.setImageResource(R.drawable.ic_thread_check)
                        requireView().findViewById<AppCompatImageView>(R.id.timeButton)?.setImageResource(R.drawable.ic_time_uncheck)
                        requireView().findViewById<AppCompatImageView>(R.id.needleButton)?.setImageResource(R.drawable.ic_needle_uncheck)
                        requireView().findViewById<View>(R.id.dividerTwo)?.visibility = View.GONE
                        requireView().findViewById<View>(R.id.dividerOne)?.visibility = View.VISIBLE
                        // currentStatus.isFinished makes a finished job read all its colors, for
                        // example '5 / 5'.
                        val colorIndex = getSewedThreadColor(currentStatus.isFinished)
                        requireView().findViewById<TextView>(R.id.monitoringGroupText)?.text = "$colorIndex / ${sewingEmbInfo.colors.size}"
                        currentButton = ButtonType.THREADBUTTON
                    }
                }
            }
            MotionEvent.ACTION_DOWN -> {
                when(v?.id) {
                    com.obvovan.ph.brmystitchmonitor.R.id.timeLayout -> {
                        requireView().findViewById<FrameLayout>(R.id.timeLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_pressed_bg, null)
                    }
                    com.obvovan.ph.brmystitchmonitor.R.id.needleLayout -> {
                        requireView().findViewById<FrameLayout>(R.id.needleLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_pressed_bg, null)
                    }
                    com.obvovan.ph.brmystitchmonitor.R.id.threadLayout -> {
                        requireView().findViewById<FrameLayout>(R.id.threadLayout)?.background = resources.getDrawable(R.drawable.monitoring_button_pressed_bg, null)
                    }
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }

    override fun onPause() {
        super.onPause()
        // Elapsed time is counted in whole seconds by integer division. A resume at 10000 ms and a
        // pause at 75500 ms give 65, logged as the model argument followed by ':65'. A missing
        // model argument turns into the text 'null:65'.
        if (isShouldSendInfo && isReadySendAnalytics) {
            val monitoringTime = Calendar.getInstance()
            endMonitoringTime = monitoringTime.timeInMillis
            val time = (endMonitoringTime - startMonitoringTime) / 1000
            val monitoringTimeAndModelName = Bundle()
            val modelName = "${arguments?.getString("model")}:$time"
            monitoringTimeAndModelName.putString("monitoring_time_and_model", modelName)
            firebaseAnalytics.logEvent("custom_monitoring_time", monitoringTimeAndModelName)
        }
        // Is cleared even when nothing was logged, so a further onPause without a resume in
        // between logs nothing.
        isReadySendAnalytics = false
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.recoveryResource()
    }

    /**
     * A hide or show without a lifecycle change is treated as a pause or a resume. isFragmentShow
     * is set first so that onResume copies the new value.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.isFragmentShow = !hidden
        if (hidden) {
            this@MonitoringFragment.onPause()
        } else {
            this@MonitoringFragment.onResume()
        }
    }

    private fun injectDependency() {
        DaggerFragmentComponent.builder()
                .fragmentModule(FragmentModule(this))
                .build()
                .inject(this)
    }

    fun updateEmbImageLayout(previewWidth: Int?, previewHeight: Int?) {
        requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                .updateEmbImageLayoutParams(previewWidth, previewHeight)
    }

    /**
     * Does nothing while inactive. It passes the current info only when it has a real id and at
     * least one color; otherwise it passes null.
     */
    override fun onEmbImageNotFound() {
        if (!isFragmentActive()) return

        requireActivity().runOnUiThread {
            val info = if (sewingEmbInfo.id != INVALID && sewingEmbInfo.colors.isNotEmpty()) sewingEmbInfo else null
            presenter.deletePreviewImage(info)
        }
    }

    /**
     * runOnUiThread puts the drawable change on the main thread, whichever thread calls this.
     */
    override fun uploadEmbImage(drawable: Drawable) {
        if (!isFragmentActive()) return

        requireActivity().runOnUiThread {
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setEmbPreviewImageDrawable(drawable)
        }
    }

    override fun onGetRealTimeEmbStatus(): SewingEmbStatus? = sewingEmbStatus


    /**
     * Shows the thread name and time for colorIndex. Nothing changes when the info has no real id,
     * when the index is past the color list or when the mode shows waiting.
     */
    internal fun changeThreadColorName(colorIndex: Int, embInfo: SewingEmbInfo) {
        if (embInfo.id != INVALID && colorIndex < embInfo.colors.size && !currentStatus.isShowWaiting) {
            val color = embInfo.colors[colorIndex]

            /**
             * Thread color code display rule
             * - single digit -> 00x
             * - two digits -> 0xx
             * - three or more digits -> as is
             * - 65535: code is not shown
             */
            val colorCode = when {
                // Integer division picks the padding. Code 7 gives 7/10 = 0 and '007', code 42
                // gives 4 and '042', and code 123 gives 12 and '123'.
                color.code / 10 == 0 -> "00${color.code}"
                color.code / 10 in 1..9 -> "0${color.code}"
                color.code / 10 >= 10 -> "${color.code}"
                else -> ""
            }

            // While the layout shows an error color on an unfinished job, the name is blanked; the
            // color time below is still set.
            if (requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout).isErrorColorShowing() &&
                    !currentStatus.isFinished) {
                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout).setColorName("")
            } else {
                // A brand found in BrandStringMap is put between spaces, so code 42, mapped brand
                // text B and name Red give '042 B Red'. Otherwise a single space separates the
                // code from the name.
                val brandString = if (BrandStringMap.containsKey(color.brand)) { " ${BrandStringMap[color.brand]} " } else { " " }

                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                        .setColorName("$colorCode$brandString${color.name}")

                // For code 65535 the name starts with the brand text, with no code before it.
                if (color.code != 65535) {
                    requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                            .setColorName("$colorCode$brandString${color.name}")
                } else {
                    requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                            .setColorName("$brandString${color.name}")
                }

            }
            // set thread color time
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setColorTime("${color.time} ${resources.getString(R.string.id_str_monitoring_min)}")
        }
    }

    @Synchronized
    internal fun changeProgressDrawableColor(embStatus: SewingEmbStatus, embInfo: SewingEmbInfo) {
        if (embInfo.id != INVALID && embStatus.color < embInfo.colors.size) {
            if (getStatusModeWithStatus(embStatus.status).isFinished) {
                showAllProgressDrawableColor()
            } else {
                val color = embInfo.colors[embStatus.color]
                val stitchesColor = android.graphics.Color.rgb(color.r, color.g, color.b)
                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                        .changeProgressColor(stitchesColor, embStatus.color)
            }
        }
    }

    internal fun getTotalStitches(embInfo: SewingEmbInfo): Int = embInfo.totalsTitches

    /**
     * Shares the monitor with changeProgressDrawableColor. The stitch value is 0 when finished and
     * currentStitch otherwise. Whenever the layout shows an error color the full total is used
     * instead, so a 1000-stitch job stopped at 420 sets 1000. The last argument is true only while
     * the job is not finished.
     */
    @Synchronized
    internal fun updateProgressBar(embStatus: SewingEmbStatus, embInfo: SewingEmbInfo) {
        if (embInfo.id == INVALID || embStatus.color >= embInfo.colors.size) return

        var allStitches = if (getStatusModeWithStatus(embStatus.status).isFinished) {
            EMPTY_ALL_STITCHES
        } else {
            embStatus.currentStitch
        }

        if (requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                        .isErrorColorShowing()) {
            allStitches = embInfo.totalsTitches
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setProgress(allStitches, embStatus.color, !getStatusModeWithStatus(embStatus.status).isFinished)
        } else {
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setProgress(allStitches, embStatus.color, !getStatusModeWithStatus(embStatus.status).isFinished)
        }
    }

    /**
     * Is true only for the four listed modes and only before any stitch is sewn. MONITORING_PAUSE
     * at stitch 0 gives true; at stitch 12 it gives false.
     */
    internal fun isStitchViewInvisible(statusMode: SewingStatusMode, embStatus: SewingEmbStatus): Boolean {
        return when(statusMode) {
            SewingStatusMode.READY_PR ,
            SewingStatusMode.READY_XP_EMB ,
            SewingStatusMode.WAITING_FOR_THREAD ,
            SewingStatusMode.MONITORING_PAUSE -> true
            else -> false
        } && embStatus.currentStitch == 0
    }

    /**
     * Both callers pass isStitchViewInvisible's result as isSewingReady. The bar and status view
     * are rebuilt from the stored info when the color list is empty or isShowOldColor rejects the
     * current color index. The method then switches between the waiting layout and the main
     * layout.
     */
    internal fun notifySewingIsWaiting( isWaiting: Boolean, isSewingReady: Boolean) {
        with(requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)) {
            notifyStatusIsWaiting(isWaiting)
            notifyMonitorEmbViewStatusReady(isSewingReady)

            // re-initialize monitoringEmbLayout with embInfo if its color list is empty or outdated
            if (isColorListEmpty() || !isShowOldColor(sewingEmbStatus.color)) {
                initMonitoringProgressBar(sewingEmbInfo)

                setStatusViewMax(getTotalStitches(sewingEmbInfo))

                changeMonitorProgressStatusWithStitch(sewingEmbStatus)
            }
        }

        // In the waiting state it clears the progress, greys the name and time text and leaves
        // only the minute unit as the time. activity!! throws if the fragment is detached.
        if (isWaiting) {
            requireView().findViewById<ConstraintLayout>(R.id.monitoringWaitingLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.monitoringMainLayout).visibility = View.GONE

            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout).resetProgress()
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setColorNameTextColor(ContextCompat.getColor(activity!!, R.color.chara_01_pressed))
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setColorTimeTextColor(ContextCompat.getColor(activity!!, R.color.chara_01_pressed))
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setColorTime(getString(R.string.id_str_monitoring_min))
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.monitoringWaitingLayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.monitoringMainLayout).visibility = View.VISIBLE

            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setColorNameTextColor(ContextCompat.getColor(activity!!, R.color.chara_black))
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .setColorTimeTextColor(ContextCompat.getColor(activity!!, R.color.chara_black))

            // Outside the waiting state the text turns black, and the layout is fully redrawn from
            // the stored status and info.
            initLayoutWithEmbStatus(sewingEmbStatus, sewingEmbInfo)
        }
    }

    /**
     * The steps run in this order: bar color, thread name, progress value, then the stitch marker
     * moved to the status x and y.
     */
    internal fun initLayoutWithEmbStatus(embStatus: SewingEmbStatus, embInfo: SewingEmbInfo) {

        changeProgressDrawableColor(embStatus, embInfo)

        changeThreadColorName(embStatus.color, embInfo)

        updateProgressBar(embStatus, embInfo)

        requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                .moveStitchEmb(embStatus.x.toDouble(), embStatus.y.toDouble())
    }

    internal fun showAllProgressDrawableColor() {
        requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout).showFinishedProgressColor()
    }

    /**
     * Rebuilds the bar from scratch for newInfo. It clears the progress and the status view, adds
     * one segment per color sized by that color's stitch count, then sets the maximum to the
     * total.
     */
    internal fun initMonitoringProgressBar(newInfo: SewingEmbInfo) {
        with(requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)) {
            resetProgress()
            setProgress(EMPTY_ALL_STITCHES, EMPTY_ALL_STITCHES, true)
            changeStatusViewProgress(ArrayList<Color>(), EMPTY_ALL_STITCHES)

            // Keeps a running sum of stitches. A color with zero stitches and zero time gets the
            // rest of the total and the true flag. With a total of 1000 and colors of 300, 500 and
            // 0 stitches, that last segment is 1000 - 800 = 200.
            var progressEnd = EMPTY_ALL_STITCHES
            newInfo.colors.size.let {
                for (i in 0 until it) {
                    val color = newInfo.colors[i]
                    val stitchesColor = android.graphics.Color.rgb(color.r, color.g, color.b)
                    progressEnd += color.stitches
                    if (color.stitches == EMPTY_ALL_STITCHES && color.time == EMPTY_ALL_STITCHES) {
                        addProgressColor(stitchesColor, newInfo.totalsTitches - progressEnd, i ,true)
                    } else {
                        addProgressColor(stitchesColor, color.stitches, i, false)
                    }
                }
            }

            setProgressBarMax(newInfo.totalsTitches)

            // TheApp.isPR() is checked on each mode change. When it is true, the status view
            // follows the mode: visible for ColorList and invisible for OnlyOne. When it is false,
            // the status view stays invisible.
            setDisplayModeChangeListener(object : MonitoringProgressBar.DisplayModeChangeListener {
                override fun onDisplayModeChanged(mode: MonitoringProgressBar.ProgressMode) {
                    if (TheApp.isPR()) {
                        val visibility = when (mode) {
                            MonitoringProgressBar.ProgressMode.ColorList -> View.VISIBLE
                            MonitoringProgressBar.ProgressMode.OnlyOne -> View.INVISIBLE
                        }
                        setProgressStatusVisibility(visibility)
                    } else {
                        setProgressStatusVisibility(View.INVISIBLE)
                    }
                }
            })
        }
    }

    /**
     * update monitor embroidery layout's status view progress
     */
    internal fun changeMonitorProgressStatusWithStitch(embStatus: SewingEmbStatus) {
        // Walks the colors, summing stitches, to find the next point where sewing will halt, then
        // shows that point's icon with the status stop time. A finished status clears the status
        // view instead and returns.
        val colors = sewingEmbInfo.colors
        var totalStitches = EMPTY_ALL_STITCHES

        requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                .setStatusViewMax(getTotalStitches(sewingEmbInfo))

        // when sewing is finished, progress shouldn't display
        if (getStatusModeWithStatus(embStatus.status).isFinished) {
            requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                    .changeStatusViewProgress(ArrayList<Color>(), EMPTY_ALL_STITCHES)
            return
        }

        // change status view progress
        if (colors.isNotEmpty()) {
            colors.size.let {
                for (i in 0 until it) {

                    val stitchesColor = colors[i]

                    // A color with zero stitches and zero time shows the stop time with no icon,
                    // and the loop goes on.
                    if (stitchesColor.stitches == EMPTY_ALL_STITCHES && stitchesColor.time == EMPTY_ALL_STITCHES) {
                        val statusStopTime = getStatusStopTime()
                        requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                .changeTextWithoutStatus("$statusStopTime ${resources.getString(R.string.id_str_monitoring_min)}")
                    } else {
                        // Colors before the current one, and color 0, are only added to the sum,
                        // without any checks.
                        if (i < embStatus.color || i == 0) {
                            totalStitches += stitchesColor.stitches
                        } else {
                            // From the current color on, a color change or a pause at or before
                            // the sum ends the walk. Take colors of 100, 200 and 300 stitches,
                            // current index 1 with no flags, stitch 150, and index 2 as a color
                            // change. The sum is 300 after index 1, so the change-thread icon
                            // shows with colors 0 and 1 and a total of 300. The last flag is false
                            // because 300 differs from 150.
                            if (stitchesColor.isColorChange && totalStitches >= embStatus.currentStitch) {
                                val statusStopTime = getStatusStopTime()
                                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                        .updateProgressView(R.drawable.ic_changethread, "$statusStopTime ${resources.getString(R.string.id_str_monitoring_min)}", colors.subList(0, i), totalStitches, totalStitches == embStatus.currentStitch)
                                break
                            }

                            if (stitchesColor.pause && totalStitches >= embStatus.currentStitch) {
                                val statusStopTime = getStatusStopTime()
                                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                        .updateProgressView(R.drawable.ic_pause, "$statusStopTime ${resources.getString(R.string.id_str_monitoring_min)}", colors.subList(0, i), totalStitches, false)
                                break
                            }

                            totalStitches += stitchesColor.stitches

                            // A reserved stop shows the stop icon once this color's stitches are
                            // added. It is skipped in MONITORING_PAUSE mode or when
                            // checkShowStopIcon returns false.
                            if (embStatus.reserveStop && checkShowStopIcon(sewingEmbStatus, sewingEmbInfo, i) && getStatusModeWithStatus(embStatus.status) != SewingStatusMode.MONITORING_PAUSE) {
                                val statusStopTime = getStatusStopTime()
                                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                        .updateProgressView(R.drawable.ic_stop, "$statusStopTime ${resources.getString(R.string.id_str_monitoring_min)}", colors.subList(0, min(i + 1, colors.size - 1)), totalStitches, false)
                                break
                            }

                            // If the walk reaches the last color without halting, only the stop
                            // time is shown.
                            if (i == colors.size -1) {
                                val statusStopTime = getStatusStopTime()
                                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                        .changeTextWithoutStatus("$statusStopTime ${resources.getString(R.string.id_str_monitoring_min)}")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Is true only when a next color exists and is not a color change, and the target color is not
     * a pause while the status is a stop status. For the last index there is no next color, so the
     * result is false.
     */
    private fun checkShowStopIcon(embStatus: SewingEmbStatus, sewingEmbInfo: SewingEmbInfo, targetIndex: Int): Boolean {
        val colors = sewingEmbInfo.colors
        val nextThreadColor = if (targetIndex < colors.lastIndex) { colors[targetIndex + 1] } else { null }
        val currentThreadColor = colors[targetIndex]

        return !(nextThreadColor?.isColorChange ?: true) &&
                !(currentThreadColor.pause && getStatusModeWithStatus(embStatus.status).isStopStatus)
    }

    /**
     * Asks for a new preview when the status or the color index changes, when stitching starts
     * from zero or drops back to zero, and on every update while the new mode is FINISHED.
     */
    internal fun refreshEmbPreviewImage(oldStatus: SewingEmbStatus, newStatus: SewingEmbStatus) {
        if (
                oldStatus.status != newStatus.status ||
                oldStatus.color != newStatus.color ||
                (oldStatus.currentStitch == 0 && newStatus.currentStitch != 0) ||
                (oldStatus.currentStitch != 0 && newStatus.currentStitch == 0) ||
                getStatusModeWithStatus(newStatus.status) == SewingStatusMode.FINISHED
        ) {
            refreshPreviewImage()
        }
    }

    /**
     * Reads the stored sewingEmbStatus. Inside the status observer this is already the new value,
     * because afterChange runs after the assignment.
     */
    internal fun getStatusStopTime(): Int {
        return sewingEmbStatus.stopTime
    }

    /**
     * whether the status view progress needs to be updated for the new status
     */
    internal fun shouldChangeMonitorProgressStatus(oldEmbStatus: SewingEmbStatus, newEmbStatus: SewingEmbStatus): Boolean {
        // A reserved stop on the new status forces an update every time. So do a hidden progress
        // view, a finished mode, and any change of color, status or reserved stop.
        return oldEmbStatus.color != newEmbStatus.color ||
                requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                        .isMonitorProgressInvisible() || newEmbStatus.reserveStop || oldEmbStatus.reserveStop != newEmbStatus.reserveStop ||
                oldEmbStatus.status != newEmbStatus.status || getStatusModeWithStatus(newEmbStatus.status).isFinished

    }

    /**
     * When FileUtil.isSdcardFull() is false, the presenter fetches the preview for the current
     * info. Otherwise, on the UI thread and only if the activity is not finishing, the
     * full-storage dialog is shown and the layout is set to waiting.
     */
    internal fun refreshPreviewImage() {
        if (!FileUtil.isSdcardFull()) {
            presenter.getEmbroideryPreviewImage(sewingEmbInfo)
        } else {
            requireActivity().runOnUiThread {
                activity?.let {
                    if (!it.isFinishing) {
                        DialogFactory.createSdcardFullDialog(it).show(fragmentManager, MonitoringFragment.TAG_SDCARD_FULL_DIALOG)

                        requireView().findViewById<MonitoringEmbLayout>(R.id.monitoringEmbLayout)
                                .notifyStatusIsWaiting(true)
                    }
                }
            }
        }
    }

    /**
     * Lists the counters the phone layout can show, one per button.
     */
    enum class ButtonType {
        TIMEBUTTON,
        NEEDLEBUTTON,
        THREADBUTTON
    }

    companion object {
        /**
         * Marks the id of the info and status held before real data arrives.
         */
        const val INVALID = -1
        private const val EMPTY_ALL_STITCHES = 0



        /**
         * The dialog tags are built from TAG, so onClick can tell dialogs apart by tag.
         */
        val TAG = MonitoringFragment::class.java.simpleName ?: "MonitoringFragment"
        val TAG_MACHINE_STOP_DIALOG = "$TAG.machine.stop.dialog"
        val TAG_SDCARD_FULL_DIALOG = "$TAG.sdcard.full.dialog"
    }

    /**
     * Only the machine-stop dialog is handled, and any of its buttons dismisses it; other tags are
     * ignored.
     */
    override fun onClick(dialog: BaseDialogFragment, which: Int) {
        when (dialog.tag) {
            TAG_MACHINE_STOP_DIALOG -> {
                dialog.dismiss()
            }
        }
    }

}
