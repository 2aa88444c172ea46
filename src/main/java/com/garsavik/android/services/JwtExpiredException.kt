package com.garsavik.android.services

/** Thrown when a JWT has expired. */
class JwtExpiredException(message: String) : Exception(message)
