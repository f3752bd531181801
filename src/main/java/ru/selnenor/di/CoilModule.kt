/*
 * Supplies the app's single Coil ImageLoader, built by buildChatImageLoader from the application
 * context and the OkHttpClient bound in the graph.
 */
package ru.selnenor.di

import android.content.Context
import coil.ImageLoader
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import okhttp3.OkHttpClient
import ru.selnenor.chat.ui.util.buildChatImageLoader

/**
 * Hilt-модуль для предоставления ImageLoader из Coil.
 *
 * Регистрируется как @Singleton (один на приложение).
 */
@Module
@InstallIn(SingletonComponent::class)
object CoilModule {

    /**
     * Using the application context rather than an activity keeps this singleton loader from
     * holding a screen's context alive.
     */
    @Provides
    @Singleton
    fun provideImageLoader(
        @ApplicationContext context: Context,
        okHttpClient: OkHttpClient
    ): ImageLoader = buildChatImageLoader(
        context,
        okHttpClient
    )
}
