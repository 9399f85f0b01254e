/*
 * Dagger component that fills the injected fields of the splash and main monitoring activities
 * with presenters from ActivityModule.
 */
package com.obvovan.ph.monitor.di.component

import com.obvovan.ph.monitor.di.module.ActivityModule
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity
import com.obvovan.ph.monitor.ui.splash.SplashActivity

import dagger.Component

@Component(modules = [ActivityModule::class])
interface ActivityComponent {
    fun inject(activity: SplashActivity)
    fun inject(activity: MonitorMainActivity)
}
