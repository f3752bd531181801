/*
 * Builds a Dagger component tree for the application: SingletonC is the root, and each small
 * builder module below adds one child component to the component that installs it. SingletonC
 * installs the builders for ActivityRetainedC and ServiceC. ActivityRetainedC installs the
 * builders for ActivityC and ViewModelC, ActivityC those for FragmentC and ViewC, and FragmentC
 * the one for ViewWithFragmentC. Each child can use every binding of its ancestors, and its scope
 * annotation ties scoped bindings to that component's lifetime. Each @Binds method exposes a
 * child's concrete Builder as Hilt's generic builder type, because Hilt's component managers ask
 * for the generic type through entry points.
 */
package ru.selnenor;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import javax.inject.Singleton;

import ru.selnenor.appicon.AppIconViewModel_HiltModules;
import ru.selnenor.data.media.MediaDownloadManagerEntryPoint;
import ru.selnenor.data.media.MediaDownloadModule;
import ru.selnenor.data.media.VideoCacheModule;
import ru.selnenor.data.media.VideoMediaSourceEntryPoint;
import ru.selnenor.data.push.ParentPushPayloadHandler;
import ru.selnenor.debug.MediaStreamingTestActivity_GeneratedInjector;
import ru.selnenor.di.AppModule;
import ru.selnenor.di.ChatDatabaseModule;
import ru.selnenor.di.CoilModule;
import ru.selnenor.service.ParentFirebaseMessagingService;
import ru.selnenor.service.ParentRuStoreMessagingService;
import ru.selnenor.ui.auth.AuthViewModel_HiltModules;
import ru.selnenor.ui.bots.BotsViewModel_HiltModules;
import ru.selnenor.ui.calls.RecentCallsViewModel_HiltModules;
import ru.selnenor.ui.chats.ChatDetailViewModel_HiltModules;
import ru.selnenor.ui.chats.ChatsViewModel_HiltModules;
import ru.selnenor.ui.chats.ContactInboxViewModel_HiltModules;
import ru.selnenor.ui.chats.ContactsViewModel_HiltModules;
import ru.selnenor.ui.chats.CreateGroupViewModel_HiltModules;
import ru.selnenor.ui.chats.ForwardPickerViewModel_HiltModules;
import ru.selnenor.ui.chats.GuardianApprovalsViewModel_HiltModules;
import ru.selnenor.ui.chats.UserDiscoveryViewModel_HiltModules;
import ru.selnenor.ui.chats.UserProfileViewModel_HiltModules;
import ru.selnenor.ui.dashboard.DashboardViewModel_HiltModules;
import ru.selnenor.ui.linkcode.LinkCodeViewModel_HiltModules;
import ru.selnenor.ui.onboarding.OnboardingViewModel_HiltModules;
import ru.selnenor.ui.premium.PremiumViewModel_HiltModules;
import ru.selnenor.ui.privacy.PrivacyExceptionsViewModel_HiltModules;
import ru.selnenor.ui.privacy.PrivacyViewModel_HiltModules;
import ru.selnenor.ui.profile.EmojiStatusViewModel_HiltModules;
import ru.selnenor.ui.profile.ProfileViewModel_HiltModules;
import ru.selnenor.ui.push.PushOnboardingViewModel_HiltModules;
import ru.selnenor.ui.settings.BlockedUsersViewModel_HiltModules;
import ru.selnenor.ui.settings.DeleteAccountViewModel_HiltModules;
import ru.selnenor.ui.settings.DevicesViewModel_HiltModules;
import ru.selnenor.ui.wallpaper.WallpaperViewModel_HiltModules;

/**
 * Declares the component tree for SelnenorApp. DaggerSelnenorApp_HiltComponents_SingletonC
 * implements every class here. A component's supertypes list the injector and entry point
 * interfaces it must answer. Hilt's runtime casts components to those interfaces, so a missing
 * supertype only shows up at run time, as a ClassCastException.
 */
