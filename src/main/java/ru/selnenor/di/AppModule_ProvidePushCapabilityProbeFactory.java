/*
 * Produces a PushCapabilityProbe from an Android Context and a LogCollector, both fetched through
 * providers at get() time, by calling AppModule.providePushCapabilityProbe.
 */
package ru.selnenor.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.platform.core.logging.LogCollector;
import ru.selnenor.push.core.selection.PushCapabilityProbe;

public final class AppModule_ProvidePushCapabilityProbeFactory implements Factory<PushCapabilityProbe> {
  private final Provider<Context> contextProvider;

  private final Provider<LogCollector> logCollectorProvider;

  public AppModule_ProvidePushCapabilityProbeFactory(Provider<Context> contextProvider,
      Provider<LogCollector> logCollectorProvider) {
    this.contextProvider = contextProvider;
    this.logCollectorProvider = logCollectorProvider;
  }

  @Override
  public PushCapabilityProbe get() {
    // The Context is resolved before the LogCollector, and the module method is called again on
    // every get(), since nothing here keeps an earlier probe.
    return providePushCapabilityProbe(contextProvider.get(), logCollectorProvider.get());
  }

  public static AppModule_ProvidePushCapabilityProbeFactory create(
      Provider<Context> contextProvider, Provider<LogCollector> logCollectorProvider) {
    return new AppModule_ProvidePushCapabilityProbeFactory(contextProvider, logCollectorProvider);
  }

  public static PushCapabilityProbe providePushCapabilityProbe(Context context,
      LogCollector logCollector) {
    // The explicit type argument pins the generic check to PushCapabilityProbe; as in the other
    // factories, a null result throws a NullPointerException.
    return Preconditions.<PushCapabilityProbe>checkNotNullFromProvides(AppModule.INSTANCE.providePushCapabilityProbe(context, logCollector));
  }
}
