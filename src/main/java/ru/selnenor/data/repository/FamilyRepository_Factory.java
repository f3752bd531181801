/*
 * Supplies FamilyRepository instances from a FamilyApi provider. Each get call reads the provider
 * and constructs a new repository through newInstance, the same path a caller can use directly
 * without a provider.
 */
package ru.selnenor.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.api.FamilyApi;

public final class FamilyRepository_Factory implements Factory<FamilyRepository> {
  private final Provider<FamilyApi> apiProvider;

  public FamilyRepository_Factory(Provider<FamilyApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public FamilyRepository get() {
    return newInstance(apiProvider.get());
  }

  public static FamilyRepository_Factory create(Provider<FamilyApi> apiProvider) {
    return new FamilyRepository_Factory(apiProvider);
  }

  public static FamilyRepository newInstance(FamilyApi api) {
    return new FamilyRepository(api);
  }
}
