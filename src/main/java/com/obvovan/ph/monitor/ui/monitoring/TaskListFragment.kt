/*
 * Shows an embroidery job's threads as a list of rows and keeps it in step with sewing updates
 * pushed in through three observable properties: status mode, job info and live status. Changes to
 * those properties rebuild the row list on the UI thread. createTaskDataList turns the job's
 * colors into rows, updateAllData adds thread, pause and stop marker rows after the current color,
 * and notifyThreadColorChanged marks the rows already sewn and scrolls to the current one. A
 * footer height computed from a stored list height lets the chosen row be scrolled to the top. A
 * drawer can show a ThreadInfoFragment for a tapped row, and the time spent on screen is logged as
 * an analytics event when the fragment pauses or is hidden.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.obvovan.ph.monitor.R
import com.obvovan.ph.monitor.TheApp
import com.obvovan.ph.monitor.common.SewingStatusMode
import com.obvovan.ph.monitor.common.BrandStringMap
import com.obvovan.ph.monitor.common.getStatusModeWithStatus
import com.obvovan.ph.monitor.ui.base.BaseFragment
import com.obvovan.ph.monitor.util.PreferencesUtil
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus
import com.obvovan.sdk.common.util.ThreadPoolManager

import java.util.Calendar

import kotlin.properties.Delegates

class TaskListFragment : BaseFragment(), TaskListContract.View {

    /**
     * True only while the thread-info drawer was opened from a row tap; onBackPressed and the
     * close button reset it.
     */
    private var isDrawerLayoutShowing: Boolean = false

    /**
     * Set in onResume and cleared in onPause, so the visit time is logged at most once per resume
     * even when onHiddenChanged also calls onPause.
     */
    @Volatile
    private var isReadySendAnalytics = false
    @Volatile
    private var startTaskListTime: Long = 0L

    @Volatile
    private var endTaskListTime: Long = 0L

    /**
     * Its list is filled and replaced only by updateAllData; the other methods only change flags
     * on the existing rows.
     */
    private val recyclerAdapter: TaskListAdapter by lazy {
        TaskListAdapter(ArrayList())
    }

    /**
     * The listener reads sewingEmbInfo each time it is called, so the drawer always gets the
     * fragment's latest job info, not a copy taken at creation.
     */
    private val threadInfoFragment: ThreadInfoFragment by lazy {
        val fragment = ThreadInfoFragment()
        fragment.activityResult = (object : ThreadInfoFragment.OnActivityResultListener {
            override fun onSewingEmbInfoResultListener(): SewingEmbInfo = sewingEmbInfo
        })
        fragment
    }

    /**
     * Reacts only to real transitions. READY_XP_EMB recolors every row only when coming from
     * FINISHED or WAITING. MONITORING_EMB re-marks progress only when coming from READY_XP_EMB.
     * Other modes only toggle the waiting screen.
     */
    var currentStatus by Delegates.observable(SewingStatusMode.WAITING,
        { _, old, new ->
            if (!isFragmentActive()) return@observable
            if (old != new) {
                notifySewingIsWaiting(new.isShowWaiting)
                if (!new.isShowWaiting) {
                    when (new) {
                        SewingStatusMode.FINISHED -> {
                            notifyAllItemTextColor(SewingStatusMode.FINISHED)
                        }
                        SewingStatusMode.READY_XP_EMB -> {
                            if (old == SewingStatusMode.FINISHED || old == SewingStatusMode.WAITING) {
                                notifyAllItemTextColor(SewingStatusMode.READY_XP_EMB)
                            }
                        }
                        SewingStatusMode.MONITORING_EMB -> {
                            if (old == SewingStatusMode.READY_XP_EMB) {
                                notifyThreadColorChanged(sewingEmbStatus.color)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        })

    /**
     * The initial id of INVALID (-1) stands for no job loaded yet.
     */
    var sewingEmbInfo: SewingEmbInfo by Delegates.observable(
        SewingEmbInfo(id = INVALID),
        { _, oldValue, newValue ->
            if (!isFragmentActive()) return@observable
            // Rebuilds only when the id changes and the screen is not in a waiting state. The
            // initial id INVALID makes the first real info count as a change. An empty list leaves the
            // current rows as they are.
            if (!currentStatus.isShowWaiting && oldValue.id != newValue.id) {
                // Built on the calling thread, but the adapter is only changed inside
                // runOnUiThread.
                val listData = createTaskDataList(newValue)
                if (!listData.isEmpty()) {
                    requireActivity().runOnUiThread {
                        updateAllData(listData, sewingEmbStatus)
                        notifyThreadColorChanged(sewingEmbStatus.color)
                    }
                }
            }
        })

    /**
     * Only a change in status, current color or reserveStop causes a rebuild. Updates that differ
     * only in their other fields are ignored, which keeps frequent progress updates from
     * rebuilding the list.
     */
    var sewingEmbStatus: SewingEmbStatus by Delegates.observable(
        SewingEmbStatus(INVALID, 0, 0, 0, 0, 0, false, INVALID),
        { _, oldValue, newValue ->
            if (!isFragmentActive()) return@observable
            if (oldValue.status != newValue.status ||
                oldValue.color != newValue.color ||
                oldValue.reserveStop != newValue.reserveStop
            ) {
                requireActivity().runOnUiThread {
                    // Rebuilt from the current job info because the marker rows depend on the new
                    // status.
                    val listData = createTaskDataList(sewingEmbInfo)
                    updateAllData(listData, newValue)
                    notifyThreadColorChanged(newValue.color)
                }
            }
        })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView).layoutManager =
            LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView)
            .addItemDecoration(DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL))
        // RecyclerView.Adapter throws if stable ids are changed after observers are registered.
        // When the view is recreated, the adapter is already attached, so the flag is set only the
        // first time.
        if (!recyclerAdapter.hasObservers()) {
            recyclerAdapter.setHasStableIds(true)
        }
        view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView).adapter = recyclerAdapter
        view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
                view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.visibility = View.GONE
            }

            override fun onDrawerOpened(drawerView: View) {
                view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.visibility = View.VISIBLE
            }
        })
        // Locked closed so the drawer cannot be swiped open; it opens only through a row tap.
        view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)
            ?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        recyclerAdapter.setOnTaskListItemClickListener(object :
            TaskListAdapter.ThreadMenuClickListener {
            // Layouts that have both drawer views show thread details in the drawer. Other layouts
            // hand the row's colorChange value to the activity to show the needle list.
            override fun onItemClick(position: Int) {
                if (view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout) != null &&
                    view!!.findViewById<RelativeLayout>(R.id.drawerLayout) != null
                ) {
                    initThreadInfoFragment()
                    view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.visibility = View.VISIBLE
                    view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.openDrawer(GravityCompat.END)
                    isDrawerLayoutShowing = true
                    val bundle = Bundle()
                    bundle.putInt(MonitorMainActivity.TAG_NEEDLE_COLOR_INDEX,
                        recyclerAdapter.mList[position].colorChange)
                    threadInfoFragment.arguments = bundle
                    threadInfoFragment.notifyDataSetChanged(recyclerAdapter.mList[position].colorChange)
                } else {
                    (activity as MonitorMainActivity).showNeedleListFragment(recyclerAdapter.mList[position].colorChange)
                }
            }
        })
    }

    /**
     * Does nothing if the layout lacks the drawer views or the fragment is already showing.
     * Otherwise it shows the fragment again if it was added before, or adds it into the drawer
     * container.
     */
    private fun initThreadInfoFragment() {
        if (view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout) != null &&
            view!!.findViewById<RelativeLayout>(R.id.drawerLayout) != null
        ) {
            if (threadInfoFragment.isFragmentShowing) {
                return
            }
            val transactionShow = fragmentManager?.beginTransaction()
            if (threadInfoFragment.isAdded) {
                transactionShow?.show(threadInfoFragment)
            } else {
                transactionShow?.add(com.obvovan.ph.brmystitchmonitor.R.id.drawerLayout, threadInfoFragment, ThreadInfoFragment.TAG)
            }
            transactionShow?.commit()
            // Brought to the front so the close button stays above the fragment just added to the
            // drawer.
            view!!.findViewById<AppCompatImageButton>(R.id.closeDrawerLayoutButton)?.bringToFront()
            view!!.findViewById<AppCompatImageButton>(R.id.closeDrawerLayoutButton)?.setOnClickListener {
                view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.visibility = View.GONE
                view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.closeDrawer(GravityCompat.END)
                isDrawerLayoutShowing = false
                transactionShow?.remove(threadInfoFragment)
            }
        }
    }

    /**
     * Reapplies the current mode to the views, since updates that arrived while the fragment was
     * inactive were dropped by the isFragmentActive checks.
     */
    override fun onResume() {
        super.onResume()
        notifySewingIsWaiting(currentStatus.isShowWaiting)
        if (!currentStatus.isShowWaiting) {
            if (currentStatus.isFinished) {
                notifyAllItemTextColor(SewingStatusMode.FINISHED)
            } else {
                notifyThreadColorChanged(sewingEmbStatus.color)
            }
        }
        isReadySendAnalytics = true
        startTaskListTime = Calendar.getInstance().timeInMillis
    }

    override fun onPause() {
        super.onPause()

        // The duration is whole seconds from integer division. For example, 10000 ms to 73500 ms
        // logs "model:63". If the "model" argument is missing, the string template gives
        // "null:63".
        if (isShouldSendInfo && isReadySendAnalytics) {
            endTaskListTime = Calendar.getInstance().timeInMillis
            val params = Bundle()
            params.putString("tasklist_time_and_model",
                "${arguments?.getString("model")}:${((endTaskListTime - startTaskListTime) / 1000).toString(10)}"
            )
            firebaseAnalytics.logEvent("custom_tasklist_time", params)
        }
        isReadySendAnalytics = false
    }

    /**
     * Hiding and showing a fragment does not run its lifecycle callbacks, so they are called here
     * by hand. An open drawer is closed on hide.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            onPause()
            if (view!!.findViewById<RelativeLayout>(R.id.drawerLayout) != null) {
                view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.closeDrawer(GravityCompat.END)
                view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.visibility = View.GONE
            }
        } else {
            onResume()
        }
    }

    /**
     * preNotCompletedColor keeps the index of the first color with zero stitches and zero time,
     * and once set it never resets. For colors A(100 stitches), B(0 stitches, 0 time), C(50
     * stitches), rows B and C both take B's RGB and the exceeds-limit text, with code -1 and an
     * empty brand, while row A keeps its own values.
     */
    internal fun createTaskDataList(embInfo: SewingEmbInfo): ArrayList<TaskData> {
        var taskDataList = ArrayList<TaskData>()
        var preNotCompletedColor = -1
        embInfo.colors.forEachIndexed { index, thread ->
            preNotCompletedColor =
                    if (thread.stitches == 0 && thread.time == 0 && preNotCompletedColor < 0) index else preNotCompletedColor
            // With singleColorSet, every row takes the single color from getSingleColor instead of
            // the thread's own RGB. Unknown brands get an empty brand string, and brand 13 sets
            // the applique flag.
            val data = TaskData(index,
                if (embInfo.singleColorSet) getSingleColor(embInfo) else Color.rgb(thread.r, thread.g, thread.b),
                thread.name, thread.time, false, thread.code,
                if (BrandStringMap.containsKey(thread.brand)) BrandStringMap.getValue(thread.brand) else "",
                false, thread.pause, thread.charm,
                thread.needlebar, thread.colorchange,
                DataType.NORMAL, thread.brand == 13,
                thread.stitches)
            // From the first thread without stitches and time on, items show the limit-exceeded state
            if (preNotCompletedColor >= 0) {
                data.color = Color.rgb(embInfo.colors[preNotCompletedColor].r,
                    embInfo.colors[preNotCompletedColor].g, embInfo.colors[preNotCompletedColor].b)
                data.colorName = getString(R.string.id_str_exceeds_limit)
                data.code = -1
                data.brand = ""
            }
            taskDataList.add(data)
        }
        return taskDataList
    }

    /**
     * Only when TheApp.isPR() is true does it search the needle bars. The last bar whose number
     * matches currentNeedleBarNumber supplies the color. Otherwise, or when no bar matches, a
     * fixed gray (180,180,180) is used.
     */
    private fun getSingleColor(embInfo: SewingEmbInfo): Int {
        if (TheApp.isPR()) {
            val needleBarList = embInfo.needleBars
            val currentColor =
                needleBarList.lastOrNull { it.needlenumber == embInfo.currentNeedleBarNumber }
            return if (currentColor != null) {
                Color.rgb(currentColor.r, currentColor.g, currentColor.b)
            } else {
                Color.rgb(180, 180, 180)
            }
        } else {
            return Color.rgb(180, 180, 180)
        }
    }

    /**
     * position is the current color index, as passed from sewingEmbStatus.color. -1 means no color
     * and leaves the list untouched. For 4 rows and position 2, rows 0 and 1 become monitored and
     * rows 2 and 3 do not.
     */
    internal fun notifyThreadColorChanged(position: Int) {
        if (!isFragmentActive()) return
        requireActivity().runOnUiThread {
            if (position == -1) return@runOnUiThread
            if (position >= 0) {
                val listSize = recyclerAdapter.mList.size
                if (listSize > 0) {
                    // After the loop, isCompleted holds position > size - 1, so it is true only
                    // when position is past every row.
                    for (i in 0 until listSize) {
                        recyclerAdapter.mList[i].isMonitored = position > i
                        recyclerAdapter.isCompleted = position > i
                    }
                }
            }
            // The footer is set before scrolling so the target row can reach the top even near the
            // end of the list.
            setFooterViewHeight(position)
            val layoutManager =
                view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView).layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(position, 0)
            recyclerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * FINISHED marks every row monitored and the adapter completed. Any other status clears both.
     * The list then returns to the top.
     */
    override fun notifyAllItemTextColor(status: SewingStatusMode) {
        if (!isFragmentActive()) return
        requireActivity().runOnUiThread {
            when (status) {
                SewingStatusMode.FINISHED -> updateMonitorStatus(true)
                else -> updateMonitorStatus(false)
            }
            setFooterViewHeight(0)
            val layoutManager =
                view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView).layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(0, 0)
            recyclerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Switches between the waiting layout and the list. On leaving the waiting state it rebuilds
     * the rows from the current info and status, because rows are not rebuilt while waiting.
     */
    internal fun notifySewingIsWaiting(isWaiting: Boolean) {
        if (!isFragmentActive()) return
        requireActivity().runOnUiThread {
            if (isWaiting) {
                view!!.findViewById<ConstraintLayout>(R.id.taskListWaitingLayout).visibility =
                        View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView).visibility =
                        View.GONE
            } else {
                view!!.findViewById<ConstraintLayout>(R.id.taskListWaitingLayout).visibility =
                        View.GONE
                view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView).visibility =
                        View.VISIBLE
                val listData = createTaskDataList(sewingEmbInfo)
                if (!listData.isEmpty()) {
                    updateAllData(listData, sewingEmbStatus)
                    notifyThreadColorChanged(sewingEmbStatus.color)
                }
            }
        }
    }

    /**
     * An empty list leaves isCompleted unchanged.
     */
    private fun updateMonitorStatus(isMonitored: Boolean) {
        val listSize = recyclerAdapter.mList.size
        if (listSize > 0) {
            for (i in 0 until listSize) {
                recyclerAdapter.mList[i].isMonitored = isMonitored
            }
            recyclerAdapter.isCompleted = isMonitored
        }
    }

    /**
     * Copies each row with its index, flags the rows before the current color and the current row
     * itself (both flags false once finished), and inserts marker rows from the current color on.
     * Marker rows are THREAD for a color change, PAUSE for a pause, and STOP for a reserved stop.
     * lastEndStitchIndex is the stitch count before row i, so a row gets markers only if it starts
     * at or after currentStitch.
     */
    internal fun updateAllData(listData: ArrayList<TaskData>, embStatus: SewingEmbStatus) {
        val newList = ArrayList<TaskData>()
        val isFinished = getStatusModeWithStatus(embStatus.status) == SewingStatusMode.FINISHED
        // Example: stitches [100, 200, 300], currentStitch 150, current color 1, reserveStop set.
        // Row 0 is copied plainly and the total becomes 100. Row 1 gets no markers (100 < 150) and
        // is followed by a STOP. Row 2 starts at 300, so its THREAD row is placed before that
        // STOP.
        var lastEndStitchIndex = 0
        val reserveStop = embStatus.reserveStop
        val currentColor = embStatus.color
        for (i in listData.indices) {
            val data = listData[i]
            val item = TaskData(
                i,
                data.color,
                data.colorName,
                data.time,
                isFinished == false && i < currentColor,
                data.code,
                data.brand,
                isFinished == false && i == currentColor,
                data.pause,
                data.charm,
                data.needleBar,
                data.colorChange,
                DataType.NORMAL,
                data.isApplique,
                data.stitch
            )
            if (isFinished != true && i >= currentColor) {
                if (data.isColorChange && lastEndStitchIndex >= embStatus.currentStitch) {
                    val changeThread = item.copy()
                    changeThread.type = DataType.THREAD
                    val lastItemType = newList.lastOrNull()?.type
                    // A pending STOP stays last, so the color-change row goes before it.
                    if (lastItemType == DataType.STOP) {
                        val stopThread = newList.lastOrNull()
                        if (stopThread != null) {
                            newList.removeAt(newList.size - 1)
                            newList.add(changeThread)
                            newList.add(stopThread)
                        }
                    } else {
                        newList.add(changeThread)
                    }
                }
                if (data.pause && lastEndStitchIndex >= embStatus.currentStitch) {
                    val stop = item.copy()
                    stop.type = DataType.PAUSE
                    val lastItemType = newList.lastOrNull()?.type
                    // A pause that meets a pending STOP takes its place, keeping the STOP type, so
                    // only one stop row remains.
                    if (lastItemType == DataType.STOP) {
                        newList.removeAt(newList.size - 1)
                        stop.type = DataType.STOP
                        newList.add(stop)
                    } else {
                        newList.add(stop)
                    }
                }
                lastEndStitchIndex += data.stitch
                newList.add(item)
                // No stop row is added after the last color, because nothing follows it.
                if (reserveStop && i == currentColor &&
                    currentColor != listData.lastIndex && isFinished == false
                ) {
                    val stopItem = item.copy()
                    stopItem.type = DataType.STOP
                    newList.add(stopItem)
                }
            } else {
                lastEndStitchIndex += data.stitch
                newList.add(item)
            }
        }
        // The adapter's list is cleared and refilled in place rather than replaced, so its
        // existing reference stays valid.
        recyclerAdapter.mList.clear()
        recyclerAdapter.mList.addAll(newList)
        recyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Returns the footer height that makes the rows from position to the end plus the footer fill
     * the list height, or 0 when enough rows follow. With rows 100 px high and a list 500 px high:
     * 3 rows at position 1 give 500 - 2*100 = 300. 10 rows at position 2 give 0, since 7*100 >
     * 500. 10 rows at position 7 give 500 - 3*100 = 200.
     */
    internal fun getFooterViewHeight(
        position: Int,
        itemCount: Int,
        recyclerViewHeight: Int
    ): Int {
        val dimenHeight = resources.getDimensionPixelSize(R.dimen.task_list_item_height)
        if (itemCount * dimenHeight < recyclerViewHeight) {
            return recyclerViewHeight - (itemCount - position) * dimenHeight
        }
        return if ((itemCount - position - 1) * dimenHeight > recyclerViewHeight) {
            0
        } else {
            recyclerViewHeight - (itemCount - position) * dimenHeight
        }
    }

    private fun setFooterViewHeight(position: Int) {
        // The list height is cached in preferences, so it is measured once and reused on later
        // calls.
        val number = PreferencesUtil.getNumber(activity!!, KEY_RECYCLER_VIEW_HEIGHT)
        if (number > 0) {
            recyclerAdapter.footerViewHeight = getFooterViewHeight(position, recyclerAdapter.mList.size, number)
        } else {
            // Height is not stored yet: wait for the layout, then measure and store it
            ThreadPoolManager.getExecutor().execute {
                try {
                    // Waits 100 ms off the UI thread so the RecyclerView has time to be laid out
                    // before its height is read.
                    Thread.sleep(100)
                    // The screen may have been left meanwhile.
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        // If the view has not been laid out yet, this height may be 0. It is
                        // stored anyway, and setFooterViewHeight then measures again the next time
                        // it is called.
                        val height = view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView).height
                        PreferencesUtil.saveNumber(activity!!, KEY_RECYCLER_VIEW_HEIGHT, height)
                        recyclerAdapter.footerViewHeight = getFooterViewHeight(position, recyclerAdapter.mList.size, height)
                        val layoutManager = view!!.findViewById<RecyclerView>(R.id.taskListRecyclerView)
                                .layoutManager as LinearLayoutManager
                        layoutManager.scrollToPositionWithOffset(position, 0)
                        recyclerAdapter.notifyDataSetChanged()
                    }
                } catch (e: InterruptedException) {
                }
            }
        }
    }

    /** @return true if preventing action is Activity.onBackPressed */
    fun onBackPressed(): Boolean {
        // Returns true only when the drawer was open; this call closes it and hides its root.
        // Otherwise it returns false and the activity handles the back press.
        var isPrevent = isDrawerLayoutShowing
        if (isDrawerLayoutShowing) {
            view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.closeDrawer(GravityCompat.END)
            view!!.findViewById<CustomDrawerLayout>(R.id.drawerRootLayout)?.visibility = View.GONE
            isDrawerLayoutShowing = false
            isPrevent = !isDrawerLayoutShowing
        }
        return isPrevent
    }

    companion object {
        /**
         * Used as the tag for this fragment, with a literal as fallback should simpleName be null.
         */
        val TAG: String = TaskListFragment::class.java.simpleName ?: "TaskListFragment"

        /**
         * Placeholder id and color for the initial job info and status, before any real data
         * arrives.
         */
        const val INVALID = -1
        /**
         * Preferences key under which the measured list height is stored.
         */
        const val KEY_RECYCLER_VIEW_HEIGHT = "RecyclerViewHeight"
    }
}
