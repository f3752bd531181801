/*
 * Supplies a PushTransportPreferenceStore for an Android Context: get() fetches the Context
 * through its provider and AppModule.providePushTransportPreferenceStore returns the store for it.
 */
package ru.selnenor.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.push.core.selection.PushTransportPreferenceStore;

public final class AppModule_ProvidePushTransportPreferenceStoreFactory implements Factory<PushTransportPreferenceStore> {
  /**
   * The only input; the resulting store type is one of the inputs taken by the push onboarding
   * orchestrator factory in this package.
   */
  private final Provider<Context> contextProvider;

  public AppModule_ProvidePushTransportPreferenceStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PushTransportPreferenceStore get() {
    return providePushTransportPreferenceStore(contextProvider.get());
  }

  public static AppModule_ProvidePushTransportPreferenceStoreFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvidePushTransportPreferenceStoreFactory(contextProvider);
  }

  public static PushTransportPreferenceStore providePushTransportPreferenceStore(Context context) {
    // A null store from the module is turned into a NullPointerException at this point.
    return Preconditions.<PushTransportPreferenceStore>checkNotNullFromProvides(AppModule.INSTANCE.providePushTransportPreferenceStore(context));
  }
}
