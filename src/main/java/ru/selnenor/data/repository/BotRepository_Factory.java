/*
 * Supplies BotRepository instances from a single BotApi provider. get reads the provider and hands
 * the value to newInstance, which produces a new repository on each call.
 */
package ru.selnenor.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.api.BotApi;

public final class BotRepository_Factory implements Factory<BotRepository> {
  private final Provider<BotApi> apiProvider;

  public BotRepository_Factory(Provider<BotApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public BotRepository get() {
    // Nothing is cached, so each call builds another BotRepository.
    return newInstance(apiProvider.get());
  }

  public static BotRepository_Factory create(Provider<BotApi> apiProvider) {
    return new BotRepository_Factory(apiProvider);
  }

  public static BotRepository newInstance(BotApi api) {
    return new BotRepository(api);
  }
}
