/*
 * Sends the user's feedback message as a multipart POST to the URL in the Firebase Remote Config
 * key "feedback_url", and reports progress through the state LiveData. sendFeedback only starts
 * from IDLE or ERROR. It sets RUNNING on the calling thread, then bundles logs and makes the
 * blocking network call on a worker thread, which posts DONE or ERROR. Device name, Android
 * release, user id and locale are appended to the message text. A zipped log bundle can be
 * attached and is deleted after the send attempt.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.log

class FeedbackModel: ViewModel() {

    /**
     * Starts at IDLE. It is written with value on the caller's thread and with postValue from the
     * worker thread.
     */
    var state = MutableLiveData<State>()

    init {
        state.value = State.IDLE
        Application.logEvent("diary_feedback_dialog", null)
    }

    /**
     * Upper-cases only the first character, e.g. "samsung" gives "Samsung". Null or empty input
     * gives an empty string.
     */
    private fun capitalize(string: String?): String {
        if (!string.isNullOrEmpty()) {
            if (string[0].isUpperCase())
                return string
            return string[0].uppercaseChar() + string.substring(1)
        }
        return ""
    }

    private fun getDeviceName(): String {
        val manufacturer = capitalize(Build.MANUFACTURER)
        val model = capitalize(Build.MODEL)
        // Avoids repeating the maker when the model already starts with it: "Google" and "Pixel 5"
        // give "Google Pixel 5", but "Samsung" and "Samsung SM-X" give "Samsung SM-X".
        return if (model.startsWith(manufacturer)) model else "$manufacturer $model"
    }

    fun sendFeedback(text: String, email: String, sendLogs: Boolean, src: String) {
        // Calls made while RUNNING or after DONE are ignored, so a second tap can't send twice.
        // ERROR allows a retry.
        if (state.value != State.IDLE && state.value != State.ERROR)
            return

        // Set synchronously before the thread starts, so an immediate second call already sees
        // RUNNING.
        state.value = State.RUNNING
        thread {
            val logFile: File? =
                if (sendLogs)
                    // If the bundle can't be created, the error is logged and the feedback is
                    // still sent, without an attachment.
                    try { log.createLogBundle() }
                    catch (e: Exception) { log.e("Can't attach log file", e); null }
                else null

            val userInfo = "Device: ${getDeviceName()} (Android ${Build.VERSION.RELEASE})\n" +
                           "Application build: 2.21 (googlePlay)\n" +
                           "Id: ${Settings.userId} locale: ${Locale.getDefault()}"


            val requestBody = MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                addFormDataPart("email", email)
                addFormDataPart("text", "$text\n\n" +
                        "Additional information:\n" +
                        userInfo)
                // The zip part is added only when a bundle was created.
                logFile?.let {
                    addFormDataPart("logfile", logFile.name,
                        logFile.asRequestBody("application/zip".toMediaTypeOrNull()))
                }
            }.build()

            val request = Request.Builder()
                .url(Firebase.remoteConfig.getString("feedback_url"))
                .post(requestBody)
                .build()

            val httpClient = OkHttpClient()

            try {
                // use closes the response afterwards. Only a successful (2xx) code counts as DONE.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful)
                        state.postValue(State.DONE)
                    else {
                        log.e("Can't send feedback. Response: \"${response.message}\" Code: ${response.code}")
                        state.postValue(State.ERROR)
                    }
                }
            } catch (e: Exception) {
                log.e("Can't send feedback", e)
                state.postValue(State.ERROR)
            }

            // Runs on every path out of the try/catch, so the temporary bundle doesn't outlive the
            // attempt.
            logFile?.delete()
        }
    }


    enum class State {
        IDLE,
        RUNNING,
        DONE,
        ERROR
    }
}
