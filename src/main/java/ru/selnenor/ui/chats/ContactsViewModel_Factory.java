/*
 * Builds ContactsViewModel objects for Dagger from two providers. get() reads the log provider
 * first and the repository provider second, then passes both to newInstance, which calls the
 * constructor. create only wraps the providers in a new factory.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.repository.ContactRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class ContactsViewModel_Factory implements Factory<ContactsViewModel> {
  private final Provider<LogCollector> logProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  public ContactsViewModel_Factory(Provider<LogCollector> logProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    this.logProvider = logProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
  }

  @Override
  public ContactsViewModel get() {
    // Each call returns a fresh view model, built from whatever the providers hand back at that
    // moment.
    return newInstance(logProvider.get(), contactRepositoryProvider.get());
  }

  public static ContactsViewModel_Factory create(Provider<LogCollector> logProvider,
      Provider<ContactRepository> contactRepositoryProvider) {
    return new ContactsViewModel_Factory(logProvider, contactRepositoryProvider);
  }

  public static ContactsViewModel newInstance(LogCollector log,
      ContactRepository contactRepository) {
    // The constructor takes the log first and the repository second, matching the parameter order
    // here.
    return new ContactsViewModel(log, contactRepository);
  }
}
