/*
 * Exposes a UserPrefDao taken from the ChatCoreRuntime: get() fetches the runtime through its
 * provider and AppModule.provideUserPrefDao derives the DAO from it.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.dao.UserPrefDao;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideUserPrefDaoFactory implements Factory<UserPrefDao> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideUserPrefDaoFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public UserPrefDao get() {
    // Each call queries the runtime provider and the module again; this factory keeps no DAO
    // between calls.
    return provideUserPrefDao(runtimeProvider.get());
  }

  public static AppModule_ProvideUserPrefDaoFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideUserPrefDaoFactory(runtimeProvider);
  }

  public static UserPrefDao provideUserPrefDao(ChatCoreRuntime runtime) {
    // A null DAO is rejected with an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserPrefDao(runtime));
  }
}
