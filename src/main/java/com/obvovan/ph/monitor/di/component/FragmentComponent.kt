/*
 * Dagger component that fills the injected fields of the Wi-Fi device selection and monitoring
 * fragments with presenters from FragmentModule.
 */
package com.obvovan.ph.monitor.di.component

import com.obvovan.ph.monitor.di.module.FragmentModule
import com.obvovan.ph.monitor.ui.finddevice.WifiDeviceSelectFragment
import com.obvovan.ph.monitor.ui.monitoring.MonitoringFragment

import dagger.Component

@Component(modules = [FragmentModule::class])
interface FragmentComponent {
    fun inject(fragment: WifiDeviceSelectFragment)
    fun inject(fragment: MonitoringFragment)
}
