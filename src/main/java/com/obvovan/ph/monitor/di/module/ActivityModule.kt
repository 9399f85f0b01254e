/*
 * Dagger module that supplies the host activity and the presenters for the splash and main
 * monitoring screens. Each presenter is bound to its contract interface, so the views depend only
 * on the contracts.
 */
package com.obvovan.ph.monitor.di.module

import android.support.v7.app.AppCompatActivity

import com.obvovan.ph.monitor.presenter.MonitorMainPresenter
import com.obvovan.ph.monitor.presenter.SplashPresenter
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainContract
import com.obvovan.ph.monitor.ui.splash.SplashContract

import dagger.Module
import dagger.Provides

@Module
class ActivityModule(private val activity: AppCompatActivity) {

    @Provides
    fun provideActivity(): AppCompatActivity {
        return activity
    }

    /**
     * This method is unscoped, so every injection gets a new presenter.
     */
    @Provides
    fun provideSplashPresenter(): SplashContract.Presenter {
        return SplashPresenter()
    }

    @Provides
    fun provideMonitorMainPresenter(): MonitorMainContract.Presenter {
        return MonitorMainPresenter()
    }

}
