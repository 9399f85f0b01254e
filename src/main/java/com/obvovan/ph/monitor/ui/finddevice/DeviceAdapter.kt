/*
 * Shows a list of Sewing devices followed by one fixed footer row, with separate layouts for
 * selected and unselected devices. Tapping a device row clears the clicked flag on every device,
 * marks the tapped one and rebinds the list to move the check mark. Each tap also restarts a short
 * countdown, TaskClickTime, which runs on a ThreadPoolManager thread; once taps stop, it reports
 * the clicked index to mItemClickListener on the UI thread. The footer's guidance text forwards
 * taps to guidanceConnectionListener, so setGuidanceConnectionClickListener must be called before
 * that text can be tapped.
 */
package com.obvovan.ph.monitor.ui.finddevice

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.sdk.common.util.ThreadPoolManager

import org.jetbrains.anko.runOnUiThread

/**
 * The adapter changes mList's isClickedDevice flags in place, so the caller's list sees the same
 * changes.
 */
class DeviceAdapter(var context: Context, var mList: ArrayList<Sewing>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var mItemClickListener: OnRecyclerItemClickListener? = null
    private val clickTimer by lazy { TaskClickTime() }
    private lateinit var guidanceConnectionListener: GuidanceConnectionClickListener

    companion object {
        const val ITEM_TYPE_SELECTED_DEVICE = 0
        const val ITEM_TYPE_BOTTOM = 1
        const val ITEM_TYPE_UNSELECTED_DEVICE = 2
    }

    override fun getItemCount(): Int {
        // The extra row is the footer; for example, 3 devices give 4 rows, and position 3 is the
        // footer.
        return mList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Any position at or past mList.size is the footer, so the view type comes from the
        // device's isSelectedDevice flag only for real indices.
        if (position < mList.size) {
            return if (mList[position].isSelectedDevice) {
                ITEM_TYPE_SELECTED_DEVICE
            } else {
                ITEM_TYPE_UNSELECTED_DEVICE
            }
        } else {
            return ITEM_TYPE_BOTTOM
        }
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_TYPE_SELECTED_DEVICE -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_device_selected_item, viewGroup, false)
                return SelectedItemViewHolder(view)
            }
            ITEM_TYPE_BOTTOM -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_device_bottom_item, viewGroup, false)
                return FootViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.fragment_device_unselected_item, viewGroup, false)
                return UnSelectedDeviceViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is SelectedItemViewHolder) {
            // A holder can be bound after the list shrinks, so positions outside mList leave the
            // row as it was.
            if (position >= mList.size) {
                return
            }

            viewHolder.name.text = mList[position].modelName
            viewHolder.checkImage.visibility = if (mList[position].isClickedDevice) View.VISIBLE else View.INVISIBLE

        } else if (viewHolder is UnSelectedDeviceViewHolder) {
            if (position >= mList.size) {
                return
            }

            viewHolder.name.text = mList[position].modelName
            viewHolder.checkImage.visibility = if (mList[position].isClickedDevice) View.VISIBLE else View.INVISIBLE

            // The "other machines" header is shown only if some device is selected, and then only
            // on the row at position 1. For example, with [selected, A, B], A shows the header and
            // B hides it.
            val hasSelect = mList.any { it.isSelectedDevice }
            if (!hasSelect) {
                viewHolder.otherLayout.visibility = View.GONE
            } else {
                if ((mList.size > 1 && position == 1) || mList.size == 1) {
                    viewHolder.otherLayout.visibility = View.VISIBLE
                } else {
                    viewHolder.otherLayout.visibility = View.GONE
                }
            }

            // Same test as the header, without the single-device case, so a one-item list never
            // shows the divider.
            viewHolder.dividerView.visibility = if (mList.size > 1 && position == 1 && mList.any { it.isSelectedDevice }) {
                View.VISIBLE
            } else {
                View.GONE
            }

        } else if (viewHolder is FootViewHolder) {
            // Layout params are reset on every bind so the footer always fills the width and wraps
            // its height.
            var lp = ConstraintLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            viewHolder.footerView.layoutParams = lp
            viewHolder.connectionGuidanceText.setOnClickListener {
                guidanceConnectionListener.onGuidanceConnectionClick()
            }
        }
    }

    fun setGuidanceConnectionClickListener(listener: GuidanceConnectionClickListener) {
        guidanceConnectionListener = listener
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so an id follows the row, not the device.
        return position.toLong()
    }

    interface GuidanceConnectionClickListener {
        fun onGuidanceConnectionClick()
    }

    inner class FootViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val footerView: ConstraintLayout = view.findViewById(R.id.device_bottom_item_view)
        val connectionGuidanceText: TextView = view.findViewById(R.id.deviceBottomConnectionGuidance)
    }

    inner class UnSelectedDeviceViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var name: TextView
        var checkImage: AppCompatImageView = view.findViewById(R.id.checkImage)
        val otherLayout: LinearLayout
        val dividerView: View

        init {
            name = view.findViewById(R.id.device_name)
            otherLayout = view.findViewById(R.id.other_machines)
            dividerView = view.findViewById(R.id.dividerView)
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Flags are cleared before the bounds check, so a tap on a stale position still leaves
            // no device marked.
            for (sewing in mList) {
                sewing.isClickedDevice = false
            }

            if (layoutPosition >= mList.size) {
                return
            }

            mList[layoutPosition].isClickedDevice = true
            // A full refresh is needed because the check mark on the previously clicked row also
            // has to be hidden.
            notifyDataSetChanged()

            // Resetting to 5 lets repeated taps extend the wait. The isRunning check keeps only
            // one countdown in flight.
            clickTimer.clickTime = 5
            if (!clickTimer.isRunning) {
                clickTimer.isRunning = true
                ThreadPoolManager.getExecutor().execute(clickTimer)
            }
        }
    }

    inner class SelectedItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val selectedItemLayout: RelativeLayout = view.findViewById(R.id.deviceSelectedItem)
        var name: TextView = view.findViewById(R.id.selected_device_name)
        var checkImage: AppCompatImageView = view.findViewById(R.id.selected_checkImage)

        init {
            selectedItemLayout.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            for (sewing in mList) {
                sewing.isClickedDevice = false
            }

            if (layoutPosition >= mList.size) {
                return
            }

            mList[layoutPosition].isClickedDevice = true
            notifyDataSetChanged()
            // This also rebinds the tapped row, which notifyDataSetChanged already covers.
            notifyItemChanged(layoutPosition)

            clickTimer.clickTime = 5
            if (!clickTimer.isRunning) {
                clickTimer.isRunning = true
                ThreadPoolManager.getExecutor().execute(clickTimer)
            }
        }
    }

    // Counts down after the last click, then reports the tapped device position on the UI thread.
    private inner class TaskClickTime : Runnable {
        /**
         * Both fields are volatile because click handlers write them on the UI thread while the
         * pool thread reads them.
         */
        @Volatile var isRunning = false
        @Volatile var clickTime = 5

        override fun run() {
            isRunning = true;
            // Starting from 5, the loop runs 6 times (5 down to -1), about 600 ms after the last
            // reset. An interrupted sleep skips the decrement and retries.
            while (clickTime >= 0) {
                try {
                    Thread.sleep(100)
                    clickTime--
                } catch (e: InterruptedException) {
                    Log.d("DeviceAdapter", "Exception:" + e.message)
                }
            }

            // The index is read on the UI thread, so it reflects the last tap made before the
            // countdown ended.
            context.runOnUiThread {
                if (mItemClickListener != null) {
                    // This reports the tapped device, and -1 if none is marked.
                    mItemClickListener?.onItemClick(null, mList.indexOfFirst { it.isClickedDevice })
                }
            }

            // The flag is cleared right after posting, so a later tap starts a new countdown.
            isRunning = false;
        }

    }

}
