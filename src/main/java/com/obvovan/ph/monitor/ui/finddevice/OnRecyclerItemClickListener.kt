package com.obvovan.ph.monitor.ui.finddevice

import android.view.View

/**
 * Receives clicks on list items. view may be null, so check it before use.
 */
interface OnRecyclerItemClickListener {
    /**
     * Called when an item in the list has been clicked
     * @param view A [View] reference to the view that was clicked to trigger the event.
     * @param position An integer representing the position of the clicked item.
     */
    fun onItemClick(view: View?, position: Int)
}
