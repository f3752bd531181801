package ru.selnenor;

/**
 * Component hook that injects fields into a MainActivity that has already been created.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
