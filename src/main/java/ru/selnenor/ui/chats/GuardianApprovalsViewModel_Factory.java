/*
 * Builds GuardianApprovalsViewModel objects for Dagger with the same three dependencies as the
 * contact inbox view model: a contact repository, inbox state and a log. get() resolves each
 * provider and passes the results to newInstance, which calls the constructor. create only wraps
 * the providers in a new factory.
 */
package ru.selnenor.ui.chats;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.ContactInboxState;
import ru.selnenor.data.repository.ContactRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class GuardianApprovalsViewModel_Factory implements Factory<GuardianApprovalsViewModel> {
  /**
   * These are stored as providers so that every get() call looks them up at construction time.
   */
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<ContactInboxState> contactInboxStateProvider;

  private final Provider<LogCollector> logProvider;

  public GuardianApprovalsViewModel_Factory(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<ContactInboxState> contactInboxStateProvider, Provider<LogCollector> logProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.contactInboxStateProvider = contactInboxStateProvider;
    this.logProvider = logProvider;
  }

  @Override
  public GuardianApprovalsViewModel get() {
    // Returns a new view model each time; whether the inbox state object is shared with other
    // screens depends on its binding.
    return newInstance(contactRepositoryProvider.get(), contactInboxStateProvider.get(), logProvider.get());
  }

  public static GuardianApprovalsViewModel_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<ContactInboxState> contactInboxStateProvider, Provider<LogCollector> logProvider) {
    return new GuardianApprovalsViewModel_Factory(contactRepositoryProvider, contactInboxStateProvider, logProvider);
  }

  public static GuardianApprovalsViewModel newInstance(ContactRepository contactRepository,
      ContactInboxState contactInboxState, LogCollector log) {
    // Arguments go in constructor order: repository, inbox state, log.
    return new GuardianApprovalsViewModel(contactRepository, contactInboxState, log);
  }
}
