/*
 * Factory with no dependencies, so one shared factory serves all callers, yet each get call still
 * constructs a new AuthPrefetchHolder.
 */
package ru.selnenor.data.session;

import dagger.internal.Factory;

public final class AuthPrefetchHolder_Factory implements Factory<AuthPrefetchHolder> {
  @Override
  public AuthPrefetchHolder get() {
    return newInstance();
  }

  public static AuthPrefetchHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AuthPrefetchHolder newInstance() {
    return new AuthPrefetchHolder();
  }

  /**
   * The JVM creates INSTANCE once, when create first touches this nested class, even under
   * concurrent calls.
   */
  private static final class InstanceHolder {
    private static final AuthPrefetchHolder_Factory INSTANCE = new AuthPrefetchHolder_Factory();
  }
}
