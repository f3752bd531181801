/*
 * Exposes an OkHttpClient to the dependency graph by fetching a ChatCoreRuntime from its provider
 * and letting AppModule.provideOkHttpClient derive the client from it.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideOkHttpClientFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public OkHttpClient get() {
    // Nothing is cached here: two get() calls fetch the runtime twice and call the module method
    // twice, so any sharing depends on the provider and the module.
    return provideOkHttpClient(runtimeProvider.get());
  }

  public static AppModule_ProvideOkHttpClientFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideOkHttpClientFactory(runtimeProvider);
  }

  public static OkHttpClient provideOkHttpClient(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOkHttpClient(runtime));
  }
}
