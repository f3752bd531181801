/*
 * Builds BotsViewModel objects from a BotRepository and a ChatRepository. The factory keeps one
 * provider for each; get() resolves them and passes them to the static newInstance, which can also
 * be called with ready values, and create() mirrors the constructor.
 */
package ru.selnenor.ui.bots;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.data.repository.BotRepository;

public final class BotsViewModel_Factory implements Factory<BotsViewModel> {
  private final Provider<BotRepository> botRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  public BotsViewModel_Factory(Provider<BotRepository> botRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.botRepositoryProvider = botRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public BotsViewModel get() {
    // Java evaluates arguments left to right, so the bot repository is resolved before the chat
    // repository; each call constructs a new BotsViewModel.
    return newInstance(botRepositoryProvider.get(), chatRepositoryProvider.get());
  }

  public static BotsViewModel_Factory create(Provider<BotRepository> botRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new BotsViewModel_Factory(botRepositoryProvider, chatRepositoryProvider);
  }

  public static BotsViewModel newInstance(BotRepository botRepository,
      ChatRepository chatRepository) {
    return new BotsViewModel(botRepository, chatRepository);
  }
}
