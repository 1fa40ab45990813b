// Stand-in for com.google.android.gms:play-services-auth's Auth entry point (the Play services app is
// not here); see GoogleSignIn.kt.
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi

object Auth {
    @JvmField
    val GoogleSignInApi: GoogleSignInApi = com.google.android.gms.auth.api.signin.GoogleSignInApi()
}
