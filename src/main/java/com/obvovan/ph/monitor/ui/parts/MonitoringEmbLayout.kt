/*
 * Builds a three-child constraint layout: an emb view sits above a 64dp progress bar in a packed
 * vertical chain, and a status view covers the bar's exact bounds. The children are created in
 * initView from init, so the lateinit fields are set before any public method can run. Nearly
 * every public method forwards to one of the three children. The exception is
 * updateEmbImageLayoutParams, which replaces the emb view's layout params with a fixed aspect
 * ratio.
 */
package com.obvovan.ph.monitor.ui.parts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewManager
import android.widget.RelativeLayout

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.ui.monitoring.MonitorProgressView
import com.obvovan.ph.monitor.ui.monitoring.MonitoringEmbView
import com.obvovan.ph.monitor.ui.monitoring.MonitoringProgressBar
import com.obvovan.ph.network.data.embinfo.Color

import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.internals.AnkoInternals

class MonitoringEmbLayout @JvmOverloads constructor(context : Context, attrs: AttributeSet, defaultStyleAttr : Int = 0) : ConstraintLayout(context, attrs, defaultStyleAttr) {
    /**
     * Assigned in initView during construction, so it is set by the time any method below reads
     * it.
     */
    private lateinit var monitoringEmbView : MonitoringEmbView
    private lateinit var progressBar : MonitoringProgressBar
    private lateinit var monitorStopStatusView : MonitorProgressView

    init {
        initView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        monitoringEmbView = monitoringEmbView {
            id = R.id.monitoring_embView
            gravity = Gravity.CENTER
        }
        // A size of 0 by 0 means match constraints, so the view fills the space left beside the
        // margins and above the bar.
        monitoringEmbView.layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
            marginStart = dip(10)
            marginEnd = dip(10)
            bottomMargin = dip(10)
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            // This link and the bar's topToBottom link back to this view form the vertical chain
            // that CHAIN_PACKED acts on; without both links there is no chain.
            bottomToTop = R.id.emb_monitoring_progressbar
            verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED
        }

        progressBar = monitoringProgressBar {
            id = R.id.emb_monitoring_progressbar
        }
        // The bar has a fixed 64dp height, so the emb view absorbs every change in the parent's
        // height.
        progressBar.layoutParams = ConstraintLayout.LayoutParams(matchParent, dip(64)).apply {
            marginStart = dip(15)
            marginEnd = dip(15)
            topToBottom = R.id.monitoring_embView
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }

