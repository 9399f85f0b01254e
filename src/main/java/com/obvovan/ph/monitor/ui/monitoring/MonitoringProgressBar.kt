/*
 * Draws a colour-coded progress strip with a caption row underneath, and lets a tap switch between
 * one bar and one bar per colour segment. Callers register segments with addProgressColor, then
 * drive the view with setProgress, which takes progress against mMax, and changeProgressColor,
 * which sets the active colour and position. setProgress subtracts the lengths of earlier
 * segments, so only the bar held in currentProgressView moves. The displayMode observer rebuilds
 * the child bars whenever the mode flips, reading the shared colorList, currentColor, mProgress
 * and mMax. The methods that reset, set progress or build bars synchronize on the view instance,
 * and several of the fields they share are volatile.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvovan.ph.monitor.R

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * The layout is built by initView from the init block, which runs after every property initializer
 * above it. Every lateinit view is therefore set before any public method can run. The touch
 * listener only dims the strip while it is pressed.
 */
class MonitoringProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), View.OnTouchListener {
    /**
     * Set only to true, by setProgressOnlyOneColor. Nothing here clears it, and while it is true a
     * tap no longer toggles the mode.
     */
    private var isSingleOnly = false

    @Volatile
    internal var currentColor = ProgressColor(Color.WHITE, 0, -1, false)

    @Volatile
    internal var mMax = 100

    @Volatile
    internal var mProgress = 0
    @Volatile
    private var currentProgressView: ProgressBar? = null
    private lateinit var colorNameText: TextView
    private lateinit var colorTimeText: TextView
    private lateinit var colorInfoLayout: RelativeLayout
    private lateinit var progressViewsList: LinearLayout
    private lateinit var progressLayout: LinearLayout
    /**
     * Segments in order. Data-class equality compares all four ProgressColor fields, so contains
     * and indexOf only match an identical entry.
     */
    internal var colorList = arrayListOf<ProgressColor>()
    @Volatile
    internal var isMonitorFinished = false
    internal var changeListener: DisplayModeChangeListener? = null
    enum class ProgressMode {
        OnlyOne,
        ColorList
    }
    /**
     * Only a real change rebuilds the strip. Switching to OnlyOne drops every segment bar and
     * nulls currentProgressView, so a new single bar is created with the current segment's length
     * and zero fill. setProgress then re-applies the overall value with isReset false, so a zero
     * value does not wipe colorList. An end error colour is passed mMax so it shows full.
     */
    private var displayMode: ProgressMode by Delegates.observable(ProgressMode.OnlyOne) { _, old, new ->
        if (old != new) {
            when (new) {
                ProgressMode.OnlyOne -> {
                    changeListener?.onDisplayModeChanged(ProgressMode.OnlyOne)
                    colorInfoLayout.visibility = View.VISIBLE
                    progressViewsList.removeAllViews()
                    currentProgressView = null
                    if (mProgress <= mMax && !isMonitorFinished) {
                        showCurrentProgressDrawable(currentColor.progress, currentColor.color, 0)
                        setProgress(if (currentColor.isEndErrorColor) mMax else mProgress,
                                        max(colorList.indexOf(currentColor), 0), false)
                    }
                }
                // Hides the caption and rebuilds one bar per segment, up to and including the
                // current one.
                ProgressMode.ColorList -> {
                    changeListener?.onDisplayModeChanged(ProgressMode.ColorList)
                    colorInfoLayout.visibility = View.GONE
                    showAllProgressColor(mProgress)
                }
            }
        }
    }

    interface DisplayModeChangeListener {
        fun onDisplayModeChanged(mode: ProgressMode)
    }

    /**
     * maxProgress is the segment's length in mMax units and is read through progress. index is the
     * caller's position value, which can differ from the entry's place in colorList.
     */
    data class ProgressColor(@ColorInt val color: Int, private val maxProgress: Int, val index: Int, val isEndErrorColor: Boolean) {
        val progress: Int
            get() = this.maxProgress
    }

    init {
        initView()
    }

    fun setDisplayModeChangeListener(listener: DisplayModeChangeListener) {
        changeListener = listener
    }

    fun isColorListEmpty(): Boolean = colorList.isEmpty()

    /**
     * true also sets the lock that stops taps from toggling the mode. false switches to ColorList
     * but leaves an earlier lock in place.
     */
    fun setProgressOnlyOneColor(isOnly: Boolean) {
        displayMode = if (isOnly) {
            isSingleOnly = true
            ProgressMode.OnlyOne
        } else {
            ProgressMode.ColorList
        }
    }

    /**
     * Sums laid-out pixel widths, so it is 0 before the first layout and whenever only one bar
     * exists, as in OnlyOne mode.
     */
    fun getProgressListDisplayWidth(): Int {
        var width = 0
        // The last child is left out of the sum
        for (i in 0 until max(progressViewsList.childCount - 1, 0)) {
            width += progressViewsList.getChildAt(i).width
        }
        return width
    }

