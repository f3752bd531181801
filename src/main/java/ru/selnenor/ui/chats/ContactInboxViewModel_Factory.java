/*
 * Builds ContactInboxViewModel objects for Dagger. get() takes one value from each of the three
 * providers and passes them to newInstance, which calls the constructor with the repository first,
 * then the inbox state, then the log. create wraps a set of providers in a new factory.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.ContactInboxState;
import ru.selnenor.data.repository.ContactRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class ContactInboxViewModel_Factory implements Factory<ContactInboxViewModel> {
  /**
   * Providers are stored instead of values, so each dependency is looked up only when get() builds
   * a view model.
   */
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<ContactInboxState> contactInboxStateProvider;

  private final Provider<LogCollector> logProvider;

  public ContactInboxViewModel_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<ContactInboxState> contactInboxStateProvider, Provider<LogCollector> logProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.contactInboxStateProvider = contactInboxStateProvider;
    this.logProvider = logProvider;
  }

  @Override
  public ContactInboxViewModel get() {
    // Every call constructs a new view model; whether the three dependencies are shared between
    // calls depends on how their providers are bound.
    return newInstance(contactRepositoryProvider.get(), contactInboxStateProvider.get(), logProvider.get());
  }

  public static ContactInboxViewModel_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<ContactInboxState> contactInboxStateProvider, Provider<LogCollector> logProvider) {
    return new ContactInboxViewModel_Factory(contactRepositoryProvider, contactInboxStateProvider, logProvider);
  }

  public static ContactInboxViewModel newInstance(ContactRepository contactRepository,
      ContactInboxState contactInboxState, LogCollector log) {
    // Argument order must match the constructor exactly, because callers that bypass get() rely on
    // this method.
    return new ContactInboxViewModel(contactRepository, contactInboxState, log);
  }
}
