/*
 * Sets WifiDeviceSelectFragment's deviceSelectPresenter field in one of two ways. injectMembers
 * takes the value from a Provider. The static injectDeviceSelectPresenter takes it directly, and
 * DaggerFragmentComponent calls it with the module's presenter. The field is written by plain
 * assignment, so it must stay visible to this package.
 */
package com.obvovan.ph.monitor.ui.finddevice;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The type WifiDeviceSelectFragment members injector.
 */
public final class WifiDeviceSelectFragment_MembersInjector implements MembersInjector<WifiDeviceSelectFragment> {
	private final Provider<WifiDeviceSelectContract.Presenter> deviceSelectPresenterProvider;
	
	public WifiDeviceSelectFragment_MembersInjector(Provider<WifiDeviceSelectContract.Presenter> deviceSelectPresenterProvider) {
		this.deviceSelectPresenterProvider = deviceSelectPresenterProvider;
	}
	
	public static MembersInjector<WifiDeviceSelectFragment> create(Provider<WifiDeviceSelectContract.Presenter> deviceSelectPresenterProvider) {
		return new WifiDeviceSelectFragment_MembersInjector(deviceSelectPresenterProvider);
	}
	
	@Override
	public void injectMembers(WifiDeviceSelectFragment instance) {
		// The provider is asked on every call, so each injection gets whatever the provider
		// returns at that moment.
		injectDeviceSelectPresenter(instance, deviceSelectPresenterProvider.get());
	}
	
	public static void injectDeviceSelectPresenter(WifiDeviceSelectFragment instance, WifiDeviceSelectContract.Presenter deviceSelectPresenter) {
		instance.deviceSelectPresenter = deviceSelectPresenter;
	}
}
