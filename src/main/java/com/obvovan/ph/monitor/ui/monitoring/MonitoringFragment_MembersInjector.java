/*
 * Sets MonitoringFragment's presenter field in one of two ways. injectMembers takes the value from
 * the provider. The static injectPresenter takes it directly, and DaggerFragmentComponent calls it
 * with the module's presenter. The field is assigned directly, so it must not be private.
 */
package com.obvovan.ph.monitor.ui.monitoring;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The type MonitoringFragment members injector.
 */
public final class MonitoringFragment_MembersInjector implements MembersInjector<MonitoringFragment> {
	private final Provider<MonitoringContract.Presenter> presenterProvider;
	
	public MonitoringFragment_MembersInjector(Provider<MonitoringContract.Presenter> presenterProvider) {
		this.presenterProvider = presenterProvider;
	}
	
	public static MembersInjector<MonitoringFragment> create(Provider<MonitoringContract.Presenter> presenterProvider) {
		return new MonitoringFragment_MembersInjector(presenterProvider);
	}
	
	@Override
	public void injectMembers(MonitoringFragment instance) {
		// The provider is queried anew for each fragment injected.
		injectPresenter(instance, presenterProvider.get());
	}
	
	public static void injectPresenter(MonitoringFragment instance, MonitoringContract.Presenter presenter) {
		instance.presenter = presenter;
	}
}
