package com.obvovan.ph.monitor.ui.common

import android.view.View

/**
 * Listener for clicks on items in a RecyclerView.
 */
interface OnRecyclerViewItemClickListener {

    /**
     * recyclerview item is clicked
     */
    fun onItemClick(view: View, position: Int)
}
