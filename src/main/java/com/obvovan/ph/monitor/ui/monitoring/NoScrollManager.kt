package com.obvovan.ph.monitor.ui.monitoring

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/**
 * A vertical list that does not scroll itself; its parent scrolls it.
 */
class NoScrollManager(context: Context) : LinearLayoutManager(context) {
    override fun canScrollVertically() = false
}
