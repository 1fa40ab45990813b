package ru.cynetra.safediary.sync

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The token endpoint's answer, read by Jackson. The property names are the JSON field names; every
 * parameter has a default, so Jackson gets a no-argument constructor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TokenResponse(
    var access_token: String? = null,
    var refresh_token: String? = null,
    var expires_in: Long = 0
)
