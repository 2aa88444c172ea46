/*
 * Two synchronization states, PENDING and SYNCED, with no other values.
 */
package com.garsavik.android.models

enum class SyncStatus {
    PENDING,
    SYNCED
}
