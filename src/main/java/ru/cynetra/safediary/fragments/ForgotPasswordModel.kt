/*
 * Creates a six-digit password and posts it, along with the recovery e-mail, locale and user id,
 * as a multipart form to a URL read from Firebase Remote Config. The result is published through
 * the state LiveData. Only an HTTP success whose body is exactly "ok" counts as DONE. Any other
 * outcome sets error to a string resource and then posts ERROR. sendNewPassword must be called on
 * the main thread, because it uses setValue before starting its worker thread.
 */
package ru.cynetra.safediary.fragments

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.io.IOException
import java.security.SecureRandom
import kotlin.concurrent.thread
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.lang3.RandomStringUtils
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.fragments.RestorePasswordState.DONE
import ru.cynetra.safediary.fragments.RestorePasswordState.ERROR
import ru.cynetra.safediary.fragments.RestorePasswordState.NOT_STARTED
import ru.cynetra.safediary.fragments.RestorePasswordState.RUNNING
import ru.cynetra.safediary.log

class ForgotPasswordModel : ViewModel() {
    val state = MutableLiveData(NOT_STARTED)
    /**
     * Holds a string resource id for the fragment to show on ERROR. It stays 0 until the first
     * failure.
     */
    var error: Int = 0
    fun sendNewPassword(lang: String) {
        // Ignores repeated taps while a request is in flight.
        if (state.value == RUNNING) return
        state.value = RUNNING
        thread {
            // Six random digits
            val newPwd = RandomStringUtils.random(6, 0, 0, false, true, null, SecureRandom())
            val formBody : MultipartBody = MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                addFormDataPart("email", Settings.pinRestoreEmail!!)
                addFormDataPart("new_pwd", newPwd)
                addFormDataPart("locale", lang)
                // Sends "no-id" when no user id is stored.
                addFormDataPart("id", Settings.userId ?: "no-id")
                addFormDataPart("version", "2.21")
            }.build()
            val request = Request.Builder()
                .url(Firebase.remoteConfig.getString("pin_restore_url"))
                .post(formBody)
                .build()
            val client = OkHttpClient()
            try {
                val response = client.newCall(request).execute()
                // The body can be read only once, so it is kept for both the check and the error
                // message.
                val body = response.body?.string()
                if (response.isSuccessful && body == "ok") {
                    state.postValue(DONE)
                    // The new code is stored only after the server confirms it. On failure, the
                    // stored settings stay unchanged.
                    Settings.pinCodeTmp = newPwd
                    Application.logEvent("diary_pwd_sent", null)
                } else {
                    val errMsg = "Restoring error. Response: \"$body\" Code: ${response.code}"
                    log.e(errMsg, true)
                    // Set before posting ERROR so the observer reads the matching message.
                    error = R.string.wtf_error
                    state.postValue((ERROR))
                    Application.logEvent(
                        "diary_unexpected_event",
                        Bundle().apply {
                            putString("type", "pwd_restore_error")
                            putString("extra", errMsg)
                        }
                    )
                }
            } catch (e: Exception) {
                log.e("Can't send new password", e, true)
                // For example, an IOException from a timeout or a missing connection shows the
                // no-network message. Any other exception shows the generic error.
                error = if (e is IOException) R.string.sign_in_no_network_error
                else R.string.wtf_error
                Application.logEvent(
                    "diary_unexpected_event",
                    Bundle().apply {
                        putString("type", "pwd_restore_error")
                        putString("extra", e.message)
                    }
                )
                state.postValue((ERROR))
            }
        }
    }
}