public final class SelnenorApp_HiltComponents {
  /**
   * The class only holds the nested component and module types and is never instantiated.
   */
  private SelnenorApp_HiltComponents() {
  }

  @Module(
      subcomponents = ServiceC.class
  )
  @DisableInstallInCheck
  abstract interface ServiceCBuilderModule {
    /**
     * ServiceComponentManager asks for a ServiceComponentBuilder through
     * ServiceComponentBuilderEntryPoint on SingletonC, and this alias lets Dagger answer that
     * request with ServiceC's own builder.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, so the retained component is a child of the root and can use every
   * singleton binding.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  @DisableInstallInCheck
  abstract interface ActivityRetainedCBuilderModule {
    /**
     * Answers
     * HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
     * which SingletonC lists as a supertype.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each activity component is a child of the retained one and
   * can use its bindings and the ViewModel key set held there.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  @DisableInstallInCheck
  abstract interface ActivityCBuilderModule {
    /**
     * Answers ActivityComponentManager.ActivityComponentBuilderEntryPoint on ActivityRetainedC,
     * which is how an activity obtains the builder for its own component.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @Module(
      subcomponents = ViewModelC.class
  )
  @DisableInstallInCheck
  abstract interface ViewModelCBuilderModule {
    /**
     * HiltViewModelFactory reaches this builder through the activity component's
     * HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint. That works because ActivityC
     * inherits the binding from its retained parent.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, so each view component is a child of the activity component.
   */
  @Module(
      subcomponents = ViewC.class
  )
  @DisableInstallInCheck
  abstract interface ViewCBuilderModule {
    /**
     * Answers ViewComponentManager.ViewComponentBuilderEntryPoint, which ActivityC lists as a
     * supertype.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, so fragment components sit below the activity component and can use
   * activity-scoped bindings.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  @DisableInstallInCheck
  abstract interface FragmentCBuilderModule {
    /**
     * Answers FragmentComponentManager.FragmentComponentBuilderEntryPoint on ActivityC.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentC, so views created inside a fragment get a component below that
   * fragment's component.
   */
  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  @DisableInstallInCheck
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Answers ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, which FragmentC
     * lists as a supertype.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * The root component. Its supertypes are the application injector, Hilt's own singleton entry
   * points and every @EntryPoint interface installed in SingletonComponent. EntryPointAccessors
   * casts this component to the requested interface, so each of them must be listed here.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ChatDatabaseModule.class,
          CoilModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          MediaDownloadModule.class,
          VideoCacheModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements SelnenorApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent,
      MediaDownloadManagerEntryPoint,
      VideoMediaSourceEntryPoint,
      ParentPushPayloadHandler.PayloadEntryPoint,
      SelnenorApp.AppLogEntryPoint,
      SelnenorApp.CallUiEntryPoint,
      SelnenorApp.ChatFolderEntryPoint,
      SelnenorApp.ChatMigrationEntryPoint,
      SelnenorApp.ImageLoaderEntryPoint,
      SelnenorApp.PrefetchEntryPoint,
      SelnenorApp.PremiumEntryPoint,
      SelnenorApp.PushRetryEntryPoint,
      SelnenorApp.SyncEntryPoint,
      SelnenorApp.WallpaperEntryPoint,
      ParentFirebaseMessagingService.FcmEntryPoint,
      ParentRuStoreMessagingService.RuStoreEntryPoint {
  }

