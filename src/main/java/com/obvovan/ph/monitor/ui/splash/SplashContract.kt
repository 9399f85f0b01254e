/*
 * Ties the splash screen to its presenter, which checks the token, discovers the device and
 * reports through discoverDeviceResult.
 */
package com.obvovan.ph.monitor.ui.splash

import com.obvovan.ph.monitor.ui.base.BasePresenter
import com.obvovan.ph.monitor.ui.base.BaseView

class SplashContract {

    interface View : BaseView {
        fun discoverDeviceResult(hasSelectedDevice: Boolean)
    }

    interface Presenter : BasePresenter<View> {
        fun checkTokenChange()

        fun discoverDevice()
    }
}
