/*
 * Shows one RecyclerView row per NeedleData entry, with the needle number, a three-digit colour
 * code plus brand, the colour name and a colour swatch. onCreateViewHolder inflates the row layout
 * and wraps it in the inner ViewHolder, which looks up the child views once. onBindViewHolder then
 * fills those views from mList at the requested position. Applique entries with codes 62, 63 or 64
 * show an icon in place of the text block, and every other entry shows the text block.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.annotation.SuppressLint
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

class ThreadInfoAdapter(var mList: ArrayList<NeedleData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_thread_info_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ViewHolder) {
            // Returns early for a position past the end of mList, so that row keeps whatever it
            // showed before.
            if (position >= mList.size) return
            val data = mList[position]
            // Zero-pad the colour code to three digits
            var colorCode = ""
            // Pads by digit count: code 7 gives "007", code 42 gives "042" and code 123 gives
            // "123". Codes of -10 or below match no branch and leave colorCode empty.
            when {
                data.code / 10 == 0 -> colorCode = "00" + data.code.toString()
                (1 <= data.code / 10) && (9 >= data.code / 10) -> colorCode = "0" + data.code.toString()
                data.code / 10 >= 10 -> colorCode = "${data.code}"
            }

            // A code of 65535 shows only the brand, with no code prefix.
            viewHolder.colorCode.text = if (data.code != 65535) {
                "$colorCode ${data.brand}"
            } else data.brand

            // Both branches set the visibility of the image and the text block, because a recycled
            // holder otherwise keeps the state of the row it showed last.
            if (data.isApplique) {
                when (data.code) {
                    62 -> {
                        viewHolder.threadInfoImg.visibility = View.VISIBLE
                        viewHolder.threadInfoImg.setImageResource(R.drawable.ic_appliquematerial)
                        viewHolder.threadInfoText.visibility = View.GONE
                    }
                    63 -> {
                        viewHolder.threadInfoImg.visibility = View.VISIBLE
                        viewHolder.threadInfoImg.setImageResource(R.drawable.ic_appliqueposition)
                        viewHolder.threadInfoText.visibility = View.GONE
                    }
                    64 -> {
                        viewHolder.threadInfoImg.visibility = View.VISIBLE
                        viewHolder.threadInfoImg.setImageResource(R.drawable.ic_applique)
                        viewHolder.threadInfoText.visibility = View.GONE
                    }
                    else -> {
                        viewHolder.threadInfoImg.visibility = View.GONE
                        viewHolder.threadInfoText.visibility = View.VISIBLE
                    }
                }
            } else {
                viewHolder.threadInfoImg.visibility = View.GONE
                viewHolder.threadInfoText.visibility = View.VISIBLE
            }

            // Every bind resets the outline image and the swatch. data.color is passed to
            // setBackgroundColor, so it must be an ARGB colour int.
            viewHolder.threadInfoOutImg.setImageResource(R.drawable.ic_emptythread)
            viewHolder.colorImage.visibility = View.VISIBLE
            viewHolder.colorImage.setBackgroundColor(data.color)
            viewHolder.needleNum.text = "${data.num}"
            viewHolder.colorName.text = data.colorName
        }
    }

    /**
     * Finds each child view once, when the holder is created, so binding does no view lookups.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val needleNum: TextView = view.findViewById(R.id.needle_num_text_view)
        val colorCode: TextView = view.findViewById(R.id.change_color_code_text_view)
        val colorName: TextView = view.findViewById(R.id.change_color_name_text_view)
        val colorImage: ImageView = view.findViewById(R.id.needle_thread_color_image)
        val threadInfoImg: AppCompatImageView = view.findViewById(R.id.threadInfoItemImage)
        val threadInfoText: LinearLayout = view.findViewById(R.id.threadInfoText)
        val threadInfoOutImg: AppCompatImageView = view.findViewById(R.id.threadInfoOutImg)
    }
}
