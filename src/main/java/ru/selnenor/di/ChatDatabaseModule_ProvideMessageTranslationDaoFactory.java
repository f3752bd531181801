/*
 * Supplies MessageTranslationDao per injection: get() obtains the ChatCoreRuntime from the stored
 * provider, then the static provideMessageTranslationDao asks ChatDatabaseModule for the DAO and
 * throws if it comes back null.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.dao.MessageTranslationDao;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

/**
 * Supplies MessageTranslationDao from ChatCoreRuntime. The binding is unscoped, so every injection
 * reads the runtime property again.
 */
public final class ChatDatabaseModule_ProvideMessageTranslationDaoFactory implements Factory<MessageTranslationDao> {
  /**
   * Held as a provider so the runtime is looked up at each get(), not when the component wires up
   * this factory.
   */
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public ChatDatabaseModule_ProvideMessageTranslationDaoFactory(
      Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public MessageTranslationDao get() {
    return provideMessageTranslationDao(runtimeProvider.get());
  }

  public static ChatDatabaseModule_ProvideMessageTranslationDaoFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new ChatDatabaseModule_ProvideMessageTranslationDaoFactory(runtimeProvider);
  }

  /**
   * A null from ChatDatabaseModule throws NullPointerException.
   */
  public static MessageTranslationDao provideMessageTranslationDao(ChatCoreRuntime runtime) {
    // Nothing is cached here; two injections receive the same DAO only if the module returns the
    // same one.
    return Preconditions.checkNotNullFromProvides(ChatDatabaseModule.INSTANCE.provideMessageTranslationDao(runtime));
  }
}
