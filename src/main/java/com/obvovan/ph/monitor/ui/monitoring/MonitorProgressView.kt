/*
 * A ConstraintLayout that builds two rows in code with Anko: a top strip where a thin arrow image
 * slides sideways, and a 40dp row below it with an icon and a text that follow the arrow. Callers
 * set the scale with setMax, then call updateProgressView or changeProgress. changeProgress turns
 * the stitch counts of the given colors into a pixel offset across the strip, places the arrow
 * there, and then calls refreshColorStatusLayout to place the icon and text around that offset.
 * The offset is kept in currentProgress, so a later time text from notifyColorChangeTimeChanged
 * lays out the row again at the same spot. The widths come from measurement, so before the first
 * layout pass the computed offset is zero and both rows stay hidden unless the caller passes an
 * offset.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.widget.AppCompatImageView
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.obvovan.ph.monitor.R
import com.obvovan.ph.network.data.embinfo.Color
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import kotlin.math.min

class MonitorProgressView : ConstraintLayout {
    private lateinit var embArrowLayout: RelativeLayout
    private lateinit var embArrowImage: ImageView
    private lateinit var colorStatusLayout: RelativeLayout
    private lateinit var colorStatusIcon: ImageView
    private lateinit var colorStatusText: TextView


    /**
     * Holds the arrow's last pixel offset, not a stitch count. A value of zero makes the
     * text-change listener skip relayout.
     */
    @Volatile
    private var currentProgress: Int = 0

    /**
     * Denominator that turns stitches into pixels in changeProgress. It is also the threshold at
     * which the arrow pins to the end.
     */
    @Volatile
    private var mMax: Int = 100

    /**
     * Passes style 0 so that both constructors build the child views through initView.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defaultStyleAttr: Int) : super(context, attrs, defaultStyleAttr) {
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Caps the whole view at 64dp. The top strip's height comes from a dimension resource and
        // the bottom row is fixed at 40dp.
        maxHeight = context.dip(64)

        linearLayout {

            id = R.id.progress_allow_layout
            padding = dip(4)
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL

            // Starts invisible. setProgressViewVisible shows it once changeProgress has a positive
            // offset.
            embArrowLayout = relativeLayout {
                visibility = View.INVISIBLE
                gravity = Gravity.CENTER_VERTICAL

                // Starts 2dp wide. changeProgress replaces these layout params with wrap_content
                // ones, so after the first update the width follows the drawable.
                embArrowImage = imageView {
                    imageResource = R.drawable.ic_monitor_progress_line
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    backgroundColorResource = android.R.color.holo_green_light
                }.lparams(width = dip(2), height = wrapContent) {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }

            }.lparams(width = matchParent, height = matchParent)

        }.layoutParams = ConstraintLayout.LayoutParams(matchParent, dimen(R.dimen.monitoring_progress_height)).apply {
            visibility = View.VISIBLE
            // Pins the top strip to the parent's top and stretches it across. The bottom row
            // points to this id to sit below it.
            topToTop = ConstraintSet.PARENT_ID
            startToStart = ConstraintSet.PARENT_ID
            endToEnd = ConstraintSet.PARENT_ID
        }


        colorStatusLayout = relativeLayout {
            id = R.id.progress_status_layout
            visibility = View.INVISIBLE

            // Built with the local appCompatImageView helper below rather than a stock Anko call.
            colorStatusIcon = appCompatImageView {
                id = R.id.progress_color_status_icon
                scaleType = ImageView.ScaleType.FIT_CENTER
                imageResource = R.drawable.ic_changethread
            }.lparams(width = dip(28), height = dip(28)) {
                marginStart = dip(4)
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }

            colorStatusText = textView {
                id = R.id.progress_color_status_text
                text = "0 min"
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                singleLine = true
                textColorResource = R.color.black
                textSize = 16f
            }.lparams(width = wrapContent, height = wrapContent) {
                marginStart = dip(4)
                marginEnd = dip(4)
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.RIGHT_OF, R.id.progress_color_status_icon)
            }
            // The text's width changes how far the icon may move, so any text change redoes the
            // placement. It is skipped when no offset exists yet, and in the text-only mode where
            // the icon is hidden.
            colorStatusText.onTextChanged {
                if (currentProgress == 0)
                    return@onTextChanged
                if (colorStatusIcon.visibility == View.INVISIBLE)
                    return@onTextChanged
                refreshColorStatusLayout(currentProgress)
            }

        }

        // Sits under the top strip by its id and reaches down to the parent's bottom.
        colorStatusLayout.layoutParams = ConstraintLayout.LayoutParams(matchParent, dip(40)).apply {
            visibility = View.VISIBLE
            topToBottom = R.id.progress_allow_layout
            startToStart = ConstraintSet.PARENT_ID
            endToEnd = ConstraintSet.PARENT_ID
            bottomToBottom = ConstraintSet.PARENT_ID
        }

    }

    /**
     * 刻度
     */
    fun setMax(max: Int) {
        // Takes effect only on the next changeProgress call.
        mMax = max
    }

    /**
     * set [颜色+停留时间]布局的可见性
     */
    private fun setProgressViewVisible(equalVisible: Int) {
        // Sets all four views to one visibility. showStatusTextWithoutStatusIcon sets them one by
        // one instead.
        colorStatusLayout.visibility = equalVisible
        colorStatusIcon.visibility = equalVisible
        colorStatusText.visibility = equalVisible
        embArrowLayout.visibility = equalVisible
    }

    /**
     * 進捗バーを更新して、時間などそのたをセットする
     * @param [isShowProgressView] 表示するかどうかボリーン値
     * @param [offsetWidth] 指定された幅
     * @param [colorList] 現在使用されている色
     * @param [progress] 現在の進捗状態
     */
    fun changeProgress(colorList: List<Color>, progress: Int, offsetWidth: Int, isShowProgressView: Boolean) {

        val progressViewVisible = if (isShowProgressView) View.VISIBLE else View.INVISIBLE


        var x = 0.0f

        // [padding]のため
        val embArrowLayoutWidth = embArrowLayout.measuredWidth - embArrowLayout.paddingStart - embArrowLayout.paddingEnd

        colorList.forEach { colorInfo ->
            // 針数に応じた幅を加算
            x += (embArrowLayoutWidth) * colorInfo.stitches.toFloat() / mMax
        }
        val progressWidth = x.toInt()
        var arrowOffsetWidth = offsetWidth
        // A nonzero offset from the caller overrides the computed width. Zero means "compute from
        // the colors".
        if (offsetWidth == 0) {
            arrowOffsetWidth = Math.max(progressWidth, 0)
        }
        // A later text change re-lays out the status row at this same offset.
        currentProgress = arrowOffsetWidth

        embArrowImage.apply {

            val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)

            // At or past mMax the arrow is pinned to the end, whatever the offset.
            if (progress < mMax) {
                // [正常]進捗状態
                layoutParams.apply {
                    // Centers the arrow on the offset, clamped to the range from 0 to the width
                    // minus the arrow's width. With a 2px arrow on a 400px strip, offset 100 gives
                    // 99, and offset 399 gives min(398, 398) = 398.
                    leftMargin = Math.max(Math.min(arrowOffsetWidth - measuredWidth / 2,
                            embArrowLayoutWidth - measuredWidth), 0)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.ALIGN_PARENT_START)
                }
            } else {
                // [EOP]状態
                layoutParams.apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                }
            }

            this.layoutParams = layoutParams
        }

        // The status row reuses the same offset so that the icon lines up under the arrow.
        refreshColorStatusLayout(arrowOffsetWidth)

        embArrowImage.invalidate()
        colorStatusIcon.invalidate()
        colorStatusText.invalidate()

        // A non-positive offset hides every part, even when isShowProgressView is true.
        if (arrowOffsetWidth <= 0) {
            setProgressViewVisible(View.INVISIBLE)
        } else {
            setProgressViewVisible(progressViewVisible)
        }
    }

    /**
     * 進捗バーが非表示の時はtrue 、あるいは false
     */
    fun isMonitorProgressInvisible(): Boolean {
        // Checks only the arrow layout, so this is also true in the text-only mode where the
        // status text is visible.
        return embArrowLayout.visibility == View.INVISIBLE
    }

    /**
     * Chooses one of three placements for the icon and text from the arrow offset x, and is
     * synchronized on this view. lineWidth is the room the icon can travel before the icon and
     * text would run past the row. With dip as 1px, a 300px row, a 28px icon and 50px of text give
     * 300 - 28 - 50 - 8 = 214.
     */
    @Synchronized
    private fun refreshColorStatusLayout(x: Int) {
        val offsetWidth = Math.max(x, 0)
        // The text is measured at the TextView's text size, with a fresh Paint's default typeface.
        val textWidth: Float = getMeasureTextSize(colorStatusText, colorStatusText.text.toString())
        val lineWidth = Math.max(0f, colorStatusLayout.width - colorStatusIcon.width - textWidth - dip(4) - dip(4))

        // Subtracts half the 28dp icon so that the icon centers on the arrow. leftValue then adds
        // the 4dp start margin and is floored at zero.
        val gap: Int = offsetWidth - dip(28) / 2
        val leftValue = (Math.max(0, gap + dip(4)))
        // The arrow is near the start, so the icon stays at its 4dp margin and the text sits to
        // its right.
        if (leftValue <= dip(4)) {
            colorStatusIcon.layoutParams = RelativeLayout.LayoutParams(dip(28), dip(28)).apply {
                leftMargin = dip(4)
                addRule(RelativeLayout.ALIGN_PARENT_START)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            colorStatusText.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                marginStart = dip(4)
                marginEnd = dip(4)
                addRule(RelativeLayout.RIGHT_OF, R.id.progress_color_status_icon)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        } else if (leftValue <= lineWidth.toInt()) {


            // Centers the icon against the 2dp arrow using the icon's laid-out width, then adds
            // the 4dp start margin.
            var newLeftMargin = offsetWidth - (colorStatusIcon.width - dip(2)) / 2

            newLeftMargin += dip(4)
            val iconLeftMargin = min(leftValue, newLeftMargin)


            // If that margin still leaves room, the icon moves with the arrow. Otherwise the row
            // falls back to the end-aligned layout.
            if (newLeftMargin < lineWidth) {
                colorStatusIcon.layoutParams = RelativeLayout.LayoutParams(dip(28), dip(28)).apply {
                    leftMargin = iconLeftMargin
                    addRule(RelativeLayout.ALIGN_PARENT_START)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                colorStatusText.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    marginStart = dip(4)
                    marginEnd = dip(4)
                    addRule(RelativeLayout.RIGHT_OF, R.id.progress_color_status_icon)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            } else {
                colorStatusText.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    marginStart = dip(4)
                    marginEnd = dip(4)
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                colorStatusIcon.layoutParams = RelativeLayout.LayoutParams(dip(28), dip(28)).apply {
                    addRule(RelativeLayout.START_OF, R.id.progress_color_status_text)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }
        } else {
            colorStatusText.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                marginStart = dip(4)
                marginEnd = dip(4)
                addRule(RelativeLayout.ALIGN_PARENT_END)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            colorStatusIcon.layoutParams = RelativeLayout.LayoutParams(dip(28), dip(28)).apply {
                addRule(RelativeLayout.START_OF, R.id.progress_color_status_text)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
    }

    /**
     * 表示進捗バーが表示されるがColorStatusIcon表示されない際に本メソッドを呼ぶ
     */
    fun showStatusTextWithoutStatusIcon() {
        // Shows only the status text, aligned to the end. Because the icon is INVISIBLE, the
        // text-change listener will not move the text back next to the icon.
        colorStatusLayout.visibility = View.VISIBLE
        embArrowLayout.visibility = View.INVISIBLE
        colorStatusIcon.visibility = View.INVISIBLE
        colorStatusText.visibility = View.VISIBLE
        colorStatusText.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            marginStart = dip(4)
            addRule(RelativeLayout.ALIGN_PARENT_END)
            addRule(RelativeLayout.CENTER_VERTICAL)
        }
    }


    /**
     * 時間更新通知が来る際に、本メソッドを呼ぶ
     */
    fun notifyColorChangeTimeChanged(time: String) {
        // Setting the text fires the onTextChanged listener from initView, which redoes the row
        // layout at currentProgress.
        colorStatusText.text = time
    }

    /**
     * 進捗ViewをUpdateする
     * @param [iconRes] ColorStatusIconに表示されるアイコン
     * @param [changeTime] 停留時間
     * @param [beforeColors] 変換前の色&針色数の配列
     * @param [progress] モニタリング中の針数
     * @param [offsetWidth] モニタリング中の進捗位置
     */
    fun updateProgressView(@DrawableRes iconRes: Int, changeTime: String,
                           beforeColors: List<Color>, progress: Int, offsetWidth: Int) {
        // Makes everything visible first, but changeProgress hides it all again if the resulting
        // offset is not positive.
        setProgressViewVisible(View.VISIBLE)
        colorStatusIcon.setImageResource(iconRes)
        colorStatusText.text = changeTime
        changeProgress(beforeColors, progress, offsetWidth, true)
    }


    /**
     * Adapts TextWatcher to a lambda. Only the onTextChanged callback calls the listener; the
     * other two do nothing.
     */
    private fun TextView.onTextChanged(listener: () -> Unit) {
        addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun getMeasureTextSize(textView: TextView, text: String): Float {
        // Only the text size is copied into the Paint, so the measured width uses the Paint's
        // default typeface.
        val paint = Paint()
        paint.textSize = textView.textSize

        return paint.measureText(text)
    }

    /**
     * Follows the pattern of Anko's view builders. It creates an AppCompatImageView with this
     * view's context, runs init, then adds it to the receiver so that lparams can follow.
     */
    private inline fun ViewManager.appCompatImageView(init: AppCompatImageView.() -> Unit): AppCompatImageView {
        AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
        val view = AppCompatImageView(context, null)
        view.init()
        AnkoInternals.addView(this, view)
        return view
    }
}
