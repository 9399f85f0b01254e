/*
 * Dagger module that supplies the host fragment and the presenters for the Wi-Fi device selection
 * and monitoring screens. Each presenter is bound to its contract interface, so the fragments
 * depend only on the contracts.
 */
package com.obvovan.ph.monitor.di.module

import android.support.v4.app.Fragment

import com.obvovan.ph.monitor.presenter.MonitoringPresenter
import com.obvovan.ph.monitor.presenter.WifiDeviceSelectPresenter
import com.obvovan.ph.monitor.ui.finddevice.WifiDeviceSelectContract
import com.obvovan.ph.monitor.ui.monitoring.MonitoringContract

import dagger.Module
import dagger.Provides

@Module
class FragmentModule(private val fragment: Fragment) {

    @Provides
    fun provideFragment(): Fragment {
        return fragment
    }

    /**
     * This method is unscoped, so each injection site receives its own new presenter instance.
     */
    @Provides
    fun provideWifiDeviceSelectPresenter(): WifiDeviceSelectContract.Presenter {
        return WifiDeviceSelectPresenter()
    }

    @Provides
    fun provideMonitoringPresenter(): MonitoringContract.Presenter {
        return MonitoringPresenter()
    }

}
