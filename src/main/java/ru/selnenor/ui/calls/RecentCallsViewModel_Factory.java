/*
 * Builds RecentCallsViewModel objects from a single CallHistoryRepository. The factory keeps its
 * provider; get() resolves it and passes the value to the static newInstance, which can also be
 * called with a ready repository, and create() mirrors the constructor.
 */
package ru.selnenor.ui.calls;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.calls.CallHistoryRepository;

public final class RecentCallsViewModel_Factory implements Factory<RecentCallsViewModel> {
  private final Provider<CallHistoryRepository> callHistoryRepositoryProvider;

  public RecentCallsViewModel_Factory(
      Provider<CallHistoryRepository> callHistoryRepositoryProvider) {
    this.callHistoryRepositoryProvider = callHistoryRepositoryProvider;
  }

  @Override
  public RecentCallsViewModel get() {
    // Each call asks the provider again and constructs a new RecentCallsViewModel.
    return newInstance(callHistoryRepositoryProvider.get());
  }

  public static RecentCallsViewModel_Factory create(
      Provider<CallHistoryRepository> callHistoryRepositoryProvider) {
    return new RecentCallsViewModel_Factory(callHistoryRepositoryProvider);
  }

  public static RecentCallsViewModel newInstance(CallHistoryRepository callHistoryRepository) {
    return new RecentCallsViewModel(callHistoryRepository);
  }
}
