package ru.selnenor.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.call.core.WebRtcManager;

/**
 * Supplies WebRtcManager from AppModule, built from the application Context that the provider
 * returns. Each get() makes a new manager; sharing one depends on the binding's scope.
 */
public final class AppModule_ProvideWebRtcManagerFactory implements Factory<WebRtcManager> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideWebRtcManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WebRtcManager get() {
    return provideWebRtcManager(contextProvider.get());
  }

  public static AppModule_ProvideWebRtcManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideWebRtcManagerFactory(contextProvider);
  }

  /**
   * A null from AppModule throws NullPointerException.
   */
  public static WebRtcManager provideWebRtcManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWebRtcManager(context));
  }
}
