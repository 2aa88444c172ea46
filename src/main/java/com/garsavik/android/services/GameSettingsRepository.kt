/*
 * Stores the left-handed game setting in the game_settings preferences store: leftHanded emits the
 * saved value, or false when none is saved, and setLeftHanded writes a new one.
 */
package com.garsavik.android.services

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class GameSettingsRepository(private val context: Context) {
    val leftHanded: Flow<Boolean> = context.gameSettingsDataStore.data.map { preferences ->
        preferences[LEFT_HANDED] ?: false
    }

    suspend fun setLeftHanded(leftHanded: Boolean) {
        context.gameSettingsDataStore.edit { preferences ->
            preferences[LEFT_HANDED] = leftHanded
        }
    }

    companion object {
        /**
         * Renaming this key leaves earlier saved values unread.
         */
        private val LEFT_HANDED = booleanPreferencesKey("left_handed")
    }
}
