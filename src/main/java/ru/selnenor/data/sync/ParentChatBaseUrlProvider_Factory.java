/*
 * Factory for ParentChatBaseUrlProvider, which takes no constructor arguments. create always
 * returns the one lazily built factory, while get builds a new ParentChatBaseUrlProvider on every
 * call.
 */
package ru.selnenor.data.sync;

import dagger.internal.Factory;

public final class ParentChatBaseUrlProvider_Factory implements Factory<ParentChatBaseUrlProvider> {
  @Override
  public ParentChatBaseUrlProvider get() {
    return newInstance();
  }

  public static ParentChatBaseUrlProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ParentChatBaseUrlProvider newInstance() {
    return new ParentChatBaseUrlProvider();
  }

  private static final class InstanceHolder {
    private static final ParentChatBaseUrlProvider_Factory INSTANCE = new ParentChatBaseUrlProvider_Factory();
  }
}
