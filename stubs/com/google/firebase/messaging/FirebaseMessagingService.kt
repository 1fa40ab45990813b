// Stand-in for com.google.firebase:firebase-messaging (not served here): a plain Service base class;
// no messages or tokens arrive without a Firebase server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}
}
