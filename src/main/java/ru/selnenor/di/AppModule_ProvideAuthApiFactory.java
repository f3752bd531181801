package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.data.api.AuthApi;

/**
 * Supplies AuthApi created from the shared Retrofit. It holds no instance; every get() fetches
 * Retrofit and calls AppModule again.
 */
public final class AppModule_ProvideAuthApiFactory implements Factory<AuthApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideAuthApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AuthApi get() {
    return provideAuthApi(retrofitProvider.get());
  }

  public static AppModule_ProvideAuthApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideAuthApiFactory(retrofitProvider);
  }

  /**
   * If AppModule returns null, this throws NullPointerException.
   */
  public static AuthApi provideAuthApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAuthApi(retrofit));
  }
}
