/*
 * Shows, for one color-change step of an embroidery, which thread sits on each needle: a header
 * row of tinted circles with needle numbers, and a list with one entry per needle. The step index
 * comes from the fragment arguments, the embroidery data from activityResult, and the header
 * layout from the needle count in TheApp.device's sewing info (6 or 10). onActivityCreated must
 * run first to inflate the header and fill circleList and numList. Later onResume, onHiddenChanged
 * and notifyDataSetChanged calls only repaint them, and onPause blanks them.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.BrandStringMap
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.network.data.embinfo.Bar
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import kotlinx.android.synthetic.main.fragment_thread_info.view.needleRecyclerView
import kotlinx.android.synthetic.main.include_thread_info_header_10needles.view.*
import org.jetbrains.anko.textColor

class ThreadInfoFragment : BaseFragment() {

    /**
     * Starts empty; its mList is cleared and refilled as a whole on every redraw.
     */
    private val recyclerAdapter by lazy { ThreadInfoAdapter(ArrayList<NeedleData>()) }

    /**
     * While null, getNeedleData returns an empty list, so nothing is drawn.
     */
    var activityResult: OnActivityResultListener? = null

    /**
     * Parallel to numList: index i belongs to needle i + 1. Both hold 6 or 10 views, and the loops
     * index numList by circleList's size, so the two must stay the same length.
     */
    private val circleList: ArrayList<ImageView> = ArrayList()
    private val numList: ArrayList<TextView> = ArrayList()

    companion object {
        val TAG = ThreadInfoFragment::class.java.simpleName ?: "ThreadInfoFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_thread_info, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().needleRecyclerView.layoutManager = NoScrollManager(activity as Context)
        requireView().needleRecyclerView.isNestedScrollingEnabled = false
        requireView().needleRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        requireView().needleRecyclerView.adapter = recyclerAdapter
        val sewingInfo = TheApp.device?.sewingInfo
        val needleNum = sewingInfo?.features?.needles
        // With no arguments, return before any header is built. If arguments exist but lack the
        // key, getInt gives step 0.
        val colorChangeInfoIndex = arguments?.getInt(MonitorMainActivity.TAG_NEEDLE_COLOR_INDEX) ?: return
        // For a null or other needle count, no header is added and circleList stays empty, so
        // every later redraw returns early.
        val view = when (needleNum) {
                6 -> LayoutInflater.from(requireContext()).inflate(R.layout.include_thread_info_header_6needles, null)
                10 -> LayoutInflater.from(requireContext()).inflate(R.layout.include_thread_info_header_10needles, null)
                else->return
            }
        requireView().findViewById<FrameLayout>(R.id.thread_info_group).addView(view)
        createCircleList(needleNum, view)

        val sewingEmbInfoList: ArrayList<Bar> = getNeedleData(colorChangeInfoIndex)
        if (sewingEmbInfoList.isEmpty()) {
            return
        }
        createNeedleBarAndDisplay(sewingEmbInfoList)
    }

    override fun onResume() {
        super.onResume()
        val colorChangeInfoIndex = arguments?.getInt(MonitorMainActivity.TAG_NEEDLE_COLOR_INDEX)
        // Null arguments end here, as does an empty step.
        val sewingEmbInfoList: ArrayList<Bar> = colorChangeInfoIndex?.let { getNeedleData(it) } ?: return
        if (sewingEmbInfoList.isEmpty()) {
            return
        }
        createNeedleBarAndDisplay(sewingEmbInfoList)
    }

    override fun onPause() {
        super.onPause()
        clearCircleList()
    }

    /**
     * Hiding and showing run the same blanking and repainting as pause and resume.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            onPause()
        } else {
            onResume()
        }
    }

    /**
     * Returns the bars of the step at sewingEmbInfoIndex. It returns a new empty list when the
     * listener, the info or its colorChangeInfo is null, or the index is out of range. For
     * example, index 3 with three steps gives an empty list.
     */
    private fun getNeedleData(sewingEmbInfoIndex: Int): ArrayList<Bar> {
        val sewingEmbInfo = activityResult?.onSewingEmbInfoResultListener()
        return sewingEmbInfo?.colorChangeInfo?.let { colorChangeInfoList ->
            if ((sewingEmbInfoIndex in 0 until colorChangeInfoList.size)) {
                colorChangeInfoList[sewingEmbInfoIndex].bars
            } else {
                ArrayList<Bar>()
            }
        } ?: ArrayList()
    }

    private fun createCircleList(needleNum: Int?, view: View){
        circleList.clear()
        numList.clear()
        // Needles 1 to 6 exist in both header layouts.
        val imageIdList = arrayListOf<ImageView>(view.thread_info_img_1, view.thread_info_img_2, view.thread_info_img_3, view.thread_info_img_4, view.thread_info_img_5, view.thread_info_img_6)
        imageIdList.forEach { circle ->
            circleList.add(circle)
        }

        val numIdList = arrayListOf<TextView>(view.thread_info_tv_1, view.thread_info_tv_2, view.thread_info_tv_3, view.thread_info_tv_4, view.thread_info_tv_5, view.thread_info_tv_6)
        numIdList.forEach { num ->
            numList.add(num)
        }

        // Only the 10-needle header adds needles 7 to 10, so both lists reach ten entries.
        if(needleNum == 10){
            val sevenTextId = view.findViewById<TextView>(R.id.thread_info_tv_7)
            val eightTextId = view.findViewById<TextView>(R.id.thread_info_tv_8)
            val nineTextId = view.findViewById<TextView>(R.id.thread_info_tv_9)
            val tenTextId = view.findViewById<TextView>(R.id.thread_info_tv_10)
            circleList.add(view.thread_info_img_7)
            circleList.add(view.thread_info_img_8)
            circleList.add(view.thread_info_img_9)
            circleList.add(view.thread_info_img_10)
            numList.add(sevenTextId)
            numList.add(eightTextId)
            numList.add(nineTextId)
            numList.add(tenTextId)
        }
    }

    /**
     * Removes every circle's tint, blanks its number, sets the text back to white and empties the
     * list.
     */
    private fun clearCircleList() {
        for(index in 0 until circleList.size){
            circleList[index].backgroundTintList = null
            numList[index].text =""
            numList[index].textColor = Color.rgb(255, 255, 255)
        }

        recyclerAdapter.mList.clear()
        recyclerAdapter.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    private fun createNeedleBarAndDisplay(colorChangeInfoDataList: ArrayList<Bar>) {
        val needleDataList = ArrayList<NeedleData>()
        val calcHsv = FloatArray(3)

        // No header was built, so there is nothing to paint.
        if(circleList.isEmpty()) {
            return
        }

        // Resets every circle first, so needles not used in this step stay blank.
        for(index in 0 until circleList.size) {
            circleList[index].backgroundTintList = null
            numList[index].text = ""
            numList[index].textColor = Color.rgb(255, 255, 255)
        }

        colorChangeInfoDataList.forEach { data ->
            // one entry per needle
            if (needleDataList.any { it.num == data.needleNumber }) {
                // The first bar for a needle wins; later bars on the same needle are dropped.
                return@forEach
            }
            // A brand code missing from BrandStringMap yields an empty brand string.
            val brandStr = BrandStringMap.contains(data.threadBrand).takeIf { it }?.let { BrandStringMap.getValue(data.threadBrand) } ?: ""
            val is3dThreadFlag = (data.threadBrand == 13)
            needleDataList.add(NeedleData(data.needleNumber,
                    data.threadName,
                    Color.rgb(data.r, data.g, data.b),
                    data.threadCode,
                    brandStr,
                    is3dThreadFlag))
            // Fills the reused calcHsv array with hue (0 to 360), then saturation and value (0 to
            // 1).
            Color.RGBToHSV(data.r, data.g, data.b, calcHsv)

            // Needle numbers start at 1. On a 6-needle header, needle 7 gives index 6, so it
            // appears only in the list, not in a circle.
            val index = data.needleNumber - 1
            if (index < circleList.size) {
                circleList[index].backgroundTintList = ColorStateList.valueOf(Color.rgb(data.r, data.g, data.b))
                numList[index].text = "${data.needleNumber}"

                // pick a readable number color for the thread color
                if(calcHsv[0] == 0.toFloat() && calcHsv[1] == 0.toFloat() && calcHsv[2] <= 0.5) {
                    // Black (0,0,0) gives hue 0, saturation 0 and value 0, so its number is white.
                    numList[index].textColor = Color.rgb(255, 255, 255)
                } else if(calcHsv[1] == 0.toFloat() || calcHsv[2] > 0.9) {
                    numList[index].textColor = Color.rgb(0, 0, 0)
                }
            }
        }
        //ソート
        if (needleDataList.size > 1) {
            // Orders the list by needle number rather than by the bars' order.
            needleDataList.sortBy { it.num }
        }

        recyclerAdapter.mList.clear()
        recyclerAdapter.mList.addAll(needleDataList)
        recyclerAdapter.notifyDataSetChanged()
    }

    // interface
    interface OnActivityResultListener {
        fun onSewingEmbInfoResultListener(): SewingEmbInfo?
    }

    /**
     * Lets the host switch to another step. If that step has no bars, the previous display is left
     * as it was, not cleared.
     */
    fun notifyDataSetChanged(colorChangeIndex: Int) {
        val data = getNeedleData(colorChangeIndex)
        if (data.isEmpty()) {
            return
        }
        createNeedleBarAndDisplay(data)
    }
}
