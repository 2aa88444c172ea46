/*
 * Exposes the game_settings preferences store as a Context extension property.
 */
package com.garsavik.android.services

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.gameSettingsDataStore by preferencesDataStore(name = "game_settings")
