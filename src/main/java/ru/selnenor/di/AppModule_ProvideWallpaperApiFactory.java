/*
 * Supplies a WallpaperApi by fetching a ChatCoreRuntime through its provider and passing it to
 * AppModule.provideWallpaperApi, then checking the result for null.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.api.WallpaperApi;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideWallpaperApiFactory implements Factory<WallpaperApi> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideWallpaperApiFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public WallpaperApi get() {
    return provideWallpaperApi(runtimeProvider.get());
  }

  /**
   * create only stores the provider; the runtime is not touched until get() is called on the
   * returned factory.
   */
  public static AppModule_ProvideWallpaperApiFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideWallpaperApiFactory(runtimeProvider);
  }

  public static WallpaperApi provideWallpaperApi(ChatCoreRuntime runtime) {
    // A null WallpaperApi from the module throws here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWallpaperApi(runtime));
  }
}
