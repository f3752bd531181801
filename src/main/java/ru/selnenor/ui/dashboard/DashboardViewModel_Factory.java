/*
 * Builds DashboardViewModel objects for Dagger from a FamilyRepository provider and a Context
 * provider. The constructor and create() only store the two providers. Each get() reads both
 * providers and passes the values to the static newInstance, which is the one place the view model
 * constructor runs.
 */
package ru.selnenor.ui.dashboard;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.repository.FamilyRepository;

public final class DashboardViewModel_Factory implements Factory<DashboardViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  private final Provider<Context> contextProvider;

  public DashboardViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider,
      Provider<Context> contextProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DashboardViewModel get() {
    // The repository is requested before the context because Java evaluates arguments left to
    // right. If that first provider throws, the context is never requested and no view model is
    // built.
    return newInstance(familyRepositoryProvider.get(), contextProvider.get());
  }

  public static DashboardViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider, Provider<Context> contextProvider) {
    return new DashboardViewModel_Factory(familyRepositoryProvider, contextProvider);
  }

  /**
   * This is the provider-free path for callers that already hold both dependencies. It always
   * constructs a new DashboardViewModel.
   */
  public static DashboardViewModel newInstance(FamilyRepository familyRepository, Context context) {
    return new DashboardViewModel(familyRepository, context);
  }
}
