package com.obvovan.ph.monitor.ui.splash;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The type Splash activity members injector.
 */
public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
	private final Provider<SplashContract.Presenter> presenterProvider;
	
	public SplashActivity_MembersInjector(Provider<SplashContract.Presenter> presenterProvider) {
		this.presenterProvider = presenterProvider;
	}
	
	/**
	 * Create member injector.
	 *
	 * @param presenterProvider the presenter provider
	 * @return the member injector
	 */
	public static MembersInjector<SplashActivity> create(
			Provider<SplashContract.Presenter> presenterProvider) {
		return new SplashActivity_MembersInjector(presenterProvider);
	}
	
	@Override
	public void injectMembers(SplashActivity instance) {
		// Asks the provider once per injection; whether the presenter is fresh or shared depends
		// on that provider's binding.
		injectPresenter(instance, presenterProvider.get());
	}
	
	/**
	 * Inject presenter.
	 *
	 * @param instance  the instance
	 * @param presenter the presenter
	 */
	public static void injectPresenter(
			SplashActivity instance,
			SplashContract.Presenter presenter) {
		// Direct field write: presenter in SplashActivity must stay non-private for this
		// same-package assignment to compile.
		instance.presenter = presenter;
	}
}
