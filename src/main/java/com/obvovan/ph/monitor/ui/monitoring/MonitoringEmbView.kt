/*
 * Stacks two centred, parent-filling image views: an embroidery preview and a stitch marker drawn
 * above it. The crossVisible attribute sets whether the marker starts shown, and defaults to true.
 * changePreviewBackground must store non-zero embroidery extents before moveStitchEmb runs,
 * because that method divides by them. After that, moveStitchEmb maps embroidery coordinates onto
 * the marker's own pixel size.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.annotation.SuppressLint
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.obvovan.ph.monitor.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent

class MonitoringEmbView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet?,
                                                  defaultStyleAttr: Int = 0
                                                  )
: RelativeLayout(context, attrs, defaultStyleAttr) {

    private lateinit var stitchImage: ImageView
    private lateinit var previewImage: ImageView

    /**
     * These are the embroidery coordinate extents. They stay 0 until changePreviewBackground sets
     * them.
     */
    private var embViewWidth: Int = 0
    private var embViewHeight: Int = 0

    init {
        val styleAttr = context.obtainStyledAttributes(attrs, R.styleable.MonitoringEmvView)
        val isCrossVisible = styleAttr.getBoolean(R.styleable.MonitoringEmvView_crossVisible,
                true)
        // The TypedArray is recycled once the flag is read, since it is not used again.
        styleAttr.recycle()
        initView(isCrossVisible)
    }

    @SuppressLint("CustomViewStyleable")
    private fun initView(isCrossVisibility: Boolean) {
        // This view is added first, so it is drawn beneath the stitch marker.
        previewImage = imageView {
            scaleType = ImageView.ScaleType.FIT_CENTER
            backgroundResource = R.drawable.moniting_background
        }
        previewImage.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        // MATRIX scale type lets moveStitchEmb position the drawable through imageMatrix.
        stitchImage = imageView {
            imageResource = R.drawable.ic_emb_stitch_vector
            scaleType = ImageView.ScaleType.MATRIX
        }
        stitchImage.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        if (!isCrossVisibility) {
            stitchImage.visibility = View.GONE
        } else {
            stitchImage.visibility = View.VISIBLE
        }
        layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
    }

    fun setEmbPreviewImageDrawable(drawable: Drawable) {
        previewImage.setImageDrawable(drawable)
    }

    /**
     * Despite its name, this method only stores the extents that moveStitchEmb divides by.
     */
    fun changePreviewBackground(width: Int, height: Int) {
        embViewWidth = width
        embViewHeight = height
    }

    // Scales the embroidery coordinate to the view and moves the stitch marker there,
    // measured from the view's centre and shifted by half the marker size (12dp).
    @Synchronized
    fun moveStitchEmb(pointX: Double, pointY: Double) {
        // For example, with a 400px-wide marker view, width 1000 and pointX 250, x is 100px. If
        // dip(12) is 24px, the offset is 200 - 24 + 100 = 276px.
        val coordinateXPx = pointX * stitchImage.width / embViewWidth
        val coordinateYPx = pointY * stitchImage.height / embViewHeight
        val offsetCoordinateX =
                stitchImage.width.toDouble() / 2 - context.dip(12) + coordinateXPx
        val offsetCoordinateY =
                stitchImage.height.toDouble() / 2 - context.dip(12) + coordinateYPx
        // Each call builds a fresh matrix holding only a translation, so earlier moves do not
        // accumulate. invalidate forces a redraw at the new position.
        with(Matrix()) {
            postTranslate(
                    offsetCoordinateX.toFloat(),
                    offsetCoordinateY.toFloat())
            stitchImage.imageMatrix = this
            stitchImage.invalidate()
        }
    }

    fun notifyStatusIsWaiting(isWaiting: Boolean) {
        if (isWaiting) {
            previewImage.setImageDrawable(null)
        }
        // INVISIBLE, unlike GONE, keeps the marker laid out, so its width and height stay valid
        // for moveStitchEmb.
        stitchImage.visibility = (if (isWaiting) View.INVISIBLE else View.VISIBLE)
    }

    /**
     * Only the marker changes here. The preview image is left as it is.
     */
    fun notifyStatusReady(isReady: Boolean) {
        stitchImage.visibility = (if (isReady) View.INVISIBLE else View.VISIBLE)
    }
}
