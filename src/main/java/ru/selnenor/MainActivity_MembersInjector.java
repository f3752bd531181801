/*
 * Dagger's members injector for MainActivity: create or the constructor stores one Provider per
 * field, and injectMembers takes a value from each provider and passes it to the matching static
 * setter. The providers are held, not resolved, until injectMembers runs, and the public static
 * setters can write a single field without an injector instance.
 */
package ru.selnenor;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.selnenor.data.ContactInboxState;
import ru.selnenor.data.TokenManager;
import ru.selnenor.data.api.AuthApi;
import ru.selnenor.data.api.DevicesApi;
import ru.selnenor.data.repository.AuthRepository;
import ru.selnenor.data.session.UserSessionWiper;
import ru.selnenor.platform.core.logging.LogCollector;
import ru.selnenor.push.core.selection.PushTransportPreferenceStore;

/**
 * Fills the eight injected fields of an existing MainActivity and never constructs the activity
 * itself. The fields are Kotlin lateinit properties, so each static injectXxx is a direct write to
 * the public backing field.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * One provider per injected field, in the same order as the fields that injectMembers writes.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AuthApi> authApiProvider;

  private final Provider<TokenManager> tokenManagerProvider;

  private final Provider<LogCollector> logCollectorProvider;

  private final Provider<DevicesApi> devicesApiProvider;

  private final Provider<ContactInboxState> contactInboxStateProvider;

  private final Provider<PushTransportPreferenceStore> pushTransportPreferenceStoreProvider;

  private final Provider<UserSessionWiper> userSessionWiperProvider;

  /**
   * Stores the providers as given; no get() is called here, so no dependency is created before
   * injectMembers.
   */
  public MainActivity_MembersInjector(Provider<AuthRepository> authRepositoryProvider,
      Provider<AuthApi> authApiProvider, Provider<TokenManager> tokenManagerProvider,
      Provider<LogCollector> logCollectorProvider, Provider<DevicesApi> devicesApiProvider,
      Provider<ContactInboxState> contactInboxStateProvider,
      Provider<PushTransportPreferenceStore> pushTransportPreferenceStoreProvider,
      Provider<UserSessionWiper> userSessionWiperProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.authApiProvider = authApiProvider;
    this.tokenManagerProvider = tokenManagerProvider;
    this.logCollectorProvider = logCollectorProvider;
    this.devicesApiProvider = devicesApiProvider;
    this.contactInboxStateProvider = contactInboxStateProvider;
    this.pushTransportPreferenceStoreProvider = pushTransportPreferenceStoreProvider;
    this.userSessionWiperProvider = userSessionWiperProvider;
  }

  /**
   * Static factory with the constructor's parameter order; every parameter type is distinct, so a
   * swapped argument fails to compile.
   */
  public static MembersInjector<MainActivity> create(
      Provider<AuthRepository> authRepositoryProvider, Provider<AuthApi> authApiProvider,
      Provider<TokenManager> tokenManagerProvider, Provider<LogCollector> logCollectorProvider,
      Provider<DevicesApi> devicesApiProvider,
      Provider<ContactInboxState> contactInboxStateProvider,
      Provider<PushTransportPreferenceStore> pushTransportPreferenceStoreProvider,
      Provider<UserSessionWiper> userSessionWiperProvider) {
    return new MainActivity_MembersInjector(authRepositoryProvider, authApiProvider, tokenManagerProvider, logCollectorProvider, devicesApiProvider, contactInboxStateProvider, pushTransportPreferenceStoreProvider, userSessionWiperProvider);
  }

  /**
   * A provider that throws leaves the fields before it set and the fields after it unset.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    // Fields are written in declaration order; every provider is resolved on each call.
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectAuthApi(instance, authApiProvider.get());
    injectTokenManager(instance, tokenManagerProvider.get());
    injectLogCollector(instance, logCollectorProvider.get());
    injectDevicesApi(instance, devicesApiProvider.get());
    injectContactInboxState(instance, contactInboxStateProvider.get());
    injectPushTransportPreferenceStore(instance, pushTransportPreferenceStoreProvider.get());
    injectUserSessionWiper(instance, userSessionWiperProvider.get());
  }

  /**
   * Each setter stores the value as given, with no null check, into one field of the instance.
   */
  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectAuthApi(MainActivity instance, AuthApi authApi) {
    instance.authApi = authApi;
  }

  public static void injectTokenManager(MainActivity instance, TokenManager tokenManager) {
    instance.tokenManager = tokenManager;
  }

  public static void injectLogCollector(MainActivity instance, LogCollector logCollector) {
    instance.logCollector = logCollector;
  }

  public static void injectDevicesApi(MainActivity instance, DevicesApi devicesApi) {
    instance.devicesApi = devicesApi;
  }

  public static void injectContactInboxState(MainActivity instance,
      ContactInboxState contactInboxState) {
    instance.contactInboxState = contactInboxState;
  }

  public static void injectPushTransportPreferenceStore(MainActivity instance,
      PushTransportPreferenceStore pushTransportPreferenceStore) {
    instance.pushTransportPreferenceStore = pushTransportPreferenceStore;
  }

  public static void injectUserSessionWiper(MainActivity instance,
      UserSessionWiper userSessionWiper) {
    instance.userSessionWiper = userSessionWiper;
  }
}
