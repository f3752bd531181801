/*
 * Supplies ContactInboxState objects for Dagger: one shared factory object, returned by create(),
 * builds a new ContactInboxState on each get() call.
 */
package ru.selnenor.data;

import dagger.internal.Factory;

public final class ContactInboxState_Factory implements Factory<ContactInboxState> {
  @Override
  public ContactInboxState get() {
    return newInstance();
  }

  public static ContactInboxState_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ContactInboxState newInstance() {
    return new ContactInboxState();
  }

  /**
   * The holder class defers building the single factory until create() first reads INSTANCE,
   * relying on JVM class initialization.
   */
  private static final class InstanceHolder {
    private static final ContactInboxState_Factory INSTANCE = new ContactInboxState_Factory();
  }
}
