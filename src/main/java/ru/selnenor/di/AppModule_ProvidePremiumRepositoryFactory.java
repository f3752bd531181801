/*
 * Provides a PremiumRepository by resolving a ChatCoreRuntime through its provider on each get()
 * and delegating to AppModule.providePremiumRepository.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvidePremiumRepositoryFactory implements Factory<PremiumRepository> {
  /**
   * Held rather than resolved in the constructor, so the runtime is only requested when a
   * repository is actually asked for.
   */
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvidePremiumRepositoryFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public PremiumRepository get() {
    return providePremiumRepository(runtimeProvider.get());
  }

  public static AppModule_ProvidePremiumRepositoryFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvidePremiumRepositoryFactory(runtimeProvider);
  }

  public static PremiumRepository providePremiumRepository(ChatCoreRuntime runtime) {
    // The null check applies on both paths, whether this method is reached through get() or called
    // statically.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePremiumRepository(runtime));
  }
}
