// Stand-in for com.google.firebase:firebase-analytics (not served here): records nothing. getInstance
// hands the application context to the Firebase object for the remote config stand-in.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import com.google.firebase.ktx.Firebase

class FirebaseAnalytics private constructor() {

    fun setUserId(id: String?) {}

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {}

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            Firebase.context = context.applicationContext
            return instance
        }
    }
}
