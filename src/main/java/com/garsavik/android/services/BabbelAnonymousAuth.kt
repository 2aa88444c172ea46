package com.garsavik.android.services

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps a single DataStore for this file name; two instances on one file
 * conflict.
 */
private val Context.anonymousBabbelDataStore: DataStore<Preferences> by preferencesDataStore(name = "babbel_anonymous_auth")
