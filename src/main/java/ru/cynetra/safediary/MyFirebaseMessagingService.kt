/*
 * Logs each new messaging token it receives; no other callback is overridden.
 */
package ru.cynetra.safediary

import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        log.i("New token received: $token")
    }

}
