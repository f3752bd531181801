/*
 * Dagger factory that takes WallpaperRepository from ChatCoreRuntime. get() takes the runtime from
 * its provider, then the static provideWallpaperRepository asks AppModule for the repository and
 * rejects a null result.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.WallpaperRepository;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

/**
 * Supplies the WallpaperRepository that ChatCoreRuntime owns. Only the provider is kept, so
 * repeated get() calls fetch the runtime again.
 */
public final class AppModule_ProvideWallpaperRepositoryFactory implements Factory<WallpaperRepository> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideWallpaperRepositoryFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public WallpaperRepository get() {
    return provideWallpaperRepository(runtimeProvider.get());
  }

  /**
   * Only wraps the provider, so no runtime is fetched until get() runs.
   */
  public static AppModule_ProvideWallpaperRepositoryFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideWallpaperRepositoryFactory(runtimeProvider);
  }

  /**
   * Usable without a factory instance; throws NullPointerException if AppModule returns null for
   * the runtime's repository.
   */
  public static WallpaperRepository provideWallpaperRepository(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWallpaperRepository(runtime));
  }
}
