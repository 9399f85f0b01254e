/*
 * Sets MonitorMainActivity's presenter field in one of two ways. injectMembers takes the value
 * from the provider. The static injectPresenter takes it directly, and DaggerActivityComponent
 * calls it with the module's presenter. The field is assigned directly, so it must not be private.
 */
package com.obvovan.ph.monitor.ui.monitoring;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The type MonitorMainActivity members injector.
 */
public final class MonitorMainActivity_MembersInjector implements MembersInjector<MonitorMainActivity> {
	private final Provider<MonitorMainContract.Presenter> presenterProvider;
	
	public MonitorMainActivity_MembersInjector(Provider<MonitorMainContract.Presenter> presenterProvider) {
		this.presenterProvider = presenterProvider;
	}
	
	public static MembersInjector<MonitorMainActivity> create(Provider<MonitorMainContract.Presenter> presenterProvider) {
		return new MonitorMainActivity_MembersInjector(presenterProvider);
	}
	
	@Override
	public void injectMembers(MonitorMainActivity instance) {
		// The provider is asked again on each call instead of the result being cached here.
		injectPresenter(instance, presenterProvider.get());
	}
	
	public static void injectPresenter(MonitorMainActivity instance, MonitorMainContract.Presenter presenter) {
		instance.presenter = presenter;
	}
}
