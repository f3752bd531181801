/*
 * Builds AuthViewModel objects from an AuthRepository and a SavedStateHandle. The factory keeps
 * one provider for each; get() resolves both and passes them to the static newInstance, which can
 * also be called with ready values.
 */
package ru.selnenor.ui.auth;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.repository.AuthRepository;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> repositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repositoryProvider = repositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public AuthViewModel get() {
    // Java evaluates arguments left to right, so the repository is resolved before the handle;
    // each call constructs a new AuthViewModel.
    return newInstance(repositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> repositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new AuthViewModel_Factory(repositoryProvider, savedStateHandleProvider);
  }

  public static AuthViewModel newInstance(AuthRepository repository,
      SavedStateHandle savedStateHandle) {
    return new AuthViewModel(repository, savedStateHandle);
  }
}
