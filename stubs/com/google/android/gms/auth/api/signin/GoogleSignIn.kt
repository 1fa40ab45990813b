// Stand-in for com.google.android.gms:play-services-auth sign-in (the Play services app is not here).
// signInIntent names no activity: the host (a Robolectric test) answers it. The result Intent carries
// the account in extras "id", "email", "displayName", "photoUrl", "serverAuthCode" and the granted
// scope URIs in "scopes" (String[]; signInIntent carries the requested ones under the same key), or
// on failure a "statusCode". The signed-in account is kept in SharedPreferences; silentSignIn
// returns it with a fresh server auth code when the options ask for one.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class GoogleSignInOptions private constructor(internal val scopes: Set<Scope>, internal val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableSet()
        private var serverClientId = options.serverClientId

        /** The local account always carries its email. */
        fun requestEmail() = this

        fun requestServerAuthCode(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestScopes(scope: Scope, vararg scopes: Scope) = apply {
            this.scopes += scope
            this.scopes += scopes
        }

        fun build() = GoogleSignInOptions(scopes, serverClientId)
    }

    companion object {
        /**
         * Carries no scopes here, while the Play services default requests the user's ID and basic
         * profile.
         */
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(emptySet(), null)
    }
}

class GoogleSignInAccount internal constructor(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?,
    val serverAuthCode: String?,
    internal val grantedScopes: Set<Scope>
)

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501
}

class GoogleSignInResult internal constructor(val status: Status, internal val signInAccount: GoogleSignInAccount?)

class GoogleSignInApi internal constructor() {
    fun getSignInResultFromIntent(data: Intent): GoogleSignInResult {
        val id = data.getStringExtra("id")
            ?: return GoogleSignInResult(Status(data.getIntExtra("statusCode", GoogleSignInStatusCodes.SIGN_IN_CANCELLED)), null)
        val account = GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("displayName"),
            data.getStringExtra("photoUrl")?.let(Uri::parse), data.getStringExtra("serverAuthCode"),
            data.getStringArrayExtra("scopes").orEmpty().map(::Scope).toSet())
        return GoogleSignInResult(Status(CommonStatusCodes.SUCCESS), account)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {

    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName)
            .putExtra("scopes", options.scopes.map { it.scopeUri }.toTypedArray())

    fun silentSignIn(): Task<GoogleSignInAccount> {
        val account = GoogleSignIn.load(context)
        if (account == null || !account.grantedScopes.containsAll(options.scopes)) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        }
        val code = options.serverClientId?.let { UUID.randomUUID().toString() }
        // The task is already complete when returned here, while Play services may complete it
        // later.
        return Tasks.forResult(GoogleSignInAccount(account.id, account.email, account.displayName, account.photoUrl, code, account.grantedScopes))
    }

    fun signOut(): Task<Void> {
        GoogleSignIn.prefs(context).edit().clear().apply()
        return Tasks.forResult(null)
    }
}

object GoogleSignIn {
    private var appContext: Context? = null

    internal fun prefs(context: Context) = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE)

    internal fun load(context: Context): GoogleSignInAccount? {
        val prefs = prefs(context)
        val id = prefs.getString("id", null) ?: return null
        return GoogleSignInAccount(id, prefs.getString("email", null), prefs.getString("displayName", null),
            prefs.getString("photoUrl", null)?.let(Uri::parse), null,
            prefs.getStringSet("scopes", emptySet())!!.map(::Scope).toSet())
    }

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient {
        appContext = context.applicationContext
        return GoogleSignInClient(context.applicationContext, options)
    }

    /** A successful result signs the account in (kept for silentSignIn). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val result = data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
        val account = result?.signInAccount
            ?: return Tasks.forException(ApiException(result?.status ?: Status(CommonStatusCodes.INTERNAL_ERROR)))
        // The account is kept only if getClient has run earlier in this process, because
        // appContext is set there, while Play services keeps it either way.
        appContext?.let {
            prefs(it).edit().putString("id", account.id).putString("email", account.email)
                .putString("displayName", account.displayName).putString("photoUrl", account.photoUrl?.toString())
                .putStringSet("scopes", account.grantedScopes.map { s -> s.scopeUri }.toSet()).apply()
        }
        return Tasks.forResult(account)
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope) =
        account != null && account.grantedScopes.containsAll(scopes.toList())
}
