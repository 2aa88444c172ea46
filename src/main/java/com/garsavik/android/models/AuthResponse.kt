package com.garsavik.android.models

/**
 * Session handed out after sign-in; expiresIn is in seconds.
 */
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
    val user: User?,
)
