// Stand-in for Google Sign-In (Google Play services, not served here; sign-in needs Play services
// on a device). Nobody is signed in at first; a player stays signed in until sign-out, and keeps
// the achievements and scores of earlier sign-ins, as the Play Games server would.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    private val players = mutableMapOf<String, GoogleSignInAccount>()
    internal var signedIn: GoogleSignInAccount? = null
        private set

    internal fun signIn(name: String): GoogleSignInAccount {
        val account = players.getOrPut(name) { GoogleSignInAccount() }
        signedIn = account
        return account
    }

    internal fun signOut() {
        signedIn = null
    }

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = signedIn
}

class GoogleSignInOptions private constructor() {
    companion object {
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions()
    }
}

/** A signed-in player, with what Play Games keeps for it. */
class GoogleSignInAccount internal constructor() {
    internal val unlockedAchievements = linkedSetOf<String>()
    internal val bestScores = mutableMapOf<String, Long>()
}

class GoogleSignInClient internal constructor() {

    /** Stands for the account picker; its activity result goes to Auth.GoogleSignInApi. */
    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN)

    fun silentSignIn(): Task<GoogleSignInAccount> {
        val account = GoogleSignIn.signedIn
        return Task(account != null, account)
    }

    fun signOut(): Task<Void?> {
        GoogleSignIn.signOut()
        return Task(true, null)
    }

    companion object {
        const val ACTION_SIGN_IN = "stubs.gms.SIGN_IN"
    }
}

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?, val status: Status) {
    val isSuccess: Boolean
        get() = signInAccount != null

    companion object {
        /** The sign-in screen's result extras: the chosen account's name, or a failure message. */
        const val EXTRA_ACCOUNT_NAME = "stubs.gms.ACCOUNT_NAME"
        const val EXTRA_STATUS_MESSAGE = "stubs.gms.STATUS_MESSAGE"
    }
}
