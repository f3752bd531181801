package ru.selnenor.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences store: session tokens, push registrations and UI flags
 * ([TokenManager]) and the push transport choice share it.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "selnenor_prefs")
