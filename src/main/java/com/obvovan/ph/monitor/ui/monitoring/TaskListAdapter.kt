/*
 * Turns a list of TaskData into RecyclerView rows of four kinds: content rows showing colour name,
 * code, brand and time; thread-menu buttons; pause/stop markers; and one trailing footer.
 * getItemViewType maps each entry's type to a view type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the holder. Rows flagged isMonitored are dimmed to 0.3 alpha
 * unless isCompleted is true. The content row flagged isMonitoring shows an arrow.
 * setOnTaskListItemClickListener must be called before any thread-menu row can be tapped.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.annotation.SuppressLint
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obvovan.ph.monitor.R

import java.util.ArrayList

/**
 * mList is read directly by position in every callback, so after changing or replacing it the
 * adapter must be notified or counts and bindings go out of step.
 */
class TaskListAdapter(var mList: ArrayList<TaskData>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the adapter position of the tapped thread-menu row, which is also its index in
     * mList.
     */
    interface ThreadMenuClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * PAUSE and STOP entries share ITEM_TYPE_THREAD_PAUSE and are told apart only at bind time by
     * their icon.
     */
    companion object {
        const val ITEM_TYPE_CONTENT = 0
        const val ITEM_TYPE_BOTTOM = 1
        const val ITEM_TYPE_THREAD_INFO = 2
        const val ITEM_TYPE_THREAD_PAUSE = 3
    }

    /**
     * Applied only when the footer is bound, so a new value shows after the footer row is rebound;
     * Volatile makes a write from another thread visible to the UI thread.
     */
    @Volatile
    var footerViewHeight: Int = 0

    /**
     * When true, no row is dimmed and the arrow is hidden on every content row, whatever their
     * monitored flags say.
     */
    var isCompleted: Boolean = false

    /**
     * Set by setOnTaskListItemClickListener; tapping a thread-menu row before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var taskListClickListener: ThreadMenuClickListener

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The else branch inflates the content layout for ITEM_TYPE_CONTENT and for any unknown
        // type.
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            ITEM_TYPE_BOTTOM -> {
                val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.task_list_footer_view_layout, viewGroup, false)
                FooterViewHolder(view)
            }
            ITEM_TYPE_THREAD_INFO -> {
                val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_menu_thread_info, viewGroup, false)
                ThreadInfoViewHolder(view)
            }
            ITEM_TYPE_THREAD_PAUSE -> {
                val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_thread_pause_layout, viewGroup, false)
                ThreadPauseViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_task_list_layout, viewGroup, false)
                ViewHolder(view)
            }
        }
        return viewHolder

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colorName: TextView = view.findViewById(R.id.color_name_text_view)
        val colorCode: TextView = view.findViewById(R.id.color_code_text_view)
        val colorImage: ImageView = view.findViewById(R.id.thread_color_image)
        val colorImageOut: AppCompatImageView = view.findViewById(R.id.thread_color_out)
        val colorLayout: View = view.findViewById(R.id.color_image_layout)
        val minValue: TextView = view.findViewById(R.id.min_text_view)
        val arrowImg: AppCompatImageView = view.findViewById(R.id.item_arrow_monitoring)
        val appliqueImg: AppCompatImageView = view.findViewById(R.id.taskListItemImage)
        var taskListItemText: LinearLayout  = view.findViewById(R.id.taskListItemText)

    }

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val footerView: LinearLayout = view.findViewById(R.id.footer_view)
    }

    inner class ThreadInfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val threadInfoLayout: MaterialButton = view.findViewById(R.id.item_thread_info)
        val threadInnerLayout: LinearLayout = view.findViewById(R.id.threadMenuLayout)
    }

    inner class ThreadPauseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val pauseLayout: ConstraintLayout = view.findViewById(R.id.item_thread_pause)
        val iconImg: AppCompatImageView = view.findViewById(R.id.pauseIcon)
    }

    /**
     * The id is the position itself, so an item's id changes whenever items above it are inserted
     * or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // One extra row for the footer
    override fun getItemCount(): Int {
        return mList.size + 1
    }

    /**
     * Only position mList.size (the extra row from getItemCount) falls through to the footer; any
     * entry type other than THREAD, PAUSE or STOP is a content row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < mList.size) {
            if (mList[position].type == DataType.THREAD) {
                return ITEM_TYPE_THREAD_INFO
            } else if (mList[position].type == DataType.PAUSE) {
                return ITEM_TYPE_THREAD_PAUSE
            } else if (mList[position].type == DataType.STOP) {
                return ITEM_TYPE_THREAD_PAUSE
            } else {
                return ITEM_TYPE_CONTENT
            }
        }
        return ITEM_TYPE_BOTTOM
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        if (viewHolder is ViewHolder) {
            if (position >= mList.size) {
                return
            }



            val data = mList[position]
            // Zero-pad the code to three digits; -1 means no code
            val colorCode = if (data.code == -1) {
                ""
            } else if (data.code / 10 == 0) {
                "00${data.code}"
            } else {
                // Examples: code 7 gives 7/10 = 0, so "007"; code 42 gives 4, in 1..9, so "042";
                // code 123 gives 12, at least 10, so "123".
                when (data.code / 10) {
                    in 1..9 -> {
                        "0${data.code}"
                    }
                    else -> {
                        if (data.code / 10 >= 10) {
                            data.code.toString()
                        } else {
                            ""
                        }
                    }
                }
            }

            // A code of 65535 shows the brand alone; any other code is followed by a space and the
            // brand.
            viewHolder.colorCode.text = when {
                data.code != 65535 -> {
                    colorCode + ' ' + data.brand
                }
                else -> {
                    data.brand
                }
            }

            // Applique entries with codes 62, 63 or 64 swap the text block for an icon. Every
            // branch sets both visibilities because recycled holders keep the state of their
            // previous row.
            if (data.isApplique) {
                when (data.code) {
                    62 -> {
                        viewHolder.appliqueImg.visibility = View.VISIBLE
                        viewHolder.appliqueImg.setImageResource(R.drawable.ic_appliquematerial)
                        viewHolder.taskListItemText.visibility = View.GONE
                    }
                    63 -> {
                        viewHolder.appliqueImg.visibility = View.VISIBLE
                        viewHolder.appliqueImg.setImageResource(R.drawable.ic_appliqueposition)
                        viewHolder.taskListItemText.visibility = View.GONE
                    }
                    64 -> {
                        viewHolder.appliqueImg.visibility = View.VISIBLE
                        viewHolder.appliqueImg.setImageResource(R.drawable.ic_applique)
                        viewHolder.taskListItemText.visibility = View.GONE
                    }
                    else -> {
                        viewHolder.appliqueImg.visibility = View.GONE
                        viewHolder.taskListItemText.visibility = View.VISIBLE
                    }
                }
            } else {
                viewHolder.appliqueImg.visibility = View.GONE
                viewHolder.taskListItemText.visibility = View.VISIBLE

            }

            // A time of -1 shows a fixed string; otherwise, for example, 12 shows "12" followed by
            // a space and the minute suffix.
            if (data.time == -1) {
                viewHolder.minValue.setText(R.string.id_str_task_list_min)
            } else {
                viewHolder.minValue.text =
                        data.time.toString() + " " + viewHolder.minValue.context.getString(R.string.id_str_monitoring_min)
            }
                viewHolder.colorName.text = data.colorName

            // A charm shows its icon over a hidden swatch; INVISIBLE keeps the swatch's space, so
            // the layout does not shift.
            if (data.charm) {
                viewHolder.colorImageOut.setImageResource(R.drawable.ic_charm)
                viewHolder.colorImage.visibility = View.INVISIBLE
            } else {
                viewHolder.colorImageOut.setImageResource(R.drawable.ic_emptythread)
                viewHolder.colorImage.visibility = View.VISIBLE
                // The swatch is filled with data.color as a colour int, so the outline drawable
                // appears around that colour.
                viewHolder.colorImage.setBackgroundColor(data.color)
            }

            // Both branches set every alpha so a recycled holder never keeps the dimming of its
            // earlier row.
            if (data.isMonitored && !isCompleted) {
                viewHolder.colorName.alpha = 0.3f
                viewHolder.minValue.alpha = 0.3f
                viewHolder.colorCode.alpha = 0.3f
                viewHolder.colorLayout.alpha = 0.3f
                viewHolder.appliqueImg.alpha = 0.3f
                viewHolder.taskListItemText.alpha = 0.3f
            } else {
                viewHolder.colorName.alpha = 1f
                viewHolder.minValue.alpha = 1f
                viewHolder.colorCode.alpha = 1f
                viewHolder.colorLayout.alpha = 1f
                viewHolder.appliqueImg.alpha = 1f
                viewHolder.taskListItemText.alpha = 1f
            }

            // INVISIBLE rather than GONE keeps the arrow's space, so row content stays aligned.
            if (data.isMonitoring && !isCompleted) {
                viewHolder.arrowImg.visibility = View.VISIBLE
            } else {
                viewHolder.arrowImg.visibility = View.INVISIBLE
            }
        } else if (viewHolder is FooterViewHolder) {
            // Width is wrap_content and the height comes from footerViewHeight, in pixels.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, footerViewHeight)
            viewHolder.footerView.layoutParams = params
        } else if (viewHolder is ThreadInfoViewHolder) {
            if (position >= mList.size) {
                return
            }

            val data = mList[position]
            // Reapplied on every bind, moving the icon into the end slot each time.
            viewHolder.threadInfoLayout.setRightIcon()
            if (data.isMonitored && !isCompleted) {
                viewHolder.threadInfoLayout.alpha = 0.3f
                viewHolder.threadInnerLayout.alpha = 0.3f
                // Dimmed thread rows are not clickable; clearing the listener also removes one
                // left from the row's earlier binding.
                viewHolder.threadInfoLayout.setOnClickListener(null)
            } else {
                viewHolder.threadInfoLayout.alpha = 1f
                viewHolder.threadInnerLayout.alpha = 1f
                viewHolder.threadInfoLayout.setOnClickListener {
                    // Reports the position captured at bind time; if items move without the row
                    // being rebound, this index no longer matches mList.
                    taskListClickListener.onItemClick(position)
                }
            }

        } else if (viewHolder is ThreadPauseViewHolder) {
            if (position >= mList.size) {
                return
            }

            val data = mList[position]

            // Only PAUSE and STOP map to this holder, so one of the two icons is always set.
            if (data.type == DataType.PAUSE) {
                viewHolder.iconImg.setImageResource(R.drawable.ic_pause)
            } else if (data.type == DataType.STOP){
                viewHolder.iconImg.setImageResource(R.drawable.ic_stop)
            }

            if (data.isMonitored && !isCompleted) {
                viewHolder.pauseLayout.alpha = 0.3f
                viewHolder.iconImg.alpha = 0.3f
            } else {
                viewHolder.pauseLayout.alpha = 1f
                viewHolder.iconImg.alpha = 1f
            }
        }
    }

    /**
     * Must be called before any thread-menu row is tapped, since the field has no default.
     */
    fun setOnTaskListItemClickListener(listener: ThreadMenuClickListener) {
        taskListClickListener = listener
    }

    // Moves the button's icon to the end side of its text
    private fun MaterialButton.setRightIcon() {
        // Passing the icon as the end drawable places it after the text in both layout directions;
        // the start, top and bottom drawables are cleared.
        TextViewCompat.setCompoundDrawablesRelative(this, null, null, this.icon, null)
    }
}
