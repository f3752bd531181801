/*
 * Supplies a ChatOutbox by resolving a ChatCoreRuntime and passing it to the module's
 * provideChatOutbox. The outbox depends on nothing else in this class.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.sync.ChatOutbox;

public final class AppModule_ProvideChatOutboxFactory implements Factory<ChatOutbox> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideChatOutboxFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public ChatOutbox get() {
    return provideChatOutbox(runtimeProvider.get());
  }

  public static AppModule_ProvideChatOutboxFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideChatOutboxFactory(runtimeProvider);
  }

  public static ChatOutbox provideChatOutbox(ChatCoreRuntime runtime) {
    // The module method's result is checked for null, so get() either returns an outbox or throws.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideChatOutbox(runtime));
  }
}
