/*
 * Supplies LinkCodeViewModel objects to Dagger from a single FamilyRepository provider. The
 * provider is stored at construction and read only when get() runs.
 */
package ru.selnenor.ui.linkcode;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.repository.FamilyRepository;

public final class LinkCodeViewModel_Factory implements Factory<LinkCodeViewModel> {
  private final Provider<FamilyRepository> familyRepositoryProvider;

  public LinkCodeViewModel_Factory(Provider<FamilyRepository> familyRepositoryProvider) {
    this.familyRepositoryProvider = familyRepositoryProvider;
  }

  @Override
  public LinkCodeViewModel get() {
    // The repository provider is read afresh on every call, and newInstance always uses new, so
    // each get() returns a separate view model.
    return newInstance(familyRepositoryProvider.get());
  }

  public static LinkCodeViewModel_Factory create(
      Provider<FamilyRepository> familyRepositoryProvider) {
    return new LinkCodeViewModel_Factory(familyRepositoryProvider);
  }

  /**
   * Callers that already hold a FamilyRepository can use this to skip the provider.
   */
  public static LinkCodeViewModel newInstance(FamilyRepository familyRepository) {
    return new LinkCodeViewModel(familyRepository);
  }
}
