package ru.selnenor;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base class of SelnenorApp. It owns the singleton component and is what EntryPointAccessors and
 * every Hilt_ activity reach through getApplication(). The component is built lazily, on the
 * first generatedComponent() call, which is the injection in onCreate at the latest.
 */
public abstract class Hilt_SelnenorApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerSelnenorApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_SelnenorApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  /**
   * Injection runs before super.onCreate(), so SelnenorApp.onCreate already finds the graph
   * built.
   */
  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      // This cast is unchecked. It holds because SelnenorApp is the only subclass.
      ((SelnenorApp_GeneratedInjector) generatedComponent()).injectSelnenorApp(UnsafeCasts.<SelnenorApp>unsafeCast(this));
    }
  }
}
