/*
 * Supplies a CallApi: get() resolves a Retrofit through the injected provider and passes it to
 * AppModule.INSTANCE.provideCallApi, whose result is null-checked before it is returned.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.data.api.CallApi;

public final class AppModule_ProvideCallApiFactory implements Factory<CallApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideCallApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CallApi get() {
    // The Retrofit provider is queried on every get(). Whether the same Retrofit comes back each
    // time depends on that provider, not on this class.
    return provideCallApi(retrofitProvider.get());
  }

  public static AppModule_ProvideCallApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideCallApiFactory(retrofitProvider);
  }

  public static CallApi provideCallApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCallApi(retrofit));
  }
}
