/*
 * Builds a BlockedUsersViewModel from a contact API provider and a log collector provider. The
 * providers are stored at construction, and each get() resolves both and passes them to
 * newInstance, creating a new view model every time.
 */
package ru.selnenor.ui.settings;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.api.ContactApi;
import ru.selnenor.platform.core.logging.LogCollector;

public final class BlockedUsersViewModel_Factory implements Factory<BlockedUsersViewModel> {
  private final Provider<ContactApi> contactApiProvider;

  private final Provider<LogCollector> logProvider;

  public BlockedUsersViewModel_Factory(Provider<ContactApi> contactApiProvider,
      Provider<LogCollector> logProvider) {
    this.contactApiProvider = contactApiProvider;
    this.logProvider = logProvider;
  }

  @Override
  public BlockedUsersViewModel get() {
    return newInstance(contactApiProvider.get(), logProvider.get());
  }

  public static BlockedUsersViewModel_Factory create(Provider<ContactApi> contactApiProvider,
      Provider<LogCollector> logProvider) {
    return new BlockedUsersViewModel_Factory(contactApiProvider, logProvider);
  }

  /**
   * Direct construction path for callers that already hold a ContactApi and a LogCollector.
   */
  public static BlockedUsersViewModel newInstance(ContactApi contactApi, LogCollector logCollector) {
    return new BlockedUsersViewModel(contactApi, logCollector);
  }
}
