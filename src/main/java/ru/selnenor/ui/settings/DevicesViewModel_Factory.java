/*
 * Builds a DevicesViewModel from a devices API provider and a log collector provider, both stored
 * at construction. Each get() resolves both and hands them to newInstance, yielding a new view
 * model per call.
 */
package ru.selnenor.ui.settings;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.api.DevicesApi;
import ru.selnenor.platform.core.logging.LogCollector;

public final class DevicesViewModel_Factory implements Factory<DevicesViewModel> {
  private final Provider<DevicesApi> apiProvider;

  private final Provider<LogCollector> logProvider;

  public DevicesViewModel_Factory(Provider<DevicesApi> apiProvider,
      Provider<LogCollector> logProvider) {
    this.apiProvider = apiProvider;
    this.logProvider = logProvider;
  }

  @Override
  public DevicesViewModel get() {
    return newInstance(apiProvider.get(), logProvider.get());
  }

  public static DevicesViewModel_Factory create(Provider<DevicesApi> apiProvider,
      Provider<LogCollector> logProvider) {
    return new DevicesViewModel_Factory(apiProvider, logProvider);
  }

  /**
   * Bypasses the providers for callers that already hold both dependencies.
   */
  public static DevicesViewModel newInstance(DevicesApi api, LogCollector log) {
    return new DevicesViewModel(api, log);
  }
}
