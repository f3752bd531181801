/*
 * Wires the app's object graph. A root component, built from an application context module,
 * creates the app-wide services. Child components for retained activity state, activities,
 * fragments, views, view models and services are then started from it through small builders, and
 * each builder demands exactly one runtime argument (two for view models). Every child keeps
 * references to its ancestors, so a fragment or view model resolves shared objects by reaching up
 * to the root's provider fields. The root's providers are single-instance wrappers around one
 * id-switched factory class. They are all wired in one initialization pass, and no object is built
 * until its first get(). View models are found by class-name keys in two parallel maps, and each
 * request builds a new view model from the root's shared objects plus its own SavedStateHandle.
 */
package ru.selnenor;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.source.MediaSource;

import coil.ImageLoader;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.KeepFieldType;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import ru.selnenor.appicon.AppIconManager;
import ru.selnenor.appicon.AppIconViewModel;
import ru.selnenor.appicon.AppIconViewModel_HiltModules;
import ru.selnenor.call.core.WebRtcManager;
import ru.selnenor.call.core.signaling.CallSignalHandler;
import ru.selnenor.call.ui.CallUiHost;
import ru.selnenor.chat.core.api.ChatApi;
import ru.selnenor.chat.core.auth.TokenProvider;
import ru.selnenor.chat.core.database.AppChatDatabase;
import ru.selnenor.chat.core.database.MessageWriter;
import ru.selnenor.chat.core.database.dao.ChatDao;
import ru.selnenor.chat.core.database.dao.MessageTranslationDao;
import ru.selnenor.chat.core.folder.ChatFolderRepository;
import ru.selnenor.chat.core.logging.ChatCoreLogger;
import ru.selnenor.chat.core.media.MediaArchiver;
import ru.selnenor.chat.core.media.MediaDownloadManager;
import ru.selnenor.chat.core.media.MediaReceiptSender;
import ru.selnenor.chat.core.prefetch.ChatPrefetchManager;
import ru.selnenor.chat.core.premium.EmojiStatusRepository;
import ru.selnenor.chat.core.premium.PremiumRepository;
import ru.selnenor.chat.core.premium.WallpaperRepository;
import ru.selnenor.chat.core.repository.ChatRepository;
import ru.selnenor.chat.core.runtime.ChatCoreRuntime;
import ru.selnenor.chat.core.scheduled.ScheduledMessageRepository;
import ru.selnenor.chat.core.scroll.ChatScrollPositionStore;
import ru.selnenor.chat.core.sync.ChatBaseUrlProvider;
import ru.selnenor.chat.core.sync.ChatOutbox;
import ru.selnenor.chat.core.sync.ChatSyncManager;
import ru.selnenor.chat.core.sync.ChatWebSocketAuthProvider;
import ru.selnenor.chat.core.sync.OutboxWorker;
import ru.selnenor.data.ContactInboxState;
import ru.selnenor.data.TokenManager;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.data.api.BotApi;
import ru.selnenor.data.api.CallApi;
import ru.selnenor.data.api.ContactApi;
import ru.selnenor.data.api.DevicesApi;
import ru.selnenor.data.api.FamilyApi;
import ru.selnenor.data.api.LogApi;
import ru.selnenor.data.api.ParentTokenProvider;
import ru.selnenor.data.calls.CallHistoryRepository;
import ru.selnenor.data.media.MediaDownloadModule_ProvideMediaDownloadManagerFactory;
import ru.selnenor.data.media.MediaDownloadModule_ProvideMediaReceiptSenderFactory;
import ru.selnenor.data.media.MediaDownloadModule_ProvidePublicMediaArchiverFactory;
import ru.selnenor.data.media.VideoCacheModule_ProvideVideoCacheFactory;
import ru.selnenor.data.media.VideoCacheModule_ProvideVideoMediaSourceFactoryFactory;
import ru.selnenor.data.profile.ProfileRepository;
import ru.selnenor.data.push.ParentPushSelfCheck;
import ru.selnenor.data.push.ParentPushTransportSwitcher;
import ru.selnenor.data.repository.AuthRepository;
import ru.selnenor.data.repository.BotRepository;
import ru.selnenor.data.repository.ContactRepository;
import ru.selnenor.data.repository.FamilyRepository;
import ru.selnenor.data.session.AuthPrefetchHolder;
import ru.selnenor.data.session.UserSessionWiper;
import ru.selnenor.data.sync.ParentChatBaseUrlProvider;
import ru.selnenor.data.sync.ParentChatWebSocketAuthProvider;
import ru.selnenor.debug.MediaStreamingTestActivity;
import ru.selnenor.debug.MediaStreamingTestActivity_MembersInjector;
import ru.selnenor.di.AppModule_ProvideAuthApiFactory;
import ru.selnenor.di.AppModule_ProvideBotApiFactory;
import ru.selnenor.di.AppModule_ProvideCallApiFactory;
import ru.selnenor.di.AppModule_ProvideCallHistoryRepositoryFactory;
import ru.selnenor.di.AppModule_ProvideCallSignalHandlerFactory;
import ru.selnenor.di.AppModule_ProvideCallUiHostFactory;
import ru.selnenor.di.AppModule_ProvideChatApiFactory;
import ru.selnenor.di.AppModule_ProvideChatBaseUrlProviderFactory;
import ru.selnenor.di.AppModule_ProvideChatCoreRuntimeFactory;
import ru.selnenor.di.AppModule_ProvideChatFolderRepositoryFactory;
import ru.selnenor.di.AppModule_ProvideChatOutboxFactory;
import ru.selnenor.di.AppModule_ProvideChatRepositoryFactory;
import ru.selnenor.di.AppModule_ProvideChatSyncManagerFactory;
import ru.selnenor.di.AppModule_ProvideChatWebSocketAuthProviderFactory;
import ru.selnenor.di.AppModule_ProvideContactApiFactory;
import ru.selnenor.di.AppModule_ProvideDevicesApiFactory;
import ru.selnenor.di.AppModule_ProvideEmojiStatusRepositoryFactory;
import ru.selnenor.di.AppModule_ProvideFamilyApiFactory;
import ru.selnenor.di.AppModule_ProvideLogApiFactory;
import ru.selnenor.di.AppModule_ProvideLogCollectorFactory;
import ru.selnenor.di.AppModule_ProvideOkHttpClientFactory;
import ru.selnenor.di.AppModule_ProvideOutboxWorkerFactory;
import ru.selnenor.di.AppModule_ProvidePremiumRepositoryFactory;
import ru.selnenor.di.AppModule_ProvideProfileRepositoryFactory;
import ru.selnenor.di.AppModule_ProvidePushCapabilityProbeFactory;
import ru.selnenor.di.AppModule_ProvidePushOnboardingOrchestratorFactory;
import ru.selnenor.di.AppModule_ProvidePushTransportPreferenceStoreFactory;
import ru.selnenor.di.AppModule_ProvideRetrofitFactory;
import ru.selnenor.di.AppModule_ProvideScheduledMessageRepositoryFactory;
import ru.selnenor.di.AppModule_ProvideTokenProviderFactory;
import ru.selnenor.di.AppModule_ProvideWallpaperRepositoryFactory;
import ru.selnenor.di.AppModule_ProvideWebRtcManagerFactory;
import ru.selnenor.di.ChatDatabaseModule_ProvideAppChatDatabaseFactory;
import ru.selnenor.di.ChatDatabaseModule_ProvideChatCoreLoggerFactory;
import ru.selnenor.di.ChatDatabaseModule_ProvideChatDaoFactory;
import ru.selnenor.di.ChatDatabaseModule_ProvideChatPrefetchManagerFactory;
import ru.selnenor.di.ChatDatabaseModule_ProvideChatScrollPositionStoreFactory;
import ru.selnenor.di.ChatDatabaseModule_ProvideMessageTranslationDaoFactory;
import ru.selnenor.di.ChatDatabaseModule_ProvideMessageWriterFactory;
import ru.selnenor.di.CoilModule_ProvideImageLoaderFactory;
import ru.selnenor.platform.core.logging.LogCollector;
import ru.selnenor.push.core.selection.PushCapabilityProbe;
import ru.selnenor.push.core.selection.PushOnboardingOrchestrator;
import ru.selnenor.push.core.selection.PushTransportPreferenceStore;
import ru.selnenor.ui.auth.AuthViewModel;
import ru.selnenor.ui.auth.AuthViewModel_HiltModules;
import ru.selnenor.ui.bots.BotsViewModel;
import ru.selnenor.ui.bots.BotsViewModel_HiltModules;
import ru.selnenor.ui.calls.RecentCallsViewModel;
import ru.selnenor.ui.calls.RecentCallsViewModel_HiltModules;
import ru.selnenor.ui.chats.ChatDetailViewModel;
import ru.selnenor.ui.chats.ChatDetailViewModel_HiltModules;
import ru.selnenor.ui.chats.ChatsViewModel;
import ru.selnenor.ui.chats.ChatsViewModel_HiltModules;
import ru.selnenor.ui.chats.ContactInboxViewModel;
import ru.selnenor.ui.chats.ContactInboxViewModel_HiltModules;
import ru.selnenor.ui.chats.ContactsViewModel;
import ru.selnenor.ui.chats.ContactsViewModel_HiltModules;
import ru.selnenor.ui.chats.CreateGroupViewModel;
import ru.selnenor.ui.chats.CreateGroupViewModel_HiltModules;
import ru.selnenor.ui.chats.ForwardPickerViewModel;
import ru.selnenor.ui.chats.ForwardPickerViewModel_HiltModules;
import ru.selnenor.ui.chats.GuardianApprovalsViewModel;
import ru.selnenor.ui.chats.GuardianApprovalsViewModel_HiltModules;
import ru.selnenor.ui.chats.UserDiscoveryViewModel;
import ru.selnenor.ui.chats.UserDiscoveryViewModel_HiltModules;
import ru.selnenor.ui.chats.UserProfileViewModel;
import ru.selnenor.ui.chats.UserProfileViewModel_HiltModules;
import ru.selnenor.ui.dashboard.DashboardViewModel;
import ru.selnenor.ui.dashboard.DashboardViewModel_HiltModules;
import ru.selnenor.ui.linkcode.LinkCodeViewModel;
import ru.selnenor.ui.linkcode.LinkCodeViewModel_HiltModules;
import ru.selnenor.ui.onboarding.OnboardingViewModel;
import ru.selnenor.ui.onboarding.OnboardingViewModel_HiltModules;
import ru.selnenor.ui.premium.PremiumViewModel;
import ru.selnenor.ui.premium.PremiumViewModel_HiltModules;
import ru.selnenor.ui.privacy.PrivacyExceptionsViewModel;
import ru.selnenor.ui.privacy.PrivacyExceptionsViewModel_HiltModules;
import ru.selnenor.ui.privacy.PrivacyViewModel;
import ru.selnenor.ui.privacy.PrivacyViewModel_HiltModules;
import ru.selnenor.ui.profile.EmojiStatusViewModel;
import ru.selnenor.ui.profile.EmojiStatusViewModel_HiltModules;
import ru.selnenor.ui.profile.ProfileViewModel;
import ru.selnenor.ui.profile.ProfileViewModel_HiltModules;
import ru.selnenor.ui.push.PushOnboardingViewModel;
import ru.selnenor.ui.push.PushOnboardingViewModel_HiltModules;
import ru.selnenor.ui.settings.BlockedUsersViewModel;
import ru.selnenor.ui.settings.BlockedUsersViewModel_HiltModules;
import ru.selnenor.ui.settings.DeleteAccountViewModel;
import ru.selnenor.ui.settings.DeleteAccountViewModel_HiltModules;
import ru.selnenor.ui.settings.DevicesViewModel;
import ru.selnenor.ui.settings.DevicesViewModel_HiltModules;
import ru.selnenor.ui.wallpaper.WallpaperViewModel;
import ru.selnenor.ui.wallpaper.WallpaperViewModel_HiltModules;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DaggerSelnenorApp_HiltComponents_SingletonC {
  // Cannot be instantiated; the only way in is builder(), whose build() returns the root
  // component.
  private DaggerSelnenorApp_HiltComponents_SingletonC() {
  }

  // Each call starts a fresh Builder, and each build() makes a separate SingletonCImpl with its
  // own set of single-instance objects. Nothing here stops two roots from existing side by side,
  // each with its own TokenManager, runtime and database objects.
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    /**
     * The root graph's only required input. Every binding that needs a Context reads it from this
     * module at get() time, so build() refuses to run while it is still unset.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // checkNotNull throws NullPointerException right here. Without it, a null would surface only
      // later, at the first Context lookup deep inside some provider.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public SelnenorApp_HiltComponents.SingletonC build() {
      // checkBuilderRequirement throws IllegalStateException naming ApplicationContextModule if
      // the setter was never called. A root component therefore cannot exist without a context
      // source.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      // Returns a new root on every call. Calling build() twice on the same Builder yields two
      // independent graphs sharing only the module object.
      return new SingletonCImpl(applicationContextModule);
    }
  }

  // Collects the View for a component nested under a fragment. It carries the full ancestor chain
  // (root, retained, activity and fragment components) handed down by FragmentCImpl, so the
  // component it builds can reach any of their bindings.
  private static final class ViewWithFragmentCBuilder implements SelnenorApp_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // A null view is rejected with NullPointerException at the setter instead of at build().
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public SelnenorApp_HiltComponents.ViewWithFragmentC build() {
      // build() throws IllegalStateException if view(...) was never called. The builder is
      // single-use in practice, since each call to the fragment's
      // viewWithFragmentComponentBuilder() returns a new one.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // Same shape as the fragment-level view builder but one level shorter. The view hangs directly
  // under the activity, so only root, retained and activity links are carried.
  private static final class ViewCBuilder implements SelnenorApp_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public SelnenorApp_HiltComponents.ViewC build() {
      // The view must have been set, or IllegalStateException is thrown before any component is
      // created.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // Collects the two per-view-model inputs. Both must be set before build(). The checks run
  // SavedStateHandle first, then ViewModelLifecycle, so with both missing the exception names
  // SavedStateHandle.
  private static final class ViewModelCBuilder implements SelnenorApp_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Becomes the handle that ViewModelCImpl passes into the five view models that take one: auth,
     * chat detail, privacy exceptions, user profile and wallpaper.
     */
    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public SelnenorApp_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // Each build() creates a separate ViewModelCImpl, which has its own SavedStateHandle but
      // shares the same root and retained components.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  // Starts an activity component under a given retained component. The activity argument is
  // mandatory and checked for null on set and for presence on build().
  private static final class ActivityCBuilder implements SelnenorApp_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public SelnenorApp_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      // The resulting ActivityCImpl links to the same root and retained instances this builder was
      // created with.
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Starts a fragment component under an activity component and carries the root, retained and
  // activity links down one level.
  private static final class FragmentCBuilder implements SelnenorApp_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public SelnenorApp_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      // Throws IllegalStateException if fragment(...) was not called; otherwise the new
      // FragmentCImpl shares every ancestor with this builder.
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // Holds only links to its ancestors and declares no bindings of its own. Anything requested at
  // this level is resolved through the fragment, activity, retained and root components it
  // references.
  private static final class ViewWithFragmentCImpl extends SelnenorApp_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }
  }

  // Fragment-level component. It adds no bindings of its own; it reuses the activity's view model
  // factory and starts view-with-fragment children.
  private static final class FragmentCImpl extends SelnenorApp_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Delegates to the parent activity. A fragment therefore sees the same 26 view model keys
      // and gets a factory whose view model builder is bound to the activity's retained component.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Passes itself as the fragment link so views created under this fragment can reach it.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  // View-level component attached directly to an activity. It only keeps ancestor links, so any
  // lookup goes to the activity, retained or root component.
  private static final class ViewCImpl extends SelnenorApp_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }
  }

  // Per-activity component. It injects the two activities that request fields, hands out the view
  // model factory and keys, and starts fragment, view and view model builders. It caches no
  // objects itself; apart from the AuthRepository built per injection, every value comes from the
  // root's single-instance providers.
  private static final class ActivityCImpl extends SelnenorApp_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // Forwards to the private helper that returns the instance. The helper can also be chained,
      // while this interface method returns nothing.
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectMediaStreamingTestActivity(MediaStreamingTestActivity mediaStreamingTestActivity) {
      injectMediaStreamingTestActivity2(mediaStreamingTestActivity);
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Builds a new factory on every call from the key map and a new ViewModelCBuilder tied to
      // this activity's retained component. Each view model component that builder produces is a
      // fresh ViewModelCImpl over the same root.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Keys are fully qualified class-name strings from LazyClassKeyProvider, not Class objects.
      // LazyClassKeyMap turns a Class lookup into getName(), so a view model is recognized only
      // when its name matches one of these 26 strings exactly. ImmutableMap's builder throws on a
      // repeated key, so listing a view model twice fails when the map is built. The expected size
      // of 26 matches the put calls.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(26).put(LazyClassKeyProvider.ru_selnenor_appicon_AppIconViewModel, AppIconViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_auth_AuthViewModel, AuthViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_settings_BlockedUsersViewModel, BlockedUsersViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_bots_BotsViewModel, BotsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ChatDetailViewModel, ChatDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ChatsViewModel, ChatsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ContactInboxViewModel, ContactInboxViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ContactsViewModel, ContactsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_CreateGroupViewModel, CreateGroupViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_dashboard_DashboardViewModel, DashboardViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_settings_DeleteAccountViewModel, DeleteAccountViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_settings_DevicesViewModel, DevicesViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_profile_EmojiStatusViewModel, EmojiStatusViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ForwardPickerViewModel, ForwardPickerViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_GuardianApprovalsViewModel, GuardianApprovalsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_linkcode_LinkCodeViewModel, LinkCodeViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_onboarding_OnboardingViewModel, OnboardingViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_premium_PremiumViewModel, PremiumViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_privacy_PrivacyExceptionsViewModel, PrivacyExceptionsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_privacy_PrivacyViewModel, PrivacyViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_profile_ProfileViewModel, ProfileViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_push_PushOnboardingViewModel, PushOnboardingViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_calls_RecentCallsViewModel, RecentCallsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_UserDiscoveryViewModel, UserDiscoveryViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_chats_UserProfileViewModel, UserProfileViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.ru_selnenor_ui_wallpaper_WallpaperViewModel, WallpaperViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // A fresh builder per call, wired to this activity's root and retained components. The
      // caller must still supply the SavedStateHandle and ViewModelLifecycle before build().
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Each call yields an independent FragmentCBuilder. Components built from it share this
      // ActivityCImpl as their activity link.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // Same as the fragment builder but for views attached straight to the activity.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Not cached: every call builds a new AuthRepository. All ten arguments come from root
     * single-instance providers, though, so repositories built this way share the same auth API,
     * token manager, session wiper, chat objects, family and contact repositories, prefetch holder
     * and log collector. The first call can bring the whole chat runtime into existence through
     * the auth API and chat repository chains.
     */
    private AuthRepository authRepository() {
      return new AuthRepository(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.userSessionWiperProvider.get(), singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.provideChatSyncManagerProvider.get(), singletonCImpl.provideChatPrefetchManagerProvider.get(), singletonCImpl.familyRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.authPrefetchHolderProvider.get(), singletonCImpl.provideLogCollectorProvider.get());
    }

    /**
     * Sets eight fields in a fixed order. The first line already asks for the log collector, which
     * builds LogApi, Retrofit, the chat runtime and TokenManager if they do not exist yet, so the
     * first MainActivity injection can be where the app's network core is created. Only the
     * AuthRepository is new per activity instance.
     */
    @CanIgnoreReturnValue
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectLogCollector(instance, singletonCImpl.provideLogCollectorProvider.get());
      MainActivity_MembersInjector.injectContactInboxState(instance, singletonCImpl.contactInboxStateProvider.get());
      MainActivity_MembersInjector.injectTokenManager(instance, singletonCImpl.tokenManagerProvider.get());
      MainActivity_MembersInjector.injectAuthApi(instance, singletonCImpl.provideAuthApiProvider.get());
      MainActivity_MembersInjector.injectDevicesApi(instance, singletonCImpl.provideDevicesApiProvider.get());
      MainActivity_MembersInjector.injectAuthRepository(instance, authRepository());
      MainActivity_MembersInjector.injectPushTransportPreferenceStore(instance, singletonCImpl.providePushTransportPreferenceStoreProvider.get());
      MainActivity_MembersInjector.injectUserSessionWiper(instance, singletonCImpl.userSessionWiperProvider.get());
      return instance;
    }

    @CanIgnoreReturnValue
    private MediaStreamingTestActivity injectMediaStreamingTestActivity2(
        MediaStreamingTestActivity instance) {
      // Hands the activity the same SimpleCache that the root also feeds into MediaSource.Factory
      // (case 30 reads the id 31 provider), so both see one cache instance.
      MediaStreamingTestActivity_MembersInjector.injectSimpleCache(instance, singletonCImpl.provideVideoCacheProvider.get());
      return instance;
    }

    /**
     * Name strings used as keys in getViewModelKeys. Each must stay equal to its class's fully
     * qualified name, because LazyClassKeyMap looks entries up by Class.getName(). This class is
     * separate from the one in ViewModelCImpl, so both copies must change together.
     */
    private static final class LazyClassKeyProvider {
      static String ru_selnenor_ui_chats_ChatsViewModel = "ru.selnenor.ui.chats.ChatsViewModel";

      static String ru_selnenor_ui_chats_CreateGroupViewModel = "ru.selnenor.ui.chats.CreateGroupViewModel";

      static String ru_selnenor_ui_settings_DeleteAccountViewModel = "ru.selnenor.ui.settings.DeleteAccountViewModel";

      static String ru_selnenor_appicon_AppIconViewModel = "ru.selnenor.appicon.AppIconViewModel";

      static String ru_selnenor_ui_push_PushOnboardingViewModel = "ru.selnenor.ui.push.PushOnboardingViewModel";

      static String ru_selnenor_ui_privacy_PrivacyViewModel = "ru.selnenor.ui.privacy.PrivacyViewModel";

      static String ru_selnenor_ui_profile_EmojiStatusViewModel = "ru.selnenor.ui.profile.EmojiStatusViewModel";

      static String ru_selnenor_ui_onboarding_OnboardingViewModel = "ru.selnenor.ui.onboarding.OnboardingViewModel";

      static String ru_selnenor_ui_wallpaper_WallpaperViewModel = "ru.selnenor.ui.wallpaper.WallpaperViewModel";

      static String ru_selnenor_ui_premium_PremiumViewModel = "ru.selnenor.ui.premium.PremiumViewModel";

      static String ru_selnenor_ui_calls_RecentCallsViewModel = "ru.selnenor.ui.calls.RecentCallsViewModel";

      static String ru_selnenor_ui_linkcode_LinkCodeViewModel = "ru.selnenor.ui.linkcode.LinkCodeViewModel";

      static String ru_selnenor_ui_chats_UserDiscoveryViewModel = "ru.selnenor.ui.chats.UserDiscoveryViewModel";

      static String ru_selnenor_ui_chats_GuardianApprovalsViewModel = "ru.selnenor.ui.chats.GuardianApprovalsViewModel";

      static String ru_selnenor_ui_privacy_PrivacyExceptionsViewModel = "ru.selnenor.ui.privacy.PrivacyExceptionsViewModel";

      static String ru_selnenor_ui_bots_BotsViewModel = "ru.selnenor.ui.bots.BotsViewModel";

      static String ru_selnenor_ui_auth_AuthViewModel = "ru.selnenor.ui.auth.AuthViewModel";

      static String ru_selnenor_ui_profile_ProfileViewModel = "ru.selnenor.ui.profile.ProfileViewModel";

      static String ru_selnenor_ui_chats_UserProfileViewModel = "ru.selnenor.ui.chats.UserProfileViewModel";

      static String ru_selnenor_ui_chats_ContactInboxViewModel = "ru.selnenor.ui.chats.ContactInboxViewModel";

      static String ru_selnenor_ui_dashboard_DashboardViewModel = "ru.selnenor.ui.dashboard.DashboardViewModel";

      static String ru_selnenor_ui_settings_BlockedUsersViewModel = "ru.selnenor.ui.settings.BlockedUsersViewModel";

      static String ru_selnenor_ui_chats_ChatDetailViewModel = "ru.selnenor.ui.chats.ChatDetailViewModel";

      static String ru_selnenor_ui_settings_DevicesViewModel = "ru.selnenor.ui.settings.DevicesViewModel";

      static String ru_selnenor_ui_chats_ContactsViewModel = "ru.selnenor.ui.chats.ContactsViewModel";

      static String ru_selnenor_ui_chats_ForwardPickerViewModel = "ru.selnenor.ui.chats.ForwardPickerViewModel";

      @KeepFieldType
      ChatsViewModel chatsViewModel;

      @KeepFieldType
      CreateGroupViewModel createGroupViewModel;

      @KeepFieldType
      DeleteAccountViewModel deleteAccountViewModel;

      @KeepFieldType
      AppIconViewModel appIconViewModel;

      @KeepFieldType
      PushOnboardingViewModel pushOnboardingViewModel;

      @KeepFieldType
      PrivacyViewModel privacyViewModel;

      @KeepFieldType
      EmojiStatusViewModel emojiStatusViewModel;

      @KeepFieldType
      OnboardingViewModel onboardingViewModel;

      @KeepFieldType
      WallpaperViewModel wallpaperViewModel;

      @KeepFieldType
      PremiumViewModel premiumViewModel;

      @KeepFieldType
      RecentCallsViewModel recentCallsViewModel;

      @KeepFieldType
      LinkCodeViewModel linkCodeViewModel;

      @KeepFieldType
      UserDiscoveryViewModel userDiscoveryViewModel;

      @KeepFieldType
      GuardianApprovalsViewModel guardianApprovalsViewModel;

      @KeepFieldType
      PrivacyExceptionsViewModel privacyExceptionsViewModel;

      @KeepFieldType
      BotsViewModel botsViewModel;

      @KeepFieldType
      AuthViewModel authViewModel;

      @KeepFieldType
      ProfileViewModel profileViewModel;

      @KeepFieldType
      UserProfileViewModel userProfileViewModel;

      @KeepFieldType
      ContactInboxViewModel contactInboxViewModel;

      @KeepFieldType
      DashboardViewModel dashboardViewModel;

      @KeepFieldType
      BlockedUsersViewModel blockedUsersViewModel;

      @KeepFieldType
      ChatDetailViewModel chatDetailViewModel;

      @KeepFieldType
      DevicesViewModel devicesViewModel;

      @KeepFieldType
      ContactsViewModel contactsViewModel;

      @KeepFieldType
      ForwardPickerViewModel forwardPickerViewModel;
    }
  }

  // Sits between the root and each activity. Its one cached binding is the
  // ActivityRetainedLifecycle, and every activity and view model component built beneath it points
  // back to this same instance.
  private static final class ActivityRetainedCImpl extends SelnenorApp_HiltComponents.ActivityRetainedC {
    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * Filled by initialize in the constructor; nothing reads it earlier, so it is never null when
     * getActivityRetainedLifecycle() runs.
     */
    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private final SingletonCImpl singletonCImpl;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck makes the lifecycle one instance per retained component. The first
      // getActivityRetainedLifecycle() call runs case 0 below, and later calls return that same
      // object.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Activity components built here share this retained component. That is how two activities
      // created under one retained component reach the same lifecycle object.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Holds only one case. Any other id ends in AssertionError carrying that id, which would
     * signal that a provider was registered in initialize without a matching case.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Delegates to the library's lifecycle module. No root bindings are needed, so building
          // the lifecycle never starts the chat runtime.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Service-level component linked only to the root. It declares no bindings here, so a service's
  // lookups resolve against the root's shared objects.
  private static final class ServiceCImpl extends SelnenorApp_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;
    }
  }

  // Requires the Service before build(). A missing service raises IllegalStateException, and a
  // null one raises NullPointerException at the setter.
  private static final class ServiceCBuilder implements SelnenorApp_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public SelnenorApp_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  // Root of the graph. Each provider field below is wrapped once in DoubleCheck, or for the log
  // collector a DelegateFactory pointing at one, so its object is built at most once, on the first
  // get(), and shared by every child component. chatDao() and messageTranslationDao() are the
  // exceptions: they call their factory again on every use.
  private static final class SingletonCImpl extends SelnenorApp_HiltComponents.SingletonC {
    /**
     * Source of the application Context for every binding that needs one. SwitchingProvider cases
     * read it through singletonCImpl when get() runs, not at wiring time.
     */
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * A plain new ContactInboxState() with no dependencies. As one shared object it is the same
     * instance in MainActivity, ChatsViewModel, ContactInboxViewModel and
     * GuardianApprovalsViewModel.
     */
    private Provider<ContactInboxState> contactInboxStateProvider;

    /**
     * One shared AuthPrefetchHolder, handed both to every AuthRepository and to ChatsViewModel, so
     * both see the same holder object.
     */
    private Provider<AuthPrefetchHolder> authPrefetchHolderProvider;

    private Provider<AppIconManager> appIconManagerProvider;

    private Provider<PremiumRepository> providePremiumRepositoryProvider;

    /**
     * Built from the application Context alone. The same TokenManager reaches the chat runtime,
     * the parent token and web socket auth providers, the call signal handler, both push helpers,
     * MainActivity and several view models.
     */
    private Provider<TokenManager> tokenManagerProvider;

    private Provider<AuthApi> provideAuthApiProvider;

    private Provider<PushTransportPreferenceStore> providePushTransportPreferenceStoreProvider;

    private Provider<MediaArchiver> providePublicMediaArchiverProvider;

    private Provider<ChatSyncManager> provideChatSyncManagerProvider;

    private Provider<OutboxWorker> provideOutboxWorkerProvider;

    private Provider<WallpaperRepository> provideWallpaperRepositoryProvider;

    private Provider<MediaReceiptSender> provideMediaReceiptSenderProvider;

    private Provider<MediaDownloadManager> provideMediaDownloadManagerProvider;

    /**
     * The SimpleCache is built from the Context only. It is the same instance given to
     * MediaStreamingTestActivity and used inside MediaSource.Factory.
     */
    private Provider<SimpleCache> provideVideoCacheProvider;

    private Provider<MediaSource.Factory> provideVideoMediaSourceFactoryProvider;

    private Provider<PushOnboardingOrchestrator> providePushOnboardingOrchestratorProvider;

    private Provider<PushCapabilityProbe> providePushCapabilityProbeProvider;

    private Provider<ParentPushTransportSwitcher> parentPushTransportSwitcherProvider;

    private Provider<ParentPushSelfCheck> parentPushSelfCheckProvider;

    private Provider<LogApi> provideLogApiProvider;

    private Provider<ParentChatBaseUrlProvider> parentChatBaseUrlProvider;

    private Provider<ChatBaseUrlProvider> provideChatBaseUrlProvider;

    private Provider<ParentTokenProvider> parentTokenProvider;

    private Provider<TokenProvider> provideTokenProvider;

    private Provider<ChatCoreLogger> provideChatCoreLoggerProvider;

    private Provider<ParentChatWebSocketAuthProvider> parentChatWebSocketAuthProvider;

    private Provider<ChatWebSocketAuthProvider> provideChatWebSocketAuthProvider;

    private Provider<ChatCoreRuntime> provideChatCoreRuntimeProvider;

    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    /**
     * Typed as Provider but holds a DelegateFactory until initialize sets its delegate.
     * DelegateFactory.get() throws IllegalStateException if called before that, which cannot
     * happen here because no get() runs during construction.
     */
    private Provider<LogCollector> provideLogCollectorProvider;

    private Provider<CallSignalHandler> provideCallSignalHandlerProvider;

    private Provider<WebRtcManager> provideWebRtcManagerProvider;

    private Provider<CallApi> provideCallApiProvider;

    private Provider<CallUiHost> provideCallUiHostProvider;

    private Provider<ChatFolderRepository> provideChatFolderRepositoryProvider;

    private Provider<MessageWriter> provideMessageWriterProvider;

    private Provider<AppChatDatabase> provideAppChatDatabaseProvider;

    private Provider<ImageLoader> provideImageLoaderProvider;

    private Provider<ChatPrefetchManager> provideChatPrefetchManagerProvider;

    private Provider<EmojiStatusRepository> provideEmojiStatusRepositoryProvider;

    private Provider<ProfileRepository> provideProfileRepositoryProvider;

    private Provider<FamilyRepository> familyRepositoryProvider;

    private Provider<UserSessionWiper> userSessionWiperProvider;

    private Provider<CallHistoryRepository> provideCallHistoryRepositoryProvider;

    /**
     * Chat repository built from the runtime. It is shared by AuthRepository and by the chat, bot,
     * forward, group, discovery and profile view models.
     */
    private Provider<ChatRepository> provideChatRepositoryProvider;

    private Provider<ChatOutbox> provideChatOutboxProvider;

    private Provider<ContactRepository> contactRepositoryProvider;

    private Provider<DevicesApi> provideDevicesApiProvider;

    private Provider<FamilyApi> provideFamilyApiProvider;

    private Provider<ContactApi> provideContactApiProvider;

    private Provider<BotRepository> botRepositoryProvider;

    private Provider<BotApi> provideBotApiProvider;

    private Provider<ChatApi> provideChatApiProvider;

    private Provider<ChatScrollPositionStore> provideChatScrollPositionStoreProvider;

    private Provider<ScheduledMessageRepository> provideScheduledMessageRepositoryProvider;

    /**
     * The module is stored before initialize because the SwitchingProvider cases read
     * singletonCImpl.applicationContextModule. initialize only wires providers and constructs
     * nothing, so the graph stays empty until the first get().
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
    }

    /**
     * Unscoped: each call asks the runtime-backed factory again. CallUiHost, ChatDetailViewModel
     * and WallpaperViewModel each fetch a DAO at their own construction time, and whether the same
     * object comes back is up to that factory.
     */
    private ChatDao chatDao() {
      return ChatDatabaseModule_ProvideChatDaoFactory.provideChatDao(provideChatCoreRuntimeProvider.get());
    }

    /**
     * Like chatDao(), this is fetched per call and is used only by ChatDetailViewModel here.
     */
    private MessageTranslationDao messageTranslationDao() {
      return ChatDatabaseModule_ProvideMessageTranslationDaoFactory.provideMessageTranslationDao(provideChatCoreRuntimeProvider.get());
    }

    /**
     * The order of assignments follows dependencies, but correctness does not rest on it:
     * SwitchingProvider reads the fields only inside get(), after this method has returned. The
     * one hard ordering is that provideLogCollectorProvider must already hold its DelegateFactory
     * when setDelegate is called on it.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Ids are the case numbers in SwitchingProvider.get(). The field a provider is stored in
      // must match the type its case returns, because the unchecked (T) cast defers any mismatch
      // to a ClassCastException at the caller. Here id 5 builds the concrete base URL provider
      // that id 4 then passes to the module method.
      this.parentChatBaseUrlProvider = DoubleCheck.provider(new SwitchingProvider<ParentChatBaseUrlProvider>(singletonCImpl, 5));
      this.provideChatBaseUrlProvider = DoubleCheck.provider(new SwitchingProvider<ChatBaseUrlProvider>(singletonCImpl, 4));
      // TokenManager (id 8) is wired before the two providers that consume it (ids 7 and 6). Since
      // lookups happen in get(), this only mirrors the dependency direction.
      this.tokenManagerProvider = DoubleCheck.provider(new SwitchingProvider<TokenManager>(singletonCImpl, 8));
      this.parentTokenProvider = DoubleCheck.provider(new SwitchingProvider<ParentTokenProvider>(singletonCImpl, 7));
      this.provideTokenProvider = DoubleCheck.provider(new SwitchingProvider<TokenProvider>(singletonCImpl, 6));
      // The log collector sits in a dependency cycle with the chat runtime, so it is bound through a delegate.
      this.provideLogCollectorProvider = new DelegateFactory<>();
      // The logger's provider reads the log collector field when called. That field already holds
      // the DelegateFactory, even though its delegate is set a few lines later.
      this.provideChatCoreLoggerProvider = DoubleCheck.provider(new SwitchingProvider<ChatCoreLogger>(singletonCImpl, 9));
      this.parentChatWebSocketAuthProvider = DoubleCheck.provider(new SwitchingProvider<ParentChatWebSocketAuthProvider>(singletonCImpl, 11));
      this.provideChatWebSocketAuthProvider = DoubleCheck.provider(new SwitchingProvider<ChatWebSocketAuthProvider>(singletonCImpl, 10));
      // Runtime provider (id 3). Retrofit, OkHttpClient and most chat, media and premium objects
      // are derived from it, so the first get() on any of them builds the runtime once.
      this.provideChatCoreRuntimeProvider = DoubleCheck.provider(new SwitchingProvider<ChatCoreRuntime>(singletonCImpl, 3));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 2));
      this.provideLogApiProvider = DoubleCheck.provider(new SwitchingProvider<LogApi>(singletonCImpl, 1));
      // Closes the loop: the DelegateFactory now forwards to a single-instance provider for id 0.
      // setDelegate accepts only one delegate and throws if the factory already has one, so this
      // line must run exactly once per root.
      DelegateFactory.setDelegate(provideLogCollectorProvider, DoubleCheck.provider(new SwitchingProvider<LogCollector>(singletonCImpl, 0)));
      this.provideCallSignalHandlerProvider = DoubleCheck.provider(new SwitchingProvider<CallSignalHandler>(singletonCImpl, 13));
      this.provideWebRtcManagerProvider = DoubleCheck.provider(new SwitchingProvider<WebRtcManager>(singletonCImpl, 14));
      this.provideCallApiProvider = DoubleCheck.provider(new SwitchingProvider<CallApi>(singletonCImpl, 15));
      // CallUiHost (id 12) is registered after its three call-stack dependencies (ids 13 to 15),
      // matching what case 12 asks for.
      this.provideCallUiHostProvider = DoubleCheck.provider(new SwitchingProvider<CallUiHost>(singletonCImpl, 12));
      this.provideChatFolderRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatFolderRepository>(singletonCImpl, 16));
      this.provideMessageWriterProvider = DoubleCheck.provider(new SwitchingProvider<MessageWriter>(singletonCImpl, 17));
      this.provideAppChatDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<AppChatDatabase>(singletonCImpl, 18));
      // OkHttpClient (id 20) comes before ImageLoader (id 19), whose case passes the client into
      // the image loader factory.
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 20));
      this.provideImageLoaderProvider = DoubleCheck.provider(new SwitchingProvider<ImageLoader>(singletonCImpl, 19));
      this.provideChatPrefetchManagerProvider = DoubleCheck.provider(new SwitchingProvider<ChatPrefetchManager>(singletonCImpl, 21));
      this.providePremiumRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<PremiumRepository>(singletonCImpl, 22));
      this.provideEmojiStatusRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<EmojiStatusRepository>(singletonCImpl, 23));
      this.provideAuthApiProvider = DoubleCheck.provider(new SwitchingProvider<AuthApi>(singletonCImpl, 24));
      this.providePushTransportPreferenceStoreProvider = DoubleCheck.provider(new SwitchingProvider<PushTransportPreferenceStore>(singletonCImpl, 25));
      this.provideChatSyncManagerProvider = DoubleCheck.provider(new SwitchingProvider<ChatSyncManager>(singletonCImpl, 26));
      this.provideOutboxWorkerProvider = DoubleCheck.provider(new SwitchingProvider<OutboxWorker>(singletonCImpl, 27));
      this.provideWallpaperRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<WallpaperRepository>(singletonCImpl, 28));
      this.provideMediaDownloadManagerProvider = DoubleCheck.provider(new SwitchingProvider<MediaDownloadManager>(singletonCImpl, 29));
      // The video cache (id 31) comes before MediaSource.Factory (id 30), whose case reads the
      // cache, token provider and download manager.
      this.provideVideoCacheProvider = DoubleCheck.provider(new SwitchingProvider<SimpleCache>(singletonCImpl, 31));
      this.provideVideoMediaSourceFactoryProvider = DoubleCheck.provider(new SwitchingProvider<MediaSource.Factory>(singletonCImpl, 30));
      this.contactInboxStateProvider = DoubleCheck.provider(new SwitchingProvider<ContactInboxState>(singletonCImpl, 32));
      this.provideProfileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ProfileRepository>(singletonCImpl, 34));
      this.provideCallHistoryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<CallHistoryRepository>(singletonCImpl, 35));
      // The session wiper (id 33) is registered after the profile and call history repositories
      // (ids 34 and 35) it consumes.
      this.userSessionWiperProvider = DoubleCheck.provider(new SwitchingProvider<UserSessionWiper>(singletonCImpl, 33));
      this.provideChatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatRepository>(singletonCImpl, 36));
      this.provideChatOutboxProvider = DoubleCheck.provider(new SwitchingProvider<ChatOutbox>(singletonCImpl, 37));
      this.provideDevicesApiProvider = DoubleCheck.provider(new SwitchingProvider<DevicesApi>(singletonCImpl, 38));
      this.provideFamilyApiProvider = DoubleCheck.provider(new SwitchingProvider<FamilyApi>(singletonCImpl, 40));
      // FamilyRepository (id 39) wraps FamilyApi (id 40), and ContactRepository (id 41) below
      // wraps ContactApi (id 42). Each repository is one shared instance.
      this.familyRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<FamilyRepository>(singletonCImpl, 39));
      this.provideContactApiProvider = DoubleCheck.provider(new SwitchingProvider<ContactApi>(singletonCImpl, 42));
      this.contactRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ContactRepository>(singletonCImpl, 41));
      this.authPrefetchHolderProvider = DoubleCheck.provider(new SwitchingProvider<AuthPrefetchHolder>(singletonCImpl, 43));
      this.appIconManagerProvider = DoubleCheck.provider(new SwitchingProvider<AppIconManager>(singletonCImpl, 44));
      this.provideBotApiProvider = DoubleCheck.provider(new SwitchingProvider<BotApi>(singletonCImpl, 46));
      this.botRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<BotRepository>(singletonCImpl, 45));
      this.provideChatApiProvider = DoubleCheck.provider(new SwitchingProvider<ChatApi>(singletonCImpl, 47));
      this.provideChatScrollPositionStoreProvider = DoubleCheck.provider(new SwitchingProvider<ChatScrollPositionStore>(singletonCImpl, 48));
      this.providePublicMediaArchiverProvider = DoubleCheck.provider(new SwitchingProvider<MediaArchiver>(singletonCImpl, 49));
      this.provideMediaReceiptSenderProvider = DoubleCheck.provider(new SwitchingProvider<MediaReceiptSender>(singletonCImpl, 50));
      this.provideScheduledMessageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ScheduledMessageRepository>(singletonCImpl, 51));
      this.providePushCapabilityProbeProvider = DoubleCheck.provider(new SwitchingProvider<PushCapabilityProbe>(singletonCImpl, 53));
      // The probe (id 53) is registered first because both the orchestrator (id 52) and
      // ParentPushSelfCheck (id 55) receive this one probe instance.
      this.providePushOnboardingOrchestratorProvider = DoubleCheck.provider(new SwitchingProvider<PushOnboardingOrchestrator>(singletonCImpl, 52));
      this.parentPushTransportSwitcherProvider = DoubleCheck.provider(new SwitchingProvider<ParentPushTransportSwitcher>(singletonCImpl, 54));
      this.parentPushSelfCheckProvider = DoubleCheck.provider(new SwitchingProvider<ParentPushSelfCheck>(singletonCImpl, 55));
    }

    /**
     * Empty body: no fields of the application object are set here. Root objects are reached
     * instead through the accessor methods below.
     */
    @Override
    public void injectSelnenorApp(SelnenorApp selnenorApp) {
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // Returns an empty set, so no entries are contributed to this multibinding.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each retained component built from here links back to this root, so all of them share its
      // single-instance objects.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Service components get only the root link. Every service therefore sees the same shared
      // instances as activities do.
      return new ServiceCBuilder(singletonCImpl);
    }

    @Override
    public LogCollector logCollector() {
      // Goes through the DelegateFactory, so the caller gets the same LogCollector that every
      // other binding received.
      return provideLogCollectorProvider.get();
    }

    @Override
    public CallUiHost callUiHost() {
      // The first call builds the whole call stack: signal handler, WebRTC manager, call API, a
      // chat DAO and the runtime behind them.
      return provideCallUiHostProvider.get();
    }

    @Override
    public ChatFolderRepository chatFolderRepository() {
      return provideChatFolderRepositoryProvider.get();
    }

    @Override
    public MessageWriter messageWriter() {
      return provideMessageWriterProvider.get();
    }

    @Override
    public AppChatDatabase appChatDatabase() {
      // The database comes from the runtime. Asking for it first therefore also builds the runtime
      // with its token and URL providers.
      return provideAppChatDatabaseProvider.get();
    }

    @Override
    public ChatCoreLogger chatCoreLogger() {
      return provideChatCoreLoggerProvider.get();
    }

    @Override
    public ImageLoader imageLoader() {
      return provideImageLoaderProvider.get();
    }

    @Override
    public ChatPrefetchManager chatPrefetchManager() {
      return provideChatPrefetchManagerProvider.get();
    }

    @Override
    public PremiumRepository premiumRepository() {
      return providePremiumRepositoryProvider.get();
    }

    @Override
    public EmojiStatusRepository emojiStatusRepository() {
      return provideEmojiStatusRepositoryProvider.get();
    }

    @Override
    public TokenManager tokenManager() {
      // TokenManager depends only on the Context, so this accessor never starts the chat runtime.
      return tokenManagerProvider.get();
    }

    @Override
    public AuthApi authApi() {
      return provideAuthApiProvider.get();
    }

    @Override
    public PushTransportPreferenceStore pushTransportPreferenceStore() {
      // The preference store needs only the Context. It can be read before any network object
      // exists.
      return providePushTransportPreferenceStoreProvider.get();
    }

    @Override
    public ChatSyncManager chatSyncManager() {
      return provideChatSyncManagerProvider.get();
    }

    @Override
    public OutboxWorker outboxWorker() {
      return provideOutboxWorkerProvider.get();
    }

    @Override
    public WallpaperRepository wallpaperRepository() {
      return provideWallpaperRepositoryProvider.get();
    }

    @Override
    public MediaDownloadManager mediaDownloadManager() {
      return provideMediaDownloadManagerProvider.get();
    }

    @Override
    public MediaSource.Factory mediaSourceFactory() {
      // Returns the binding built by the video cache module. The first call also builds the shared
      // SimpleCache, the token provider chain and the MediaDownloadManager it depends on.
      return provideVideoMediaSourceFactoryProvider.get();
    }

    @Override
    public ContactInboxState contactInboxState() {
      return contactInboxStateProvider.get();
    }

    @Override
    public CallSignalHandler callSignalHandler() {
      return provideCallSignalHandlerProvider.get();
    }

    @Override
    public UserSessionWiper userSessionWiper() {
      // The wiper holds the database, sync manager, profile and call history repositories.
      // Fetching it brings the chat runtime up if it is not already built.
      return userSessionWiperProvider.get();
    }

    @Override
    public ChatRepository chatRepository() {
      return provideChatRepositoryProvider.get();
    }

    @Override
    public ChatOutbox chatOutbox() {
      return provideChatOutboxProvider.get();
    }

    /**
     * One class serves 56 bindings, ids 0 to 55. get() switches on the id fixed at construction,
     * calls the matching factory or constructor, and resolves each argument by calling get() on
     * the root's provider fields. It caches nothing itself; caching comes from the DoubleCheck
     * wrapper applied to each instance in initialize.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        switch (id) {
          case 0: // LogCollector 
          // A first request for the log collector traces as follows. Id 0 asks for LogApi (1),
          // which asks for Retrofit (2), which asks for the runtime (3). The runtime pulls the
          // base URL provider (4 to 5), the token provider (6 to 7 to 8) and web socket auth (10
          // to 11, reusing TokenManager). It receives only a lazy handle to the logger (9), so the
          // chain stops there.
          return (T) AppModule_ProvideLogCollectorFactory.provideLogCollector(singletonCImpl.provideLogApiProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 1: // LogApi 
          // LogApi is one of the Retrofit-created APIs, so sending logs depends on the same
          // Retrofit instance as the auth, call, device, family, contact and bot APIs.
          return (T) AppModule_ProvideLogApiFactory.provideLogApi(singletonCImpl.provideRetrofitProvider.get());

          case 2: // Retrofit 
          // Retrofit is derived from the chat runtime. Every API bound through it therefore needs
          // the runtime built first, while ChatApi (case 47) takes the runtime directly.
          return (T) AppModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 3: // ChatCoreRuntime 
          // Hub binding with six inputs. The logger arrives as a DoubleCheck.lazy handle, so it is
          // resolved only when the runtime first asks that handle for it; the handle then keeps
          // returning the same logger. The TokenManager passed here is the same one wrapped by the
          // token and web socket auth providers.
          return (T) AppModule_ProvideChatCoreRuntimeFactory.provideChatCoreRuntime(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideChatBaseUrlProvider.get(), singletonCImpl.provideTokenProvider.get(), DoubleCheck.lazy(singletonCImpl.provideChatCoreLoggerProvider), singletonCImpl.provideChatWebSocketAuthProvider.get(), singletonCImpl.tokenManagerProvider.get());

          case 4: // ChatBaseUrlProvider 
          // The concrete provider from id 5 is built once and handed to the module method.
          // Whatever that method returns is then cached separately under the interface type.
          return (T) AppModule_ProvideChatBaseUrlProviderFactory.provideChatBaseUrlProvider(singletonCImpl.parentChatBaseUrlProvider.get());

          case 5: // ParentChatBaseUrlProvider 
          return (T) new ParentChatBaseUrlProvider();

          case 6: // TokenProvider 
          // TokenProvider is resolved through ParentTokenProvider, which wraps the shared
          // TokenManager. All three layers are cached, so every consumer of either type shares one
          // chain.
          return (T) AppModule_ProvideTokenProviderFactory.provideTokenProvider(singletonCImpl.parentTokenProvider.get());

          case 7: // ParentTokenProvider 
          return (T) new ParentTokenProvider(singletonCImpl.tokenManagerProvider.get());

          case 8: // TokenManager 
          return (T) new TokenManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 9: // ChatCoreLogger 
          // This get() goes through the DelegateFactory. It runs only when the runtime's lazy
          // handle is first used, which is after initialize has set the delegate.
          return (T) ChatDatabaseModule_ProvideChatCoreLoggerFactory.provideChatCoreLogger(singletonCImpl.provideLogCollectorProvider.get());

          case 10: // ChatWebSocketAuthProvider 
          return (T) AppModule_ProvideChatWebSocketAuthProviderFactory.provideChatWebSocketAuthProvider(singletonCImpl.parentChatWebSocketAuthProvider.get());

          case 11: // ParentChatWebSocketAuthProvider 
          // The web socket auth provider reads the same TokenManager as the HTTP token provider,
          // so both paths see one token state.
          return (T) new ParentChatWebSocketAuthProvider(singletonCImpl.tokenManagerProvider.get());

          case 12: // CallUiHost 
          // Aggregates call signaling, WebRTC, the call API, the log collector and a chat DAO
          // fetched at this moment. Requesting it, directly or through ChatDetailViewModel, builds
          // the whole call stack plus the chat runtime if they do not exist yet.
          return (T) AppModule_ProvideCallUiHostFactory.provideCallUiHost(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideCallSignalHandlerProvider.get(), singletonCImpl.provideWebRtcManagerProvider.get(), singletonCImpl.provideCallApiProvider.get(), singletonCImpl.provideLogCollectorProvider.get(), singletonCImpl.chatDao());

          case 13: // CallSignalHandler 
          // The signal handler needs only the token manager and the logger, yet the logger alone
          // already pulls in the runtime chain traced at case 0.
          return (T) AppModule_ProvideCallSignalHandlerFactory.provideCallSignalHandler(singletonCImpl.tokenManagerProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

          case 14: // WebRtcManager 
          // The WebRTC manager depends on the Context only, so building it never touches the
          // network stack.
          return (T) AppModule_ProvideWebRtcManagerFactory.provideWebRtcManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 15: // CallApi 
          // The call API comes from the shared Retrofit. CallHistoryRepository (case 35) receives
          // this same instance.
          return (T) AppModule_ProvideCallApiFactory.provideCallApi(singletonCImpl.provideRetrofitProvider.get());

          case 16: // ChatFolderRepository 
          return (T) AppModule_ProvideChatFolderRepositoryFactory.provideChatFolderRepository(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 17: // MessageWriter 
          return (T) ChatDatabaseModule_ProvideMessageWriterFactory.provideMessageWriter(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 18: // AppChatDatabase 
          // Cached here after the first call, so the session wiper and anyone calling
          // appChatDatabase() share one database object.
          return (T) ChatDatabaseModule_ProvideAppChatDatabaseFactory.provideAppChatDatabase(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 19: // ImageLoader 
          // The image loader is built with the OkHttpClient from case 20, which is itself derived
          // from the runtime. Image requests therefore share the runtime-derived client.
          return (T) CoilModule_ProvideImageLoaderFactory.provideImageLoader(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideOkHttpClientProvider.get());

          case 20: // OkHttpClient 
          // One OkHttpClient per root, derived from the runtime. The image loader is its only
          // consumer in this graph.
          return (T) AppModule_ProvideOkHttpClientFactory.provideOkHttpClient(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 21: // ChatPrefetchManager 
          return (T) ChatDatabaseModule_ProvideChatPrefetchManagerFactory.provideChatPrefetchManager(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 22: // PremiumRepository 
          return (T) AppModule_ProvidePremiumRepositoryFactory.providePremiumRepository(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 23: // EmojiStatusRepository 
          return (T) AppModule_ProvideEmojiStatusRepositoryFactory.provideEmojiStatusRepository(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 24: // AuthApi 
          return (T) AppModule_ProvideAuthApiFactory.provideAuthApi(singletonCImpl.provideRetrofitProvider.get());

          case 25: // PushTransportPreferenceStore 
          // Needs only the Context. MainActivity, the push orchestrator and the transport switcher
          // all read this one store.
          return (T) AppModule_ProvidePushTransportPreferenceStoreFactory.providePushTransportPreferenceStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 26: // ChatSyncManager 
          return (T) AppModule_ProvideChatSyncManagerFactory.provideChatSyncManager(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 27: // OutboxWorker 
          return (T) AppModule_ProvideOutboxWorkerFactory.provideOutboxWorker(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 28: // WallpaperRepository 
          return (T) AppModule_ProvideWallpaperRepositoryFactory.provideWallpaperRepository(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 29: // MediaDownloadManager 
          // The download manager comes from the runtime. The same instance is shared by the video
          // MediaSource.Factory and ChatDetailViewModel.
          return (T) MediaDownloadModule_ProvideMediaDownloadManagerFactory.provideMediaDownloadManager(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 30: // MediaSource.Factory 
          // Combines the shared video cache, the token provider and the download manager. Building
          // the factory first time triggers the cache (31), the token chain (6 to 8) and, through
          // case 29, the runtime.
          return (T) VideoCacheModule_ProvideVideoMediaSourceFactoryFactory.provideVideoMediaSourceFactory(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideVideoCacheProvider.get(), singletonCImpl.provideTokenProvider.get(), singletonCImpl.provideMediaDownloadManagerProvider.get());

          case 31: // SimpleCache 
          // The cache depends only on the Context. Because it is cached, repeated requests never
          // open a second SimpleCache from this root.
          return (T) VideoCacheModule_ProvideVideoCacheFactory.provideVideoCache(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 32: // ContactInboxState 
          // Takes no arguments. The DoubleCheck wrapper alone is what makes all consumers share
          // one instance.
          return (T) new ContactInboxState();

          case 33: // UserSessionWiper 
          // Depends on the database, sync manager, profile and call history repositories and the
          // logger, so constructing the wiper builds the chat runtime. MainActivity, every
          // AuthRepository and DeleteAccountViewModel all hold this one instance.
          return (T) new UserSessionWiper(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideAppChatDatabaseProvider.get(), singletonCImpl.provideChatSyncManagerProvider.get(), singletonCImpl.provideProfileRepositoryProvider.get(), singletonCImpl.provideCallHistoryRepositoryProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

          case 34: // ProfileRepository 
          // The profile repository combines the auth API with the runtime and the logger. Premium
          // and profile view models and the session wiper share it.
          return (T) AppModule_ProvideProfileRepositoryFactory.provideProfileRepository(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideChatCoreRuntimeProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

          case 35: // CallHistoryRepository 
          // Built from the call API, the runtime and the logger. RecentCallsViewModel and the
          // session wiper share this instance.
          return (T) AppModule_ProvideCallHistoryRepositoryFactory.provideCallHistoryRepository(singletonCImpl.provideCallApiProvider.get(), singletonCImpl.provideChatCoreRuntimeProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

          case 36: // ChatRepository 
          return (T) AppModule_ProvideChatRepositoryFactory.provideChatRepository(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 37: // ChatOutbox 
          return (T) AppModule_ProvideChatOutboxFactory.provideChatOutbox(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 38: // DevicesApi 
          return (T) AppModule_ProvideDevicesApiFactory.provideDevicesApi(singletonCImpl.provideRetrofitProvider.get());

          case 39: // FamilyRepository 
          // FamilyRepository is constructed directly around FamilyApi from case 40. Auth, chats,
          // chat detail, group creation, dashboard and link code all see the same repository.
          return (T) new FamilyRepository(singletonCImpl.provideFamilyApiProvider.get());

          case 40: // FamilyApi 
          return (T) AppModule_ProvideFamilyApiFactory.provideFamilyApi(singletonCImpl.provideRetrofitProvider.get());

          case 41: // ContactRepository 
          // Combines the contact API with the application Context. The same repository reaches
          // AuthRepository and the chat, contact, inbox, approvals and group view models.
          return (T) new ContactRepository(singletonCImpl.provideContactApiProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 42: // ContactApi 
          return (T) AppModule_ProvideContactApiFactory.provideContactApi(singletonCImpl.provideRetrofitProvider.get());

          case 43: // AuthPrefetchHolder 
          // Takes no arguments. It is shared between every AuthRepository and ChatsViewModel.
          return (T) new AuthPrefetchHolder();

          case 44: // AppIconManager 
          // Needs only the Context and the logger. AppIconViewModel is its only consumer shown
          // here.
          return (T) new AppIconManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideLogCollectorProvider.get());

          case 45: // BotRepository 
          return (T) new BotRepository(singletonCImpl.provideBotApiProvider.get());

          case 46: // BotApi 
          return (T) AppModule_ProvideBotApiFactory.provideBotApi(singletonCImpl.provideRetrofitProvider.get());

          case 47: // ChatApi 
          // Unlike the Retrofit-based APIs, ChatApi is produced directly from the runtime.
          return (T) AppModule_ProvideChatApiFactory.provideChatApi(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 48: // ChatScrollPositionStore 
          return (T) ChatDatabaseModule_ProvideChatScrollPositionStoreFactory.provideChatScrollPositionStore(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 49: // MediaArchiver 
          return (T) MediaDownloadModule_ProvidePublicMediaArchiverFactory.providePublicMediaArchiver(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 50: // MediaReceiptSender 
          return (T) MediaDownloadModule_ProvideMediaReceiptSenderFactory.provideMediaReceiptSender(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 51: // ScheduledMessageRepository 
          return (T) AppModule_ProvideScheduledMessageRepositoryFactory.provideScheduledMessageRepository(singletonCImpl.provideChatCoreRuntimeProvider.get());

          case 52: // PushOnboardingOrchestrator 
          // Combines the capability probe (case 53), the transport preference store (case 25) and
          // the logger. The probe is the same instance that ParentPushSelfCheck receives.
          return (T) AppModule_ProvidePushOnboardingOrchestratorFactory.providePushOnboardingOrchestrator(singletonCImpl.providePushCapabilityProbeProvider.get(), singletonCImpl.providePushTransportPreferenceStoreProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

          case 53: // PushCapabilityProbe 
          return (T) AppModule_ProvidePushCapabilityProbeFactory.providePushCapabilityProbe(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideLogCollectorProvider.get());

          case 54: // ParentPushTransportSwitcher 
          // Built from the Context, TokenManager, auth API, logger and preference store.
          // PushOnboardingViewModel is its consumer here.
          return (T) new ParentPushTransportSwitcher(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideLogCollectorProvider.get(), singletonCImpl.providePushTransportPreferenceStoreProvider.get());

          case 55: // ParentPushSelfCheck 
          // Shares TokenManager, the auth API and the probe with the other push objects, so all
          // three observe the same underlying instances.
          return (T) new ParentPushSelfCheck(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideLogCollectorProvider.get(), singletonCImpl.providePushCapabilityProbeProvider.get());

          // Reached only if an id in initialize has no case here. It fails loudly with that id
          // instead of returning null.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Builds a retained component under the root. The SavedStateHandleHolder is mandatory: null
  // raises NullPointerException at the setter, and absence raises IllegalStateException at
  // build().
  private static final class ActivityRetainedCBuilder implements SelnenorApp_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public SelnenorApp_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // A component created per ViewModelCBuilder.build(). It keeps the SavedStateHandle and one
  // provider for each of the 26 view model types. None of these providers is wrapped in
  // DoubleCheck, so every get() constructs a new view model; any reuse must come from whoever
  // stores the result.
  private static final class ViewModelCImpl extends SelnenorApp_HiltComponents.ViewModelC {
    /**
     * Read by the auth, chat detail, privacy exceptions, user profile and wallpaper cases. It is
     * the same handle for every view model built from this component.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    private Provider<AppIconViewModel> appIconViewModelProvider;

    private Provider<AuthViewModel> authViewModelProvider;

    private Provider<BlockedUsersViewModel> blockedUsersViewModelProvider;

    private Provider<BotsViewModel> botsViewModelProvider;

    private Provider<ChatDetailViewModel> chatDetailViewModelProvider;

    private Provider<ChatsViewModel> chatsViewModelProvider;

    private Provider<ContactInboxViewModel> contactInboxViewModelProvider;

    private Provider<ContactsViewModel> contactsViewModelProvider;

    private Provider<CreateGroupViewModel> createGroupViewModelProvider;

    private Provider<DashboardViewModel> dashboardViewModelProvider;

    private Provider<DeleteAccountViewModel> deleteAccountViewModelProvider;

    private Provider<DevicesViewModel> devicesViewModelProvider;

    private Provider<EmojiStatusViewModel> emojiStatusViewModelProvider;

    private Provider<ForwardPickerViewModel> forwardPickerViewModelProvider;

    private Provider<GuardianApprovalsViewModel> guardianApprovalsViewModelProvider;

    private Provider<LinkCodeViewModel> linkCodeViewModelProvider;

    private Provider<OnboardingViewModel> onboardingViewModelProvider;

    private Provider<PremiumViewModel> premiumViewModelProvider;

    private Provider<PrivacyExceptionsViewModel> privacyExceptionsViewModelProvider;

    private Provider<PrivacyViewModel> privacyViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<PushOnboardingViewModel> pushOnboardingViewModelProvider;

    private Provider<RecentCallsViewModel> recentCallsViewModelProvider;

    private Provider<UserDiscoveryViewModel> userDiscoveryViewModelProvider;

    private Provider<UserProfileViewModel> userProfileViewModelProvider;

    private Provider<WallpaperViewModel> wallpaperViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);
    }

    /**
     * Same construction as ActivityCImpl.authRepository(). Each AuthViewModel gets its own
     * AuthRepository, but over the root's shared singletons.
     */
    private AuthRepository authRepository() {
      return new AuthRepository(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.userSessionWiperProvider.get(), singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.provideChatSyncManagerProvider.get(), singletonCImpl.provideChatPrefetchManagerProvider.get(), singletonCImpl.familyRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.authPrefetchHolderProvider.get(), singletonCImpl.provideLogCollectorProvider.get());
    }

    /**
     * Ids 0 to 25 follow the alphabetical order of the class names and must match the cases below.
     * A field paired with the wrong id would hand out a different view model type, which would
     * fail only at the caller's cast.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.appIconViewModelProvider = new SwitchingProvider<AppIconViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.authViewModelProvider = new SwitchingProvider<AuthViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.blockedUsersViewModelProvider = new SwitchingProvider<BlockedUsersViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.botsViewModelProvider = new SwitchingProvider<BotsViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.chatDetailViewModelProvider = new SwitchingProvider<ChatDetailViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.chatsViewModelProvider = new SwitchingProvider<ChatsViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.contactInboxViewModelProvider = new SwitchingProvider<ContactInboxViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.contactsViewModelProvider = new SwitchingProvider<ContactsViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.createGroupViewModelProvider = new SwitchingProvider<CreateGroupViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.dashboardViewModelProvider = new SwitchingProvider<DashboardViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.deleteAccountViewModelProvider = new SwitchingProvider<DeleteAccountViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.devicesViewModelProvider = new SwitchingProvider<DevicesViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.emojiStatusViewModelProvider = new SwitchingProvider<EmojiStatusViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.forwardPickerViewModelProvider = new SwitchingProvider<ForwardPickerViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.guardianApprovalsViewModelProvider = new SwitchingProvider<GuardianApprovalsViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.linkCodeViewModelProvider = new SwitchingProvider<LinkCodeViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.onboardingViewModelProvider = new SwitchingProvider<OnboardingViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.premiumViewModelProvider = new SwitchingProvider<PremiumViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.privacyExceptionsViewModelProvider = new SwitchingProvider<PrivacyExceptionsViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.privacyViewModelProvider = new SwitchingProvider<PrivacyViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.profileViewModelProvider = new SwitchingProvider<ProfileViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
      this.pushOnboardingViewModelProvider = new SwitchingProvider<PushOnboardingViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 21);
      this.recentCallsViewModelProvider = new SwitchingProvider<RecentCallsViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 22);
      this.userDiscoveryViewModelProvider = new SwitchingProvider<UserDiscoveryViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 23);
      this.userProfileViewModelProvider = new SwitchingProvider<UserProfileViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 24);
      this.wallpaperViewModelProvider = new SwitchingProvider<WallpaperViewModel>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 25);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // The raw (Provider) casts widen each typed provider to fit the Provider<ViewModel> value
      // type. The key set mirrors ActivityCImpl.getViewModelKeys name for name, and the expected
      // size of 26 matches the put calls; a repeated key would make build() throw.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(26).put(LazyClassKeyProvider.ru_selnenor_appicon_AppIconViewModel, ((Provider) appIconViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_auth_AuthViewModel, ((Provider) authViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_settings_BlockedUsersViewModel, ((Provider) blockedUsersViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_bots_BotsViewModel, ((Provider) botsViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ChatDetailViewModel, ((Provider) chatDetailViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ChatsViewModel, ((Provider) chatsViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ContactInboxViewModel, ((Provider) contactInboxViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ContactsViewModel, ((Provider) contactsViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_CreateGroupViewModel, ((Provider) createGroupViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_dashboard_DashboardViewModel, ((Provider) dashboardViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_settings_DeleteAccountViewModel, ((Provider) deleteAccountViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_settings_DevicesViewModel, ((Provider) devicesViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_profile_EmojiStatusViewModel, ((Provider) emojiStatusViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_ForwardPickerViewModel, ((Provider) forwardPickerViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_GuardianApprovalsViewModel, ((Provider) guardianApprovalsViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_linkcode_LinkCodeViewModel, ((Provider) linkCodeViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_onboarding_OnboardingViewModel, ((Provider) onboardingViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_premium_PremiumViewModel, ((Provider) premiumViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_privacy_PrivacyExceptionsViewModel, ((Provider) privacyExceptionsViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_privacy_PrivacyViewModel, ((Provider) privacyViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_profile_ProfileViewModel, ((Provider) profileViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_push_PushOnboardingViewModel, ((Provider) pushOnboardingViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_calls_RecentCallsViewModel, ((Provider) recentCallsViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_UserDiscoveryViewModel, ((Provider) userDiscoveryViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_chats_UserProfileViewModel, ((Provider) userProfileViewModelProvider)).put(LazyClassKeyProvider.ru_selnenor_ui_wallpaper_WallpaperViewModel, ((Provider) wallpaperViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Empty: no view model here takes assisted arguments, so nothing is registered in this map.
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Works like the root's switcher but builds view models. It reads root providers through
     * singletonCImpl and the per-instance handle and AuthRepository through viewModelCImpl.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // Everything a constructor throws, checked or not, is caught and passed to rethrow$. It
        // therefore leaves get() unchanged even though get() declares no checked exceptions.
        try {
          switch (id) {
            case 0: // ru.selnenor.appicon.AppIconViewModel 
            // Uses the shared icon manager, premium repository and logger. Each AppIconViewModel
            // is new, but its three collaborators are not.
            return (T) new AppIconViewModel(singletonCImpl.appIconManagerProvider.get(), singletonCImpl.providePremiumRepositoryProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 1: // ru.selnenor.ui.auth.AuthViewModel 
            // The AuthRepository is built fresh for this view model. The SavedStateHandle is the
            // one given to this component's builder.
            return (T) new AuthViewModel(viewModelCImpl.authRepository(), viewModelCImpl.savedStateHandle);

            case 2: // ru.selnenor.ui.settings.BlockedUsersViewModel 
            // Uses the contact API directly rather than ContactRepository, plus the shared logger.
            return (T) new BlockedUsersViewModel(singletonCImpl.provideContactApiProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 3: // ru.selnenor.ui.bots.BotsViewModel 
            return (T) new BotsViewModel(singletonCImpl.botRepositoryProvider.get(), singletonCImpl.provideChatRepositoryProvider.get());

            case 4: // ru.selnenor.ui.chats.ChatDetailViewModel 
            // The widest constructor, with 23 arguments. chatDao() and messageTranslationDao() are
            // fetched anew per view model. All other arguments except the Context and
            // SavedStateHandle are root singletons, so opening the first chat screen can trigger
            // building the runtime, call stack, media stack and repositories.
            return (T) new ChatDetailViewModel(singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.botRepositoryProvider.get(), singletonCImpl.familyRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.provideChatApiProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.provideMessageWriterProvider.get(), singletonCImpl.provideChatScrollPositionStoreProvider.get(), singletonCImpl.provideChatPrefetchManagerProvider.get(), singletonCImpl.provideChatSyncManagerProvider.get(), singletonCImpl.provideMediaDownloadManagerProvider.get(), singletonCImpl.providePublicMediaArchiverProvider.get(), singletonCImpl.provideMediaReceiptSenderProvider.get(), singletonCImpl.providePremiumRepositoryProvider.get(), singletonCImpl.provideWallpaperRepositoryProvider.get(), singletonCImpl.chatDao(), singletonCImpl.messageTranslationDao(), singletonCImpl.provideScheduledMessageRepositoryProvider.get(), singletonCImpl.provideChatOutboxProvider.get(), singletonCImpl.provideCallUiHostProvider.get(), singletonCImpl.provideLogCollectorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), viewModelCImpl.savedStateHandle);

            case 5: // ru.selnenor.ui.chats.ChatsViewModel 
            // Takes 11 arguments, including the shared ContactInboxState and AuthPrefetchHolder
            // that MainActivity and AuthRepository also hold.
            return (T) new ChatsViewModel(singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.familyRepositoryProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.contactInboxStateProvider.get(), singletonCImpl.provideLogCollectorProvider.get(), singletonCImpl.provideChatSyncManagerProvider.get(), singletonCImpl.provideChatPrefetchManagerProvider.get(), singletonCImpl.authPrefetchHolderProvider.get(), singletonCImpl.provideChatFolderRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            case 6: // ru.selnenor.ui.chats.ContactInboxViewModel 
            return (T) new ContactInboxViewModel(singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.contactInboxStateProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 7: // ru.selnenor.ui.chats.ContactsViewModel 
            return (T) new ContactsViewModel(singletonCImpl.provideLogCollectorProvider.get(), singletonCImpl.contactRepositoryProvider.get());

            case 8: // ru.selnenor.ui.chats.CreateGroupViewModel 
            // Group creation combines the chat API and repository with the token manager, family
            // and contact repositories, and the logger.
            return (T) new CreateGroupViewModel(singletonCImpl.provideChatApiProvider.get(), singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.familyRepositoryProvider.get(), singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 9: // ru.selnenor.ui.dashboard.DashboardViewModel 
            // Needs only FamilyRepository and the Context. FamilyApi comes from Retrofit, though,
            // so the first dashboard can still build the runtime.
            return (T) new DashboardViewModel(singletonCImpl.familyRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

            case 10: // ru.selnenor.ui.settings.DeleteAccountViewModel 
            // Receives the shared session wiper, the same one MainActivity and AuthRepository use.
            return (T) new DeleteAccountViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.userSessionWiperProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 11: // ru.selnenor.ui.settings.DevicesViewModel 
            return (T) new DevicesViewModel(singletonCImpl.provideDevicesApiProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 12: // ru.selnenor.ui.profile.EmojiStatusViewModel 
            return (T) new EmojiStatusViewModel(singletonCImpl.provideEmojiStatusRepositoryProvider.get(), singletonCImpl.providePremiumRepositoryProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 13: // ru.selnenor.ui.chats.ForwardPickerViewModel 
            return (T) new ForwardPickerViewModel(singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 14: // ru.selnenor.ui.chats.GuardianApprovalsViewModel 
            return (T) new GuardianApprovalsViewModel(singletonCImpl.contactRepositoryProvider.get(), singletonCImpl.contactInboxStateProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 15: // ru.selnenor.ui.linkcode.LinkCodeViewModel 
            // Its only dependency is the shared FamilyRepository.
            return (T) new LinkCodeViewModel(singletonCImpl.familyRepositoryProvider.get());

            case 16: // ru.selnenor.ui.onboarding.OnboardingViewModel 
            // Onboarding uses the auth API and the token manager directly, without an
            // AuthRepository.
            return (T) new OnboardingViewModel(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 17: // ru.selnenor.ui.premium.PremiumViewModel 
            return (T) new PremiumViewModel(singletonCImpl.providePremiumRepositoryProvider.get(), singletonCImpl.provideProfileRepositoryProvider.get(), singletonCImpl.tokenManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideLogCollectorProvider.get());

            case 18: // ru.selnenor.ui.privacy.PrivacyExceptionsViewModel 
            // Needs both the auth and contact APIs, the premium repository, the logger and this
            // component's SavedStateHandle.
            return (T) new PrivacyExceptionsViewModel(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideContactApiProvider.get(), singletonCImpl.providePremiumRepositoryProvider.get(), singletonCImpl.provideLogCollectorProvider.get(), viewModelCImpl.savedStateHandle);

            case 19: // ru.selnenor.ui.privacy.PrivacyViewModel 
            return (T) new PrivacyViewModel(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 20: // ru.selnenor.ui.profile.ProfileViewModel 
            return (T) new ProfileViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.providePremiumRepositoryProvider.get(), singletonCImpl.provideEmojiStatusRepositoryProvider.get(), singletonCImpl.provideProfileRepositoryProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 21: // ru.selnenor.ui.push.PushOnboardingViewModel 
            // Ties together the orchestrator, transport switcher and self-check, which share one
            // probe and one preference store, plus the logger.
            return (T) new PushOnboardingViewModel(singletonCImpl.providePushOnboardingOrchestratorProvider.get(), singletonCImpl.parentPushTransportSwitcherProvider.get(), singletonCImpl.parentPushSelfCheckProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 22: // ru.selnenor.ui.calls.RecentCallsViewModel 
            // Its only dependency is the shared call history repository.
            return (T) new RecentCallsViewModel(singletonCImpl.provideCallHistoryRepositoryProvider.get());

            case 23: // ru.selnenor.ui.chats.UserDiscoveryViewModel 
            return (T) new UserDiscoveryViewModel(singletonCImpl.provideChatApiProvider.get(), singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.provideLogCollectorProvider.get());

            case 24: // ru.selnenor.ui.chats.UserProfileViewModel 
            // Uses the media receipt sender and the chat repository, plus this component's
            // SavedStateHandle.
            return (T) new UserProfileViewModel(singletonCImpl.provideChatRepositoryProvider.get(), singletonCImpl.tokenManagerProvider.get(), singletonCImpl.provideMediaReceiptSenderProvider.get(), singletonCImpl.provideLogCollectorProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), viewModelCImpl.savedStateHandle);

            case 25: // ru.selnenor.ui.wallpaper.WallpaperViewModel 
            // Fetches a chat DAO at construction, like ChatDetailViewModel, along with the
            // wallpaper and premium repositories and the SavedStateHandle.
            return (T) new WallpaperViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideWallpaperRepositoryProvider.get(), singletonCImpl.providePremiumRepositoryProvider.get(), singletonCImpl.chatDao(), singletonCImpl.provideLogCollectorProvider.get(), viewModelCImpl.savedStateHandle);

            // An id without a case throws AssertionError. It is caught just below and passed
            // through rethrow$ unchanged.
            default: throw new AssertionError(id);
          }
        } catch (Throwable undeclared$) {
          // rethrow$ always throws, so this statement never completes. The throw keyword only lets
          // get() end here without a return value.
          throw rethrow$(undeclared$);
        }
      }

      // Rethrows checked exceptions from view model constructors without wrapping them.
      private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so the caught
        // Throwable is thrown as the same object with its own type.
        throw (T) thrown;
      }
    }

    /**
     * Separate copy of the activity-level name table, backing getHiltViewModelMap. Adding or
     * renaming a view model requires the change in both copies and a new SwitchingProvider case.
     */
    private static final class LazyClassKeyProvider {
      static String ru_selnenor_ui_chats_ChatsViewModel = "ru.selnenor.ui.chats.ChatsViewModel";

      static String ru_selnenor_ui_chats_CreateGroupViewModel = "ru.selnenor.ui.chats.CreateGroupViewModel";

      static String ru_selnenor_ui_settings_DeleteAccountViewModel = "ru.selnenor.ui.settings.DeleteAccountViewModel";

      static String ru_selnenor_appicon_AppIconViewModel = "ru.selnenor.appicon.AppIconViewModel";

      static String ru_selnenor_ui_push_PushOnboardingViewModel = "ru.selnenor.ui.push.PushOnboardingViewModel";

      static String ru_selnenor_ui_privacy_PrivacyViewModel = "ru.selnenor.ui.privacy.PrivacyViewModel";

      static String ru_selnenor_ui_profile_EmojiStatusViewModel = "ru.selnenor.ui.profile.EmojiStatusViewModel";

      static String ru_selnenor_ui_onboarding_OnboardingViewModel = "ru.selnenor.ui.onboarding.OnboardingViewModel";

      static String ru_selnenor_ui_wallpaper_WallpaperViewModel = "ru.selnenor.ui.wallpaper.WallpaperViewModel";

      static String ru_selnenor_ui_premium_PremiumViewModel = "ru.selnenor.ui.premium.PremiumViewModel";

      static String ru_selnenor_ui_calls_RecentCallsViewModel = "ru.selnenor.ui.calls.RecentCallsViewModel";

      static String ru_selnenor_ui_linkcode_LinkCodeViewModel = "ru.selnenor.ui.linkcode.LinkCodeViewModel";

      static String ru_selnenor_ui_chats_UserDiscoveryViewModel = "ru.selnenor.ui.chats.UserDiscoveryViewModel";

      static String ru_selnenor_ui_chats_GuardianApprovalsViewModel = "ru.selnenor.ui.chats.GuardianApprovalsViewModel";

      static String ru_selnenor_ui_privacy_PrivacyExceptionsViewModel = "ru.selnenor.ui.privacy.PrivacyExceptionsViewModel";

      static String ru_selnenor_ui_bots_BotsViewModel = "ru.selnenor.ui.bots.BotsViewModel";

      static String ru_selnenor_ui_auth_AuthViewModel = "ru.selnenor.ui.auth.AuthViewModel";

      static String ru_selnenor_ui_profile_ProfileViewModel = "ru.selnenor.ui.profile.ProfileViewModel";

      static String ru_selnenor_ui_chats_UserProfileViewModel = "ru.selnenor.ui.chats.UserProfileViewModel";

      static String ru_selnenor_ui_chats_ContactInboxViewModel = "ru.selnenor.ui.chats.ContactInboxViewModel";

      static String ru_selnenor_ui_dashboard_DashboardViewModel = "ru.selnenor.ui.dashboard.DashboardViewModel";

      static String ru_selnenor_ui_settings_BlockedUsersViewModel = "ru.selnenor.ui.settings.BlockedUsersViewModel";

      static String ru_selnenor_ui_chats_ChatDetailViewModel = "ru.selnenor.ui.chats.ChatDetailViewModel";

      static String ru_selnenor_ui_settings_DevicesViewModel = "ru.selnenor.ui.settings.DevicesViewModel";

      static String ru_selnenor_ui_chats_ContactsViewModel = "ru.selnenor.ui.chats.ContactsViewModel";

      static String ru_selnenor_ui_chats_ForwardPickerViewModel = "ru.selnenor.ui.chats.ForwardPickerViewModel";

      @KeepFieldType
      ChatsViewModel chatsViewModel;

      @KeepFieldType
      CreateGroupViewModel createGroupViewModel;

      @KeepFieldType
      DeleteAccountViewModel deleteAccountViewModel;

      @KeepFieldType
      AppIconViewModel appIconViewModel;

      @KeepFieldType
      PushOnboardingViewModel pushOnboardingViewModel;

      @KeepFieldType
      PrivacyViewModel privacyViewModel;

      @KeepFieldType
      EmojiStatusViewModel emojiStatusViewModel;

      @KeepFieldType
      OnboardingViewModel onboardingViewModel;

      @KeepFieldType
      WallpaperViewModel wallpaperViewModel;

      @KeepFieldType
      PremiumViewModel premiumViewModel;

      @KeepFieldType
      RecentCallsViewModel recentCallsViewModel;

      @KeepFieldType
      LinkCodeViewModel linkCodeViewModel;

      @KeepFieldType
      UserDiscoveryViewModel userDiscoveryViewModel;

      @KeepFieldType
      GuardianApprovalsViewModel guardianApprovalsViewModel;

      @KeepFieldType
      PrivacyExceptionsViewModel privacyExceptionsViewModel;

      @KeepFieldType
      BotsViewModel botsViewModel;

      @KeepFieldType
      AuthViewModel authViewModel;

      @KeepFieldType
      ProfileViewModel profileViewModel;

      @KeepFieldType
      UserProfileViewModel userProfileViewModel;

      @KeepFieldType
      ContactInboxViewModel contactInboxViewModel;

      @KeepFieldType
      DashboardViewModel dashboardViewModel;

      @KeepFieldType
      BlockedUsersViewModel blockedUsersViewModel;

      @KeepFieldType
      ChatDetailViewModel chatDetailViewModel;

      @KeepFieldType
      DevicesViewModel devicesViewModel;

      @KeepFieldType
      ContactsViewModel contactsViewModel;

      @KeepFieldType
      ForwardPickerViewModel forwardPickerViewModel;
    }
  }
}
