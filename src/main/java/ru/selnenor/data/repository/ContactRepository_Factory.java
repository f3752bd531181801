/*
 * Supplies ContactRepository instances built from a ContactApi and an Android Context. Each get
 * call takes both values from their own providers and passes them through newInstance.
 */
package ru.selnenor.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.selnenor.data.api.ContactApi;

public final class ContactRepository_Factory implements Factory<ContactRepository> {
  private final Provider<ContactApi> apiProvider;

  private final Provider<Context> contextProvider;

  public ContactRepository_Factory(Provider<ContactApi> apiProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ContactRepository get() {
    // The API provider is read before the Context provider. Each call returns a new
    // ContactRepository, even when both providers hand back the same objects.
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  public static ContactRepository_Factory create(Provider<ContactApi> apiProvider,
      Provider<Context> contextProvider) {
    return new ContactRepository_Factory(apiProvider, contextProvider);
  }

  public static ContactRepository newInstance(ContactApi api, Context context) {
    return new ContactRepository(api, context);
  }
}
