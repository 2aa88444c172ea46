/*
 * Unregisters a device token by passing its path, with the token embedded, to deleteVoid.
 */
package com.garsavik.android.services

internal suspend fun BabbelApiClient.unregisterDeviceTokenBody(token: String, accessToken: String?) {
    deleteVoid("/notifications/device-tokens/$token", accessToken)
}
