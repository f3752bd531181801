/*
 * Stores the selected push transport, the time it was chosen and an onboarding-done flag in
 * context.dataStore. One-off reads take the current snapshot with first(), while
 * selectedTransportFlow emits the parsed transport again on every store change. setSelected writes
 * all three keys in one edit, and clear removes all three together.
 */
package ru.selnenor.data.push

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import ru.selnenor.data.dataStore
import ru.selnenor.push.core.PushTransport
import ru.selnenor.push.core.selection.PushTransportPreferenceStore
import ru.selnenor.push.core.selection.PushTransportSelection

class ParentPushTransportPreferenceStore(
    private val context: Context,
) : PushTransportPreferenceStore {

    val selectedTransportFlow: Flow<PushTransport?> = context.dataStore.data.map { prefs ->
        PushTransport.fromWireName(prefs[KEY_TRANSPORT])
    }

    override suspend fun getSelection(): PushTransportSelection {
        val prefs = context.dataStore.data.first()
        // A missing key and a stored name that fromWireName cannot map both give NotSelected.
        val transport = prefs[KEY_TRANSPORT] ?: return PushTransportSelection.NotSelected
        val parsed = PushTransport.fromWireName(transport) ?: return PushTransportSelection.NotSelected
        // A selection saved without a timestamp reports 0L as its selection time.
        val selectedAt = prefs[KEY_SELECTED_AT] ?: 0L
        return PushTransportSelection.Selected(parsed, selectedAt)
    }

    override suspend fun setSelected(transport: PushTransport) {
        context.dataStore.edit { prefs ->
            prefs[KEY_TRANSPORT] = transport.wireName
            prefs[KEY_SELECTED_AT] = System.currentTimeMillis()
            // Выбор транспорта означает, что онбординг пройден,
            // поэтому фиксируем флаг вместе с выбором.
            prefs[KEY_ONBOARDING_DONE] = true
        }
    }

    /**
     * This checks only that the transport key is present, so a stored name that getSelection
     * rejects still counts as completed onboarding.
     */
    override suspend fun isOnboardingCompleted(): Boolean {
        val prefs = context.dataStore.data.first()
        // Учитываем оба источника: явный флаг и сам факт выбора.
        return prefs[KEY_ONBOARDING_DONE] == true || prefs[KEY_TRANSPORT] != null
    }

    override suspend fun markOnboardingCompleted() {
        context.dataStore.edit { prefs ->
            prefs[KEY_ONBOARDING_DONE] = true
        }
    }

    /**
     * After this, isOnboardingCompleted returns false because both of its sources are gone.
     */
    override suspend fun clear() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TRANSPORT)
            prefs.remove(KEY_SELECTED_AT)
            prefs.remove(KEY_ONBOARDING_DONE)
        }
    }

    /**
     * These strings are the persisted key names, so renaming one leaves values already saved under
     * the old name unread.
     */
    companion object {
        private val KEY_TRANSPORT = stringPreferencesKey("push_transport_selected")
        private val KEY_SELECTED_AT = longPreferencesKey("push_transport_selected_at")
        private val KEY_ONBOARDING_DONE = booleanPreferencesKey("push_onboarding_done")
    }
}
