/*
 * Pairs a view and a presenter for the embroidery preview. The presenter loads or deletes the
 * preview image for a possibly null embroidery info. The view receives the loaded drawable or a
 * not-found notice, and it is set up from an optional Sewing.
 */
package com.obvovan.ph.monitor.ui.monitoring

import android.graphics.drawable.Drawable
import com.obvovan.ph.monitor.model.Sewing
import com.obvovan.ph.monitor.ui.base.BasePresenter
import com.obvovan.ph.monitor.ui.base.BaseView
import com.obvovan.ph.network.data.embinfo.SewingEmbInfo
import com.obvovan.ph.network.data.embstatus.SewingEmbStatus

class MonitoringContract {
    interface View : BaseView {
        /**
         * The presenter queries the view for the current embroidery status, which may be null,
         * rather than being sent it.
         */
        fun onGetRealTimeEmbStatus(): SewingEmbStatus?
        fun uploadEmbImage(drawable: Drawable)
        fun initViewWithSewingInfo(device: Sewing?)

        fun onEmbImageNotFound()
    }
    interface Presenter : BasePresenter<View> {
        fun getEmbroideryPreviewImage(sewingEmbInfo: SewingEmbInfo?)
        fun deletePreviewImage(sewingEmbInfo: SewingEmbInfo?): Boolean
    }
}