    @Synchronized
    fun resetProgress() {
        colorList.clear()
        mProgress = 0
        progressViewsList.removeAllViews()
        currentColor = ProgressColor(Color.WHITE, 0, -1, false)
        currentProgressView = null
    }

    @Synchronized
    fun resetProgressBar() {
        progressViewsList.removeAllViews()
        currentColor = ProgressColor(Color.WHITE, 0, -1, false)
        currentProgressView = null
    }

    fun setMax(max: Int) {
        mMax = max
    }

    /**
     * In OnlyOne mode this is true whenever the single bar exists. In ColorList mode it is true
     * when the strip holds exactly index + 1 bars, e.g. index 2 with three bars.
     */
    fun isShowOldColor(index: Int): Boolean {
        return when (displayMode) {
            ProgressMode.OnlyOne -> progressViewsList.childCount == 1
            ProgressMode.ColorList -> progressViewsList.childCount == index + 1
        }
    }

    @Synchronized
    fun addProgressColor(@ColorInt colorId: Int, colorMax: Int, position: Int, isErrorColor: Boolean) {
        val color = ProgressColor(colorId, colorMax, position, isErrorColor)
        if (!colorList.contains(color) && colorList.lastOrNull()?.isEndErrorColor != true) {
            colorList.add(color)
        }
    }

    fun isShowErrorProgressColor(): Boolean = currentColor.isEndErrorColor

    @Synchronized
    fun changeProgressColor(@ColorInt colorId: Int, position: Int) {
        if ((currentColor.color == colorId && currentColor.index == position) || colorList.isEmpty()) return
        fillCurrentProgressBlank()
        for (i in max(colorList.indexOf(currentColor), 0) until colorList.size) {
            val color = colorList[i]

            // A position past the list redirects the target to the last segment when that segment
            // is an error colour, and that segment is then shown full.
            val showErrorColor = position >= colorList.size && colorList.last().isEndErrorColor

            val progColor = when (showErrorColor) {
                true -> colorList.last().color
                false -> colorId
            }

            val progPos = when (showErrorColor) {
                true -> colorList.lastIndex
                false -> position
            }

            // On a match the current segment switches. An error target starts filled to its
            // length; any other target starts empty.
            if (color.color == progColor && color.index == progPos) {
                val progress = if (showErrorColor) colorList.last().progress else 0
                changeCurrentColor(color, progress)
                break
            } else {
                // In ColorList mode, segments passed over get a full bar. The current segment is
                // excluded because fillCurrentProgressBlank has already completed its bar.
                // Example: with the current segment at 0 and the target at 2, segment 1 is added
                // full, then segment 2 empty.
                if (displayMode == ProgressMode.ColorList && currentColor != color) {
                    addNewProgressDrawable(color.progress, color.color, color.progress)
                }
            }
        }
    }

    @Synchronized
    private fun fillCurrentProgressBlank() {
        val progress = currentColor.progress
        currentProgressView?.progress = progress
    }

    @Synchronized
    private fun changeCurrentColor(color: ProgressColor, progress: Int = 0) {
        if (this.currentColor != color) {
            when (displayMode) {
                ProgressMode.OnlyOne -> showCurrentProgressDrawable(color.progress, color.color, progress)
                ProgressMode.ColorList -> addNewProgressDrawable(color.progress, color.color, 0)
            }
        }
        this.currentColor = color
    }

    @Synchronized
    internal fun showAllProgressColor(progress: Int) {
        progressViewsList.removeAllViews()
        if (colorList.isNotEmpty() && !isMonitorFinished && progress > 0) {
            val index = max(colorList.indexOf(currentColor), 0)
            (0 until min(index + 1, colorList.size)).forEach {
                val color =  colorList[it]
                val blankProgress = when (color) {
                    currentColor -> 0
                    else -> color.progress
                }
                addNewProgressDrawable(color.progress, color.color, blankProgress)
            }
            val endIndex = max(colorList.indexOf(currentColor), 0)
            setProgress(if (currentColor.isEndErrorColor) mMax else progress, endIndex)
        }
    }

    /**
     * Clears the bars and the overall progress but keeps colorList and currentColor, unlike
     * resetProgress.
     */
    fun showFinishedProgressColor() {
        mProgress = 0
        progressViewsList.removeAllViews()
        currentProgressView = null
    }

