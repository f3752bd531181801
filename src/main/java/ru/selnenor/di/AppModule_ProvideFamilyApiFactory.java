/*
 * Supplies a FamilyApi to the dependency graph by taking a Retrofit from its provider and handing
 * it to AppModule.provideFamilyApi, then rejecting a null result.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.data.api.FamilyApi;

public final class AppModule_ProvideFamilyApiFactory implements Factory<FamilyApi> {
  /**
   * Queried again on every get(); this class keeps no Retrofit or FamilyApi of its own between
   * calls.
   */
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideFamilyApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public FamilyApi get() {
    return provideFamilyApi(retrofitProvider.get());
  }

  public static AppModule_ProvideFamilyApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideFamilyApiFactory(retrofitProvider);
  }

  public static FamilyApi provideFamilyApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFamilyApi(retrofit));
  }
}
