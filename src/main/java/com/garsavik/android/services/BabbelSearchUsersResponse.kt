package com.garsavik.android.services

import kotlinx.serialization.Serializable

/**
 * Wrapper of the user search reply; users has no default.
 */
@Serializable
data class BabbelSearchUsersResponse(
    val users: List<BabbelUserSearchResult>
)