    @Synchronized
    fun setProgress(progress: Int, position: Int, isReset: Boolean = true) {
        mProgress = progress
        when {
            mProgress <= 0 && isReset -> {
                resetProgress()
                return
            }
            colorList.isEmpty() -> return
            displayMode == ProgressMode.OnlyOne && isMonitorFinished -> {
                progressViewsList.removeAllViews()
                currentProgressView = null
            }
            else -> {
                var newProgress = mProgress
                // An unmatched position yields null, which indexOf turns into -1 and max turns
                // into 0.
                val curColor = if (position < colorList.size) colorList.firstOrNull { it.index == position } else colorList.last()
                val index = max(colorList.indexOf(curColor), 0)
                // The first bar is created when the strip is empty and either the segment is the
                // first one or the mode is OnlyOne. In OnlyOne mode, a change of segment also
                // restyles the bar.
                val isOneListChange = (index == 0 || displayMode == ProgressMode.OnlyOne) && progressViewsList.childCount == 0
                val isOnlyOneChange = (displayMode == ProgressMode.OnlyOne && curColor != currentColor)
                if (isOneListChange || isOnlyOneChange) changeCurrentColor(colorList[index])
                // Subtracts the lengths of earlier segments to get progress inside the current
                // one. With lengths 30, 50 and 20 and an overall value of 45 at the second
                // segment, 45 - 30 = 15 is set on a bar whose max is 50.
                for (i in 0..index - 1) {
                    newProgress -= colorList[i].progress
                }
                // A remainder of zero or less leaves the bar unchanged.
                if (newProgress > 0) doRefreshProgress(newProgress)
            }
        }
    }

    fun setIsMonitorFinished(isFinished: Boolean) {
        isMonitorFinished = isFinished
    }

    fun setColorName(colorName: String) {
        colorNameText.text = colorName
    }

    fun setColorNameTextColor(@ColorInt color: Int) {
        colorNameText.textColor = color
    }

    fun setColorTime(colorTime: String) {
        colorTimeText.text = colorTime
    }

    fun setColorTimeTextColor(@ColorInt color: Int) {
        colorTimeText.textColor = color
    }

    @Synchronized
    private fun doRefreshProgress(currentProgress: Int) {
        currentProgressView?.progress = currentProgress
    }

