package com.obvovan.ph.monitor.di.module;

import android.support.v4.app.Fragment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * The type Fragment module provide fragment factory.
 */
public final class FragmentModule_ProvideFragmentFactory implements Factory<Fragment> {
	
	private final FragmentModule module;
	
	public FragmentModule_ProvideFragmentFactory(FragmentModule module) {
		this.module = module;
	}
	
	@Override
	public Fragment get() {
		// No caching here: every call asks the module for a fragment again, so whether instances
		// are shared depends on provideFragment.
		return provideInstance(module);
	}
	
	/**
	 * Provide instance fragment.
	 *
	 * @param module the module
	 * @return the fragment
	 */
	public static Fragment provideInstance(FragmentModule module) {
		return proxyProvideFragment(module);
	}
	
	/**
	 * Create fragment module provide fragment factory.
	 *
	 * @param module the module
	 * @return the fragment module provide fragment factory
	 */
	public static FragmentModule_ProvideFragmentFactory create(FragmentModule module) {
		return new FragmentModule_ProvideFragmentFactory(module);
	}
	
	/**
	 * Proxy provide fragment fragment.
	 *
	 * @param instance the instance
	 * @return the fragment
	 */
	public static Fragment proxyProvideFragment(FragmentModule instance) {
		// Throws NullPointerException with this message when provideFragment returns null, so get
		// and provideInstance never yield null.
		return Preconditions.checkNotNull(instance.provideFragment(), "Cannot return null from a non-@Nullable @Provides method");
	}
}
