/*
 * Builds the activity component from an ActivityModule and uses it to set the presenter field of
 * SplashActivity and MonitorMainActivity. The component keeps the module it was built with for its
 * whole life. Each inject call asks the module again and passes the result through a null check. A
 * provider that returns null therefore fails at injection with a NullPointerException, not later
 * inside the activity.
 */
package com.obvovan.ph.monitor.di.component;

import com.obvovan.ph.monitor.di.module.ActivityModule;
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity;
import com.obvovan.ph.monitor.ui.monitoring.MonitorMainActivity_MembersInjector;
import com.obvovan.ph.monitor.ui.splash.SplashActivity;
import com.obvovan.ph.monitor.ui.splash.SplashActivity_MembersInjector;

import dagger.internal.Preconditions;

/**
 * The activity component: each injection asks the module for a new presenter.
 */
public final class DaggerActivityComponent implements ActivityComponent {
	private final ActivityModule activityModule;
	
	private DaggerActivityComponent(Builder builder) {
		this.activityModule = builder.activityModule;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	@Override
	public void inject(SplashActivity activity) {
		SplashActivity_MembersInjector.injectPresenter(activity, Preconditions.checkNotNull(
				activityModule.provideSplashPresenter(), "Cannot return null from a non-@Nullable @Provides method"));
	}
	
	@Override
	public void inject(MonitorMainActivity activity) {
		MonitorMainActivity_MembersInjector.injectPresenter(activity, Preconditions.checkNotNull(
				activityModule.provideMonitorMainPresenter(), "Cannot return null from a non-@Nullable @Provides method"));
	}
	
	public static final class Builder {
		private ActivityModule activityModule;
		
		private Builder() {
		}
		
		public ActivityComponent build() {
			// The check is made here and not in the constructor. A Builder used without
			// activityModule(...) fails at build time with the module's class name in the message.
			if (activityModule == null) {
				throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
			}
			return new DaggerActivityComponent(this);
		}
		
		public Builder activityModule(ActivityModule activityModule) {
			this.activityModule = Preconditions.checkNotNull(activityModule);
			return this;
		}
	}
}
