package ru.selnenor;

/**
 * Component hook that Hilt_SelnenorApp calls once, from onCreate, to inject the application.
 */
public interface SelnenorApp_GeneratedInjector {
  void injectSelnenorApp(SelnenorApp selnenorApp);
}
