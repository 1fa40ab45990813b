package ru.cynetra.safediary.sync

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Google's OAuth 2.0 token endpoint (relative to the base URL in Oauth.kt).
 */
interface GoogleService {
    /**
     * Swaps an authorization code for tokens.
     */
    @FormUrlEncoded
    @POST("token")
    fun getToken(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("code") code: String
    ): Call<TokenResponse>
}
