/*
 * Task list view contract: a BaseView that recolours all item text for a given SewingStatusMode.
 */
package com.obvovan.ph.monitor.ui.monitoring

import com.obvovan.ph.monitor.common.SewingStatusMode
import com.obvovan.ph.monitor.ui.base.BaseView

class TaskListContract {

    interface View : BaseView {
        fun notifyAllItemTextColor(sewingStatusMode: SewingStatusMode)
    }

}
