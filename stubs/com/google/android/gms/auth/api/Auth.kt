// Stand-in for Google Sign-In (Google Play services, not served here): reads the result of the
// sign-in screen. An activity result that carries an account name signs that player in; any other
// result is a failure whose message is the one the result carries, if any.
package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.Status

object Auth {
    object GoogleSignInApi {
        fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
            val name = data?.getStringExtra(GoogleSignInResult.EXTRA_ACCOUNT_NAME)
                ?: return GoogleSignInResult(null, Status(data?.getStringExtra(GoogleSignInResult.EXTRA_STATUS_MESSAGE)))
            return GoogleSignInResult(GoogleSignIn.signIn(name), Status(null))
        }
    }
}
