/*
 * Builds the fragment component from a FragmentModule and uses it to set the presenters of
 * WifiDeviceSelectFragment and MonitoringFragment. The two fragments name their fields
 * differently: deviceSelectPresenter and presenter. Each inject call asks the module for a
 * presenter again and null-checks it. A null from the module throws NullPointerException at
 * injection time.
 */
package com.obvovan.ph.monitor.di.component;

import com.obvovan.ph.monitor.di.module.FragmentModule;
import com.obvovan.ph.monitor.ui.monitoring.MonitoringFragment;
import com.obvovan.ph.monitor.ui.monitoring.MonitoringFragment_MembersInjector;
import com.obvovan.ph.monitor.ui.finddevice.WifiDeviceSelectFragment;
import com.obvovan.ph.monitor.ui.finddevice.WifiDeviceSelectFragment_MembersInjector;

import dagger.internal.Preconditions;

/**
 * The fragment component: each injection asks the module for a new presenter.
 */
public final class DaggerFragmentComponent implements FragmentComponent {
	private final FragmentModule fragmentModule;
	
	private DaggerFragmentComponent(Builder builder) {
		this.fragmentModule = builder.fragmentModule;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	@Override
	public void inject(WifiDeviceSelectFragment fragment) {
		WifiDeviceSelectFragment_MembersInjector.injectDeviceSelectPresenter(fragment, Preconditions.checkNotNull(
				fragmentModule.provideWifiDeviceSelectPresenter(), "Cannot return null from a non-@Nullable @Provides method"));
	}
	
	@Override
	public void inject(MonitoringFragment fragment) {
		MonitoringFragment_MembersInjector.injectPresenter(fragment, Preconditions.checkNotNull(
				fragmentModule.provideMonitoringPresenter(), "Cannot return null from a non-@Nullable @Provides method"));
	}
	
	public static final class Builder {
		private FragmentModule fragmentModule;
		
		private Builder() {
		}
		
		public FragmentComponent build() {
			// A Builder whose fragmentModule(...) was never called has a null module here and is
			// rejected before any component exists. Passing null to fragmentModule(...) already
			// fails there instead.
			if (fragmentModule == null) {
				throw new IllegalStateException(FragmentModule.class.getCanonicalName() + " must be set");
			}
			return new DaggerFragmentComponent(this);
		}
		
		public Builder fragmentModule(FragmentModule fragmentModule) {
			this.fragmentModule = Preconditions.checkNotNull(fragmentModule);
			return this;
		}
	}
}
