/*
 * Stores the given left-handed flag through the settings repository's setLeftHanded.
 */
package com.garsavik.android

import com.garsavik.android.services.GameSettingsRepository

internal suspend fun applyLeftHanded(repository: GameSettingsRepository, enabled: Boolean) {
    repository.setLeftHanded(enabled)
}