        // Added last, so with the default child order it is drawn over the bar it covers.
        monitorStopStatusView = monitorProgressView {
            id = R.id.monitor_progress_status_view
        }
        // All four edges are pinned to the bar, giving the same bounds and margins as the bar.
        monitorStopStatusView.layoutParams = ConstraintLayout.LayoutParams(matchParent, dip(64)).apply {
            marginStart = dip(15)
            marginEnd = dip(15)
            topToTop = R.id.emb_monitoring_progressbar
            bottomToBottom = R.id.emb_monitoring_progressbar
            startToStart = R.id.emb_monitoring_progressbar
            endToEnd = R.id.emb_monitoring_progressbar
        }
    }

    /**
     * Does nothing when either size is null. The params are rebuilt from scratch, so the chain
     * links from initView must be repeated here or the view would lose its constraints.
     */
    fun updateEmbImageLayoutParams(width: Int?, height: Int?) {
        if (width == null || height == null) {
            return
        }
        with(monitoringEmbView) {
            layoutParams = ConstraintLayout.LayoutParams(0, 0).apply {
                // For 1920 by 1080 the view gets 10dp side margins and ratio "1920:1080". For 1080
                // by 1920 it gets a 10dp top margin and no side margins. Equal sizes take the else
                // branch.
                if (width > height) {
                    marginStart = dip(10)
                    marginEnd = dip(10)
                } else {
                    topMargin = dip(10)
                }
                bottomMargin = dip(10)
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToTop = R.id.emb_monitoring_progressbar
                verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED
                // With a 0 by 0 size, ConstraintLayout uses this "w:h" string to size one
                // dimension from the other.
                dimensionRatio = "$width:$height"
            }
            // Resolves to the emb view through the with scope and receives the same non-null
            // sizes.
            changePreviewBackground(width, height)
        }
    }

    fun isColorListEmpty() = progressBar.isColorListEmpty()

    fun notifyColorChangeTimeChanged(time: String) {
        monitorStopStatusView.notifyColorChangeTimeChanged(time)
    }

    fun moveStitchEmb(x : Double, y : Double) = monitoringEmbView.moveStitchEmb(x, y)

    fun setStatusViewMax(max : Int) {
        monitorStopStatusView.setMax(max)
    }

    fun notifyStatusIsWaiting(isWaiting : Boolean) {
        monitoringEmbView.notifyStatusIsWaiting(isWaiting)
    }

    fun notifyMonitorEmbViewStatusReady(isReady : Boolean) {
        monitoringEmbView.notifyStatusReady(isReady)
    }

    fun setProgressBarMax(max: Int) = progressBar.setMax(max)

    fun resetProgress() = progressBar.resetProgress()

    fun resetProgressView() = progressBar.resetProgressBar()

    /**
     * The lock is this layout instance, so it only orders calls that go through this method.
     */
    @Synchronized
    fun setProgress(progress: Int, position: Int, isReset: Boolean = true) = progressBar.setProgress(progress, position, isReset)

    fun addProgressColor(@ColorInt colorId: Int, colorMax: Int, position: Int, isErrorColor: Boolean) {
        progressBar.addProgressColor(colorId, colorMax, position, isErrorColor)
    }

    fun setDisplayModeChangeListener(listener: MonitoringProgressBar.DisplayModeChangeListener) {
        progressBar.setDisplayModeChangeListener(listener)
    }

    fun setProgressStatusVisibility(visible: Int) {
        monitorStopStatusView.visibility = visible
    }

    fun setEmbPreviewImageDrawable(drawable: Drawable) {
        monitoringEmbView.setEmbPreviewImageDrawable(drawable)
    }

    fun isShowOldColor(colorId: Int): Boolean {
        return progressBar.isShowOldColor(colorId)
    }

    fun setColorName(name: String) {
        progressBar.setColorName(name)
    }

    fun setColorNameTextColor(colorId: Int) {
        progressBar.setColorNameTextColor(colorId)
    }

    fun setColorTimeTextColor(colorId: Int) {
        progressBar.setColorTimeTextColor(colorId)
    }

    fun setColorTime(time: String) {
        progressBar.setColorTime(time)
    }

    fun changeProgressColor(color: Int, position: Int) {
        progressBar.changeProgressColor(color, position)
    }

    fun isErrorColorShowing(): Boolean = progressBar.isShowErrorProgressColor()

    fun showFinishedProgressColor() = progressBar.showFinishedProgressColor()

    fun setMonitorFinished(isFinished: Boolean) = progressBar.setIsMonitorFinished(isFinished)

    /**
     * Always passes an offset of 0 and false for the final flag.
     */
    fun changeStatusViewProgress(colorList: List<Color>, progress : Int) {
        monitorStopStatusView.changeProgress(colorList, progress, 0, false)
    }

    fun changeTextWithoutStatus(statusText: String) {
        monitorStopStatusView.apply {
            showStatusTextWithoutStatusIcon()
            notifyColorChangeTimeChanged(statusText)
        }
    }

    fun setProgressOnlyOneColor(isOnlyColor : Boolean) {
        progressBar.setProgressOnlyOneColor(isOnlyColor)
    }

    /**
     * The offset is the bar's current display width when isNeedOffset is true, otherwise 0.
     */
    fun updateProgressView(
            @DrawableRes iconRes: Int,
            changeTime: String,
            beforeColors: List<Color>,
            progress: Int,
            isNeedOffset: Boolean
    ) {
        monitorStopStatusView.updateProgressView(
                iconRes,
                changeTime,
                beforeColors,
                progress,
                if (isNeedOffset) progressBar.getProgressListDisplayWidth() else 0
        )
    }
    fun isMonitorProgressInvisible() = monitorStopStatusView.isMonitorProgressInvisible()

    // The child views are created with this layout's context, not the ViewManager's.
    private inline fun ViewManager.monitoringEmbView(init: RelativeLayout.() -> Unit): MonitoringEmbView {
        // The init receiver type here is RelativeLayout, so MonitoringEmbView must be a
        // RelativeLayout subclass; that is why the gravity assignment in initView compiles.
        AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
        val view = MonitoringEmbView(context, null)
        // The init block runs before the view is added to the layout, so it only sets view
        // properties. Layout params are assigned afterwards by the caller.
        view.init()
        // The receiver is this layout, so the child joins the layout's own children.
        AnkoInternals.addView(this, view)
        return view
    }

    /**
     * The init receiver is ConstraintLayout, so the id assignment in initView works on
     * MonitoringProgressBar as a ConstraintLayout subclass.
     */
    private inline fun ViewManager.monitoringProgressBar(init: ConstraintLayout.() -> Unit): MonitoringProgressBar {
        AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
        val view = MonitoringProgressBar(context, null)
        view.init()
        AnkoInternals.addView(this, view)
        return view
    }

    /**
     * Follows the same create, init, add order as the two builders above. Its view is added third
     * when called from initView.
     */
    private inline fun ViewManager.monitorProgressView(init: ConstraintLayout.() -> Unit): MonitorProgressView {
        AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
        val view = MonitorProgressView(context, null)
        view.init()
        AnkoInternals.addView(this, view)
        return view
    }
}
