/*
 * Builds WallpaperViewModel instances for dependency injection from six injected providers. The
 * constructor (or the static create) only stores the providers; nothing is resolved until get()
 * runs. Each get() asks every provider for its current value and passes the results through
 * newInstance, which calls the WallpaperViewModel constructor.
 */
package ru.selnenor.ui.wallpaper;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.chat.core.database.dao.ChatDao;
import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.chat.core.premium.WallpaperRepository;
import ru.selnenor.platform.core.logging.LogCollector;

public final class WallpaperViewModel_Factory implements Factory<WallpaperViewModel> {
  /**
   * Providers are kept rather than their values, so dependencies are looked up at each ViewModel
   * creation rather than when the factory is built.
   */
  private final Provider<Context> contextProvider;

  private final Provider<WallpaperRepository> wallpaperRepositoryProvider;

  private final Provider<PremiumRepository> premiumRepositoryProvider;

  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<LogCollector> logProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public WallpaperViewModel_Factory(Provider<Context> contextProvider,
      Provider<WallpaperRepository> wallpaperRepositoryProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<ChatDao> chatDaoProvider,
      Provider<LogCollector> logProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    this.contextProvider = contextProvider;
    this.wallpaperRepositoryProvider = wallpaperRepositoryProvider;
    this.premiumRepositoryProvider = premiumRepositoryProvider;
    this.chatDaoProvider = chatDaoProvider;
    this.logProvider = logProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public WallpaperViewModel get() {
    // Java evaluates arguments left to right, so providers are queried in constructor-parameter
    // order, and each call constructs a new WallpaperViewModel.
    return newInstance(contextProvider.get(), wallpaperRepositoryProvider.get(), premiumRepositoryProvider.get(), chatDaoProvider.get(), logProvider.get(), savedStateHandleProvider.get());
  }

  /**
   * Static counterpart of the constructor, returning a new factory wrapping the same six
   * providers.
   */
  public static WallpaperViewModel_Factory create(Provider<Context> contextProvider,
      Provider<WallpaperRepository> wallpaperRepositoryProvider,
      Provider<PremiumRepository> premiumRepositoryProvider, Provider<ChatDao> chatDaoProvider,
      Provider<LogCollector> logProvider, Provider<SavedStateHandle> savedStateHandleProvider) {
    return new WallpaperViewModel_Factory(contextProvider, wallpaperRepositoryProvider, premiumRepositoryProvider, chatDaoProvider, logProvider, savedStateHandleProvider);
  }

  /**
   * Builds the ViewModel from already-resolved dependencies; get() routes through here, so both
   * paths share one constructor call.
   */
  public static WallpaperViewModel newInstance(Context context,
      WallpaperRepository wallpaperRepository, PremiumRepository premiumRepository,
      ChatDao chatDao, LogCollector log, SavedStateHandle savedStateHandle) {
    return new WallpaperViewModel(context, wallpaperRepository, premiumRepository, chatDao, log, savedStateHandle);
  }
}
