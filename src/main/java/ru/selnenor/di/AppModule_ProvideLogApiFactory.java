/*
 * Builds a LogApi for the dependency graph from a Retrofit obtained through a provider, leaving
 * the construction to AppModule.provideLogApi.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.data.api.LogApi;

public final class AppModule_ProvideLogApiFactory implements Factory<LogApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideLogApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LogApi get() {
    return provideLogApi(retrofitProvider.get());
  }

  public static AppModule_ProvideLogApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideLogApiFactory(retrofitProvider);
  }

  public static LogApi provideLogApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so
    // callers of get() never receive null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLogApi(retrofit));
  }
}
