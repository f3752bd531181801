/*
 * Builds a PushOnboardingViewModel from four providers: push onboarding orchestrator, parent push
 * transport switcher, parent push self-check and log collector. The constructor or create() stores
 * them; each get() resolves all four and forwards them to newInstance, so every call produces a
 * new view model.
 */
package ru.selnenor.ui.push;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.push.ParentPushSelfCheck;
import ru.selnenor.data.push.ParentPushTransportSwitcher;
import ru.selnenor.platform.core.logging.LogCollector;
import ru.selnenor.push.core.selection.PushOnboardingOrchestrator;

public final class PushOnboardingViewModel_Factory implements Factory<PushOnboardingViewModel> {
  private final Provider<PushOnboardingOrchestrator> orchestratorProvider;

  private final Provider<ParentPushTransportSwitcher> transportSwitcherProvider;

  private final Provider<ParentPushSelfCheck> selfCheckProvider;

  private final Provider<LogCollector> logCollectorProvider;

  public PushOnboardingViewModel_Factory(Provider<PushOnboardingOrchestrator> orchestratorProvider,
      Provider<ParentPushTransportSwitcher> transportSwitcherProvider,
      Provider<ParentPushSelfCheck> selfCheckProvider,
      Provider<LogCollector> logCollectorProvider) {
    this.orchestratorProvider = orchestratorProvider;
    this.transportSwitcherProvider = transportSwitcherProvider;
    this.selfCheckProvider = selfCheckProvider;
    this.logCollectorProvider = logCollectorProvider;
  }

  @Override
  public PushOnboardingViewModel get() {
    // Providers are resolved left to right in constructor order; a failure in any one stops
    // construction before the view model exists.
    return newInstance(orchestratorProvider.get(), transportSwitcherProvider.get(), selfCheckProvider.get(), logCollectorProvider.get());
  }

  public static PushOnboardingViewModel_Factory create(
      Provider<PushOnboardingOrchestrator> orchestratorProvider,
      Provider<ParentPushTransportSwitcher> transportSwitcherProvider,
      Provider<ParentPushSelfCheck> selfCheckProvider,
      Provider<LogCollector> logCollectorProvider) {
    return new PushOnboardingViewModel_Factory(orchestratorProvider, transportSwitcherProvider, selfCheckProvider, logCollectorProvider);
  }

  /**
   * Lets code that already has the four dependencies build the view model directly, bypassing the
   * stored providers; the argument order matches the view model constructor.
   */
  public static PushOnboardingViewModel newInstance(PushOnboardingOrchestrator orchestrator,
      ParentPushTransportSwitcher transportSwitcher, ParentPushSelfCheck selfCheck,
      LogCollector logCollector) {
    return new PushOnboardingViewModel(orchestrator, transportSwitcher, selfCheck, logCollector);
  }
}
