/*
 * Yields a PremiumApi taken from a ChatCoreRuntime: get() resolves the runtime through its
 * provider, then AppModule.providePremiumApi turns it into the API object.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.PremiumApi;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvidePremiumApiFactory implements Factory<PremiumApi> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvidePremiumApiFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public PremiumApi get() {
    return providePremiumApi(runtimeProvider.get());
  }

  public static AppModule_ProvidePremiumApiFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvidePremiumApiFactory(runtimeProvider);
  }

  public static PremiumApi providePremiumApi(ChatCoreRuntime runtime) {
    // A null from the module method becomes a NullPointerException here rather than a null
    // PremiumApi reaching its consumers.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePremiumApi(runtime));
  }
}
