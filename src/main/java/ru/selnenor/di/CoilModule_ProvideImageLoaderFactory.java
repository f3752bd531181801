package ru.selnenor.di;

import android.content.Context;

import coil.ImageLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Builds the Coil ImageLoader from the application Context and the shared OkHttpClient. Every get()
 * builds a new loader; the singleton comes from the component's DoubleCheck.
 */
public final class CoilModule_ProvideImageLoaderFactory implements Factory<ImageLoader> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public CoilModule_ProvideImageLoaderFactory(
      Provider<Context> contextProvider, Provider<OkHttpClient> okHttpClientProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public ImageLoader get() {
    return provideImageLoader(contextProvider.get(), okHttpClientProvider.get());
  }

  public static CoilModule_ProvideImageLoaderFactory create(
      Provider<Context> contextProvider, Provider<OkHttpClient> okHttpClientProvider) {
    return new CoilModule_ProvideImageLoaderFactory(contextProvider, okHttpClientProvider);
  }

  /**
   * A null from CoilModule throws NullPointerException.
   */
  public static ImageLoader provideImageLoader(Context context, OkHttpClient okHttpClient) {
    return Preconditions.checkNotNullFromProvides(CoilModule.INSTANCE.provideImageLoader(context, okHttpClient));
  }
}
