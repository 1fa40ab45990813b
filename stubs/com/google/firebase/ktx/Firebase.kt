// Stand-in for com.google.firebase:firebase-common-ktx (not served here): the Firebase entry object.
// It keeps the application context that FirebaseAnalytics.getInstance(context) hands over, since
// there is no FirebaseApp here.
package com.google.firebase.ktx

import android.content.Context

object Firebase {
    internal var context: Context? = null
}
