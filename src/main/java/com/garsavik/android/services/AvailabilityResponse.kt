/*
 * Serializable payload holding a single flag, named available, as its only field.
 */
package com.garsavik.android.services

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityResponse(val available: Boolean)
