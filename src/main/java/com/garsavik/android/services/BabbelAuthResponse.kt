/*
 * Deserializes the backend's auth reply and maps it onto the app's own AuthResponse model.
 */
package com.garsavik.android.services

import com.garsavik.android.models.AuthResponse
import com.garsavik.android.models.User
import kotlinx.serialization.Serializable

/** Fields the backend omits default to null. */
@Serializable
data class BabbelAuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int? = null,
    val user: BabbelUser? = null,
) {
    /**
     * A reply without expiresIn yields 3600; a null user stays null, otherwise only its id and
     * email go into User.
     */
    fun toAuthResponse(): AuthResponse =
        AuthResponse(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresIn = expiresIn ?: 3600,
            user = user?.let { User(id = it.id, email = it.email) },
        )
}
