/*
 * get() resolves a ChatCoreRuntime through the provider and passes it to the static
 * provideMessageWriter, which returns the writer that ChatDatabaseModule gives for that runtime
 * and throws when it is null.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.MessageWriter;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

/**
 * Supplies the MessageWriter held by ChatCoreRuntime.
 */
public final class ChatDatabaseModule_ProvideMessageWriterFactory implements Factory<MessageWriter> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public ChatDatabaseModule_ProvideMessageWriterFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public MessageWriter get() {
    // The runtime is requested anew on each call, so the factory itself keeps no runtime between
    // injections.
    return provideMessageWriter(runtimeProvider.get());
  }

  public static ChatDatabaseModule_ProvideMessageWriterFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new ChatDatabaseModule_ProvideMessageWriterFactory(runtimeProvider);
  }

  /**
   * A null from ChatDatabaseModule throws NullPointerException.
   */
  public static MessageWriter provideMessageWriter(ChatCoreRuntime runtime) {
    return Preconditions.checkNotNullFromProvides(ChatDatabaseModule.INSTANCE.provideMessageWriter(runtime));
  }
}