  /**
   * No service in the app is an @AndroidEntryPoint, so this component has no injector methods.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent {
    /**
     * Inherits Hilt's service builder methods, which Dagger implements. ServiceCBuilderModule
     * binds it under the ServiceComponentBuilder type.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Every ViewModel's KeyModule is installed here, so the set of ViewModel keys is known to each
   * activity through its retained parent.
   */
  @Subcomponent(
      modules = {
          AppIconViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          BlockedUsersViewModel_HiltModules.KeyModule.class,
          BotsViewModel_HiltModules.KeyModule.class,
          ChatDetailViewModel_HiltModules.KeyModule.class,
          ChatsViewModel_HiltModules.KeyModule.class,
          ContactInboxViewModel_HiltModules.KeyModule.class,
          ContactsViewModel_HiltModules.KeyModule.class,
          CreateGroupViewModel_HiltModules.KeyModule.class,
          DashboardViewModel_HiltModules.KeyModule.class,
          DeleteAccountViewModel_HiltModules.KeyModule.class,
          DevicesViewModel_HiltModules.KeyModule.class,
          EmojiStatusViewModel_HiltModules.KeyModule.class,
          ForwardPickerViewModel_HiltModules.KeyModule.class,
          GuardianApprovalsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          LinkCodeViewModel_HiltModules.KeyModule.class,
          OnboardingViewModel_HiltModules.KeyModule.class,
          PremiumViewModel_HiltModules.KeyModule.class,
          PrivacyExceptionsViewModel_HiltModules.KeyModule.class,
          PrivacyViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          PushOnboardingViewModel_HiltModules.KeyModule.class,
          RecentCallsViewModel_HiltModules.KeyModule.class,
          UserDiscoveryViewModel_HiltModules.KeyModule.class,
          UserProfileViewModel_HiltModules.KeyModule.class,
          WallpaperViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound as ActivityRetainedComponentBuilder. The retained component manager builds one
    // instance per retained activity scope and reuses it, so @ActivityRetainedScoped bindings
    // outlive a single activity instance.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Injects the two @AndroidEntryPoint activities. The Hilt_ base of each activity casts this
   * component to the activity's _GeneratedInjector.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      MediaStreamingTestActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Bound as ActivityComponentBuilder. One ActivityC is built per activity instance, so
    // @ActivityScoped bindings do not survive the activity being recreated.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Every ViewModel's BindsModule is installed here. HiltViewModelFactory reads the ViewModel map
   * through ViewModelFactoriesEntryPoint.
   */
  @Subcomponent(
      modules = {
          AppIconViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          BlockedUsersViewModel_HiltModules.BindsModule.class,
          BotsViewModel_HiltModules.BindsModule.class,
          ChatDetailViewModel_HiltModules.BindsModule.class,
          ChatsViewModel_HiltModules.BindsModule.class,
          ContactInboxViewModel_HiltModules.BindsModule.class,
          ContactsViewModel_HiltModules.BindsModule.class,
          CreateGroupViewModel_HiltModules.BindsModule.class,
          DashboardViewModel_HiltModules.BindsModule.class,
          DeleteAccountViewModel_HiltModules.BindsModule.class,
          DevicesViewModel_HiltModules.BindsModule.class,
          EmojiStatusViewModel_HiltModules.BindsModule.class,
          ForwardPickerViewModel_HiltModules.BindsModule.class,
          GuardianApprovalsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LinkCodeViewModel_HiltModules.BindsModule.class,
          OnboardingViewModel_HiltModules.BindsModule.class,
          PremiumViewModel_HiltModules.BindsModule.class,
          PrivacyExceptionsViewModel_HiltModules.BindsModule.class,
          PrivacyViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          PushOnboardingViewModel_HiltModules.BindsModule.class,
          RecentCallsViewModel_HiltModules.BindsModule.class,
          UserDiscoveryViewModel_HiltModules.BindsModule.class,
          UserProfileViewModel_HiltModules.BindsModule.class,
          WallpaperViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // HiltViewModelFactory builds one ViewModelC per ViewModel instance through this builder, so
    // @ViewModelScoped bindings live exactly as long as that ViewModel.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Has no modules and no injector supertypes of its own, so it exposes only what it inherits from
   * ActivityC and the components above it.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    /**
     * Bound as ViewComponentBuilder by ViewCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * No fragment in the app is an @AndroidEntryPoint, so this component has no injector methods.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Bound as FragmentComponentBuilder, and built once per fragment instance.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Bound as ViewWithFragmentComponentBuilder by ViewWithFragmentCBuilderModule.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}
