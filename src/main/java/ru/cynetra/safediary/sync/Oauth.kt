/*
 * Exchanges an OAuth authorization code for an access token through a blocking Retrofit call to
 * the Google token endpoint, sending the client id and secret from string resources. It returns
 * null when the response has no body, which Retrofit gives for non-success responses; network
 * failures propagate as exceptions.
 */
package ru.cynetra.safediary.sync

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R

fun getToken(code: String): String? {
    val retrofit = Retrofit.Builder()
        .baseUrl("https://www.googleapis.com/oauth2/v4/")
        .addConverterFactory(JacksonConverterFactory.create())
        .build()

    val googleService = retrofit.create(GoogleService::class.java)

    val clientId = Application.instance.getString(R.string.oauth_client_id)
    val clientSecret = Application.instance.getString(R.string.oauth_secret)
    val grantType = "authorization_code"

    val call = googleService.getToken(grantType, clientId, clientSecret, code)
    val data = call.execute().body()
    return data?.access_token
}
