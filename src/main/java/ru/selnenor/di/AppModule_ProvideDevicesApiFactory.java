/*
 * Dagger factory that turns the shared Retrofit into a DevicesApi. get() takes Retrofit from its
 * provider and passes it to the static provideDevicesApi, which is public, so the API can also be
 * built without a factory instance.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.data.api.DevicesApi;

/**
 * Supplies DevicesApi created from the shared Retrofit. It holds no instance; every get() fetches
 * Retrofit and calls AppModule again.
 */
public final class AppModule_ProvideDevicesApiFactory implements Factory<DevicesApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideDevicesApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DevicesApi get() {
    return provideDevicesApi(retrofitProvider.get());
  }

  public static AppModule_ProvideDevicesApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideDevicesApiFactory(retrofitProvider);
  }

  /**
   * Throws NullPointerException when AppModule returns null, rather than passing the null on.
   */
  public static DevicesApi provideDevicesApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDevicesApi(retrofit));
  }
}
