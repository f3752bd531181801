/*
 * Provides the Retrofit instance by resolving a ChatCoreRuntime and passing it to
 * AppModule.provideRetrofit. The FamilyApi and LogApi factories in this package take a Retrofit as
 * their input, so this type sits upstream of both.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideRetrofitFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public Retrofit get() {
    return provideRetrofit(runtimeProvider.get());
  }

  public static AppModule_ProvideRetrofitFactory create(Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideRetrofitFactory(runtimeProvider);
  }

  public static Retrofit provideRetrofit(ChatCoreRuntime runtime) {
    // Null results are rejected here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRetrofit(runtime));
  }
}
