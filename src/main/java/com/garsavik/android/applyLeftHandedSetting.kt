/*
 * Writes newValue as the left-handed setting through the repository, passing it unchanged.
 */
package com.garsavik.android

import com.garsavik.android.services.GameSettingsRepository

internal suspend fun applyLeftHandedSetting(
    repository: GameSettingsRepository,
    newValue: Boolean,
) {
    repository.setLeftHanded(newValue)
}
