/*
 * Supplies a ContactApi by taking a Retrofit from the injected provider and passing it to the
 * module's provideContactApi, with a null result rejected.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.data.api.ContactApi;

public final class AppModule_ProvideContactApiFactory implements Factory<ContactApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideContactApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ContactApi get() {
    // A Retrofit is requested on every get(), and any reuse of it comes from that provider's
    // scope.
    return provideContactApi(retrofitProvider.get());
  }

  public static AppModule_ProvideContactApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideContactApiFactory(retrofitProvider);
  }

  public static ContactApi provideContactApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideContactApi(retrofit));
  }
}
