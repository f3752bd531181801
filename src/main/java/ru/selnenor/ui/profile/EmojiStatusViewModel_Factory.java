/*
 * Builds an EmojiStatusViewModel from three injected providers. The constructor or create() stores
 * the providers, and each get() pulls one emoji status repository, one premium repository and one
 * log collector, then passes them to newInstance. Nothing is cached here, so every get() call
 * constructs a new view model.
 */
package ru.selnenor.ui.profile;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.premium.EmojiStatusRepository;
import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class EmojiStatusViewModel_Factory implements Factory<EmojiStatusViewModel> {
  private final Provider<EmojiStatusRepository> emojiStatusRepositoryProvider;

  private final Provider<PremiumRepository> premiumRepositoryProvider;

  private final Provider<LogCollector> logProvider;

  public EmojiStatusViewModel_Factory(
      Provider<EmojiStatusRepository> emojiStatusRepositoryProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<LogCollector> logProvider) {
    this.emojiStatusRepositoryProvider = emojiStatusRepositoryProvider;
    this.premiumRepositoryProvider = premiumRepositoryProvider;
    this.logProvider = logProvider;
  }

  @Override
  public EmojiStatusViewModel get() {
    // Arguments are fetched in the constructor's parameter order; whether each provider returns a
    // shared or a fresh object is decided by its own binding.
    return newInstance(emojiStatusRepositoryProvider.get(), premiumRepositoryProvider.get(), logProvider.get());
  }

  public static EmojiStatusViewModel_Factory create(
      Provider<EmojiStatusRepository> emojiStatusRepositoryProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<LogCollector> logProvider) {
    return new EmojiStatusViewModel_Factory(emojiStatusRepositoryProvider, premiumRepositoryProvider, logProvider);
  }

  public static EmojiStatusViewModel newInstance(EmojiStatusRepository emojiStatusRepository,
      PremiumRepository premiumRepository, LogCollector log) {
    return new EmojiStatusViewModel(emojiStatusRepository, premiumRepository, log);
  }
}
