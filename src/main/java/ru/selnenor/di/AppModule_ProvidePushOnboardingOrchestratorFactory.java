/*
 * Wires a PushOnboardingOrchestrator from a PushCapabilityProbe, a PushTransportPreferenceStore
 * and a LogCollector, each obtained through its own provider when get() runs. The probe and store
 * are the types produced by AppModule_ProvidePushCapabilityProbeFactory and
 * AppModule_ProvidePushTransportPreferenceStoreFactory, so those inputs are resolved first, then
 * the logger, before AppModule.providePushOnboardingOrchestrator combines them.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.platform.core.logging.LogCollector;
import ru.selnenor.push.core.selection.PushCapabilityProbe;
import ru.selnenor.push.core.selection.PushOnboardingOrchestrator;
import ru.selnenor.push.core.selection.PushTransportPreferenceStore;

public final class AppModule_ProvidePushOnboardingOrchestratorFactory implements Factory<PushOnboardingOrchestrator> {
  /**
   * The probe, preference store and log collector providers are stored unresolved; get() queries
   * them in that order.
   */
  private final Provider<PushCapabilityProbe> probeProvider;

  private final Provider<PushTransportPreferenceStore> preferencesProvider;

  private final Provider<LogCollector> logCollectorProvider;

  public AppModule_ProvidePushOnboardingOrchestratorFactory(
      Provider<PushCapabilityProbe> probeProvider,
      Provider<PushTransportPreferenceStore> preferencesProvider,
      Provider<LogCollector> logCollectorProvider) {
    this.probeProvider = probeProvider;
    this.preferencesProvider = preferencesProvider;
    this.logCollectorProvider = logCollectorProvider;
  }

  @Override
  public PushOnboardingOrchestrator get() {
    // If any provider throws, the later providers are skipped and the module method is not called.
    return providePushOnboardingOrchestrator(probeProvider.get(), preferencesProvider.get(), logCollectorProvider.get());
  }

  public static AppModule_ProvidePushOnboardingOrchestratorFactory create(
      Provider<PushCapabilityProbe> probeProvider,
      Provider<PushTransportPreferenceStore> preferencesProvider,
      Provider<LogCollector> logCollectorProvider) {
    return new AppModule_ProvidePushOnboardingOrchestratorFactory(probeProvider, preferencesProvider, logCollectorProvider);
  }

  public static PushOnboardingOrchestrator providePushOnboardingOrchestrator(
      PushCapabilityProbe probe, PushTransportPreferenceStore preferences,
      LogCollector logCollector) {
    // Throws NullPointerException if the module returns null, so get() either yields an
    // orchestrator or fails.
    return Preconditions.<PushOnboardingOrchestrator>checkNotNullFromProvides(AppModule.INSTANCE.providePushOnboardingOrchestrator(probe, preferences, logCollector));
  }
}
