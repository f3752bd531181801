/*
 * Supplies an EmojiStatusRepository. get() resolves a ChatCoreRuntime through its provider and
 * hands it to the module's provideEmojiStatusRepository, so this repository is built only after
 * the runtime is available.
 */
package ru.selnenor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.EmojiStatusRepository;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;

public final class AppModule_ProvideEmojiStatusRepositoryFactory implements Factory<EmojiStatusRepository> {
  private final Provider<ChatCoreRuntime> runtimeProvider;

  public AppModule_ProvideEmojiStatusRepositoryFactory(Provider<ChatCoreRuntime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public EmojiStatusRepository get() {
    return provideEmojiStatusRepository(runtimeProvider.get());
  }

  public static AppModule_ProvideEmojiStatusRepositoryFactory create(
      Provider<ChatCoreRuntime> runtimeProvider) {
    return new AppModule_ProvideEmojiStatusRepositoryFactory(runtimeProvider);
  }

  public static EmojiStatusRepository provideEmojiStatusRepository(ChatCoreRuntime runtime) {
    // The module method's return value is null-checked, so a missing repository shows up as a
    // NullPointerException at injection time.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideEmojiStatusRepository(runtime));
  }
}