    @Synchronized
    internal fun showCurrentProgressDrawable(maxProgress: Int, @ColorInt color: Int, progress: Int) {
        // Returns without change if either drawable cannot be loaded. The foreground is tinted and
        // clipped from the start, so the bar's level reveals only the filled share over the
        // background.
        val foreground = context?.let { ContextCompat.getDrawable(it, R.drawable.progress_fore) } ?: return
        foreground.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        val clipForeground = ClipDrawable(foreground, Gravity.START, ClipDrawable.HORIZONTAL)
        val background = context?.let { ContextCompat.getDrawable(it, R.drawable.progress_inner_background) } ?: return
        val layerDrawable = LayerDrawable(arrayOf(background, clipForeground))
        // Only the first call adds a view; later calls restyle the same bar, which keeps OnlyOne
        // mode at one child.
        if (currentProgressView == null) {
            ProgressBar(context, null, 0, R.style.Widget_AppCompat_ProgressBar_Horizontal).apply {
                progressDrawable = layerDrawable
                backgroundColorResource = R.color.white
                max = maxProgress
                this.progress = progress
                setPadding(0, 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(matchParent, matchParent).apply {
                    margin = 0
                    gravity = Gravity.START
                }
            }.let {
                progressViewsList.addView(it)
                currentProgressView = it
            }
        } else {
            currentProgressView?.progressDrawable = layerDrawable
            currentProgressView?.max = maxProgress
            currentProgressView?.progress = progress
        }
    }

    @Synchronized
    private fun addNewProgressDrawable(maxProgress: Int, @ColorInt color: Int, newProgress: Int) {
        val layerDrawable = createProgressDrawable(color, R.drawable.progress_center_fground)
        // The new bar becomes currentProgressView, so later setProgress calls move the newest
        // segment.
        currentProgressView = ProgressBar(context, null, 0, R.style.Widget_AppCompat_ProgressBar_Horizontal).apply {
            progressDrawable = layerDrawable
            max = maxProgress
            progress = newProgress
            setPadding(0, 0, 0, 0)
            // The width share is the segment length over mMax, scaled to the strip's weightSum. A
            // length of 30 out of 100 gives a weight of 300, which is 30% of the strip.
            layoutParams = LinearLayout.LayoutParams(0, matchParent, (maxProgress.toDouble() / mMax * MAX_WEIGHT_SUM).toFloat()).apply {
                margin = 0
                gravity = Gravity.START
            }
        }
        progressViewsList.addView(currentProgressView)
    }

    @Synchronized
    private fun createProgressDrawable(@ColorInt color: Int, @DrawableRes drawableId: Int): LayerDrawable? {
        val foreground = ContextCompat.getDrawable(context, drawableId) ?: return null
        foreground.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        val clipForeground = ClipDrawable(foreground, Gravity.START, ClipDrawable.HORIZONTAL)
        val background = ContextCompat.getDrawable(context, drawableId) ?: return null
        return LayerDrawable(arrayOf(background, clipForeground))
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        // The strip is pinned to the parent's top and holds a rounded, clipping row for the bars.
        // The caption row is constrained below it.
        progressLayout = linearLayout {
            id = R.id.monitoring_progress_layout
            backgroundResource = R.drawable.progress_fground
            padding = dip(4)
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            progressViewsList = rcLinearLayout {
                id = R.id.monitoring_progress_view
                gravity = Gravity.CENTER_VERTICAL
                visibility = View.VISIBLE
                isDuplicateParentStateEnabled = true
                weightSum = MAX_WEIGHT_SUM
                orientation = LinearLayout.HORIZONTAL
                setRadius(dip(5), dip(5), dip(5), dip(5))
            }.lparams(matchParent, wrapContent)
        }
        progressLayout.layoutParams = LayoutParams(matchParent, dimen(R.dimen.monitoring_progress_height)).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }
        // The touch listener returns false, so the click listener below still receives the tap.
        progressLayout.setOnTouchListener(this)
        progressLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A locked single-colour view ignores taps. Otherwise each tap flips the mode, and
                // the displayMode observer rebuilds the bars.
                if (isSingleOnly) return
                displayMode = when (displayMode) {
                    ProgressMode.OnlyOne -> ProgressMode.ColorList
                    ProgressMode.ColorList -> ProgressMode.OnlyOne
                }
            }
        })
        colorInfoLayout = relativeLayout {
            gravity = Gravity.CENTER_VERTICAL
            colorNameText = textView {
                id = R.id.emb_color_name
                ellipsize = TextUtils.TruncateAt.END
                singleLine = true
                textColorResource = R.color.black
                textSize = 16f
                typeface = Typeface.SANS_SERIF
            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.ALIGN_PARENT_START)
                addRule(RelativeLayout.CENTER_VERTICAL)
                marginEnd = dip(10)
                // The name ends before the time view and is ellipsized, so a long name cannot
                // overlap the time.
                addRule(RelativeLayout.START_OF, R.id.emb_color_time)
            }
            colorTimeText = textView {
                id = R.id.emb_color_time
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                textColorResource = R.color.black
                textSize = 16f
            }.lparams(wrapContent, wrapContent) {
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
        colorInfoLayout.layoutParams = LayoutParams(matchParent, dip(40)).apply {
            topToBottom = R.id.monitoring_progress_layout
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
    }

    /**
     * Clips its children to a rounded rectangle, so the segment bars share rounded outer corners.
     */
    class RCLinearLayout : LinearLayout {
        private val mPath = Path()
        private var mDrawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        private var leftTopRound = 0F
        private var leftBottomRound = 0F
        private var rightTopRound = 0F
        private var rightBottomRound = 0F

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
        constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

        fun setRadius(leftTop: Int, rightTop: Int, leftBottom: Int, rightBottom: Int) {
            leftTopRound = leftTop.toFloat()
            leftBottomRound = leftBottom.toFloat()
            rightTopRound = rightTop.toFloat()
            rightBottomRound = rightBottom.toFloat()
        }

        /**
         * The array gives x and y radii per corner in the order Path.addRoundRect takes: top-left,
         * top-right, bottom-right, bottom-left. The path is rebuilt from the current size on every
         * draw, and the filter adds anti-aliasing and bitmap filtering before children are drawn
         * inside the clip.
         */
        override fun dispatchDraw(canvas: Canvas) {
            val mRoundRectRadius = floatArrayOf(
                    leftTopRound, leftTopRound, rightTopRound, rightTopRound, rightBottomRound, rightBottomRound,
                    leftBottomRound,
                    leftBottomRound
            )
            val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
            mPath.reset()
            mPath.addRoundRect(rectF, mRoundRectRadius, Path.Direction.CW)
            canvas.drawFilter = mDrawFilter
            canvas.clipPath(mPath)
            super.dispatchDraw(canvas)
        }
    }

    /**
     * Lets RCLinearLayout be used in the Anko DSL like linearLayout. It is created with no
     * attributes and theme 0, then added to the receiver.
     */
    private inline fun ViewManager.rcLinearLayout(init: RCLinearLayout.() -> Unit): RCLinearLayout {
        return ankoView({ RCLinearLayout(context, null) }, 0) { init() }
    }

    /**
     * Dims the strip to 30% opacity while pressed and restores it on release or cancel.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                progressLayout.alpha = 0.3f
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                progressLayout.alpha = 1f
            }
        }
        return false
    }

    companion object {
        /**
         * weightSum of the bar row; each segment's weight is its fraction of mMax times this
         * value.
         */
        const val MAX_WEIGHT_SUM = 1000f
    }
}
