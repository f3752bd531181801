/*
 * Supplies a BotApi to the dependency graph: get() takes a Retrofit from the injected provider and
 * passes it to the module's provideBotApi, so the Retrofit is resolved before the API is built.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import ru.selnenor.data.api.BotApi;

public final class AppModule_ProvideBotApiFactory implements Factory<BotApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_ProvideBotApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public BotApi get() {
    return provideBotApi(retrofitProvider.get());
  }

  public static AppModule_ProvideBotApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideBotApiFactory(retrofitProvider);
  }

  public static BotApi provideBotApi(Retrofit retrofit) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers of get() never receive null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBotApi(retrofit));
  }
}
