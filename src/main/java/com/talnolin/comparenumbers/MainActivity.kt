/*
 * Runs the app's main menu: it opens a level panel for play or for leaderboards, starts game or
 * help screens, loops background music, prompts for a store rating and manages Google Play Games
 * sign-in. Two flags hold menu state: isShowingLevels decides what Back does, and
 * isShowingLeaderBoardLevels decides whether a level button opens a game or a leaderboard. Sign-in
 * starts silently in onCreate and falls back to the sign-in intent, whose result returns through
 * onActivityResult; both paths end in doAfterSignIn. Sound, rating, current game, help-seen and
 * achievement flags are kept in SharedPreference.
 */
package com.talnolin.comparenumbers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.games.Games
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Created in onCreate before any listener can read it.
    private lateinit var sharedPreference: SharedPreference
    // Background music player, released in onDestroy.
    private lateinit var music: MediaPlayer
    // Set only after a successful silent or interactive sign-in and cleared by signOut; the
    // achievements and leaderboard buttons check it.
    private var signedInAccount: GoogleSignInAccount? = null
    // True means level buttons open leaderboards instead of games; set by showLevels.
    private var isShowingLeaderBoardLevels = false
    // True while the level panel is open, so Back closes the panel instead of showing the exit
    // prompt.
    private var isShowingLevels = false
    // Counts rate-prompt reschedules for startRateNotification.
    private var notifications = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sharedPreference = SharedPreference(this)


        btnPlay.setOnClickListener {
            showLevels(false)
        }


        background.setOnClickListener { closeAll() }


        btnGame1.setOnClickListener {
            openGameOrLeaderBoard(Game1Activity(), R.string.leaderboard_1, 1)
        }

        btnGame2.setOnClickListener {
            openGameOrLeaderBoard(Game2Activity(), R.string.leaderboard_2, 2)
        }

        btnGame3.setOnClickListener {
            openGameOrLeaderBoard(Game3Activity(), R.string.leaderboard_3, 3)
        }

        btnGraph.setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        btnSound.setOnClickListener {
            changeSound()
        }

        // The completion listener restarts playback, so the track loops while sound is on; with
        // sound off the player is created but never started.
        music = MediaPlayer.create(this, R.raw.music)
        if (sharedPreference.sound) {
            music.start()
            music.setOnCompletionListener { music.start() }
        } else
            btnSound.setBackgroundResource(R.drawable.volume_off)


        btnRate.setOnClickListener {
            music.pause()
            // Saving the rating first stops any pending startRateNotification check from
            // scheduling more prompts.
            sharedPreference.rate = true
            rateBackground.visibility = View.INVISIBLE
            val uri = Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            startActivity(goToMarket)
        }

        // The first rate prompt appears 7 s after the menu is created.
        Handler().postDelayed({ startRateNotification() }, 7000)

        btnNo.setOnClickListener { closeAll() }

        // Yes on the exit prompt finishes the menu.
        btnYes.setOnClickListener { finish() }

        disableRunEnable { signInSilently() }

        btnSign.setOnClickListener {
            if (signedInAccount != null)
                disableRunEnable { signOut() }
            else
                disableRunEnable { startSignInIntent() }
        }

        btnAchievements.setOnClickListener {
            if (signedInAccount != null)
                showAchievements()
            else
                Toast.makeText(this, "You need to sign in", Toast.LENGTH_SHORT).show()
        }

        btnLeaderboard.setOnClickListener {
            if (signedInAccount != null)
                showLevels(true)
            else
                Toast.makeText(this, "You need to sign in", Toast.LENGTH_SHORT).show()
        }

    }

    // One panel serves both modes; the flag stored here is read later by openGameOrLeaderBoard.
    // The main layout is hidden and disabled, while the background becomes clickable so a tap
    // outside the panel calls closeAll.
    private fun showLevels(isShowingLeaderBoardLevels: Boolean) {
        this.isShowingLeaderBoardLevels = isShowingLeaderBoardLevels
        if (isShowingLeaderBoardLevels)
            levelText.text = getString(R.string.level_text_2)
        else
            levelText.text = getString(R.string.level_text_1)
        isShowingLevels = true
        disableView(mainLayout)
        enableView(background)
        enableView(levelLayout)
    }

    // Keeps the sign-in button disabled while the given action runs
    private fun disableRunEnable(f: () -> Unit) {
        btnSign.isEnabled = false
        f()
        btnSign.isEnabled = true
    }

    private fun enableView(view: View) {
        view.isEnabled = true
        view.visibility = View.VISIBLE
    }

    private fun disableView(view: View) {
        view.isEnabled = false
        view.visibility = View.INVISIBLE
    }


    // Only the class of the passed instance is used to build the intent; the menu finishes itself
    // 2.9 s later.
    private fun openActivity(activity: Activity) {
        startActivity(Intent(this, activity.javaClass))
        Handler().postDelayed({ finish() }, 2900)
    }

    // Returns to the plain menu by hiding the level panel, the tap-catching background and the
    // exit prompt.
    private fun closeAll() {
        isShowingLevels = false
        disableView(levelLayout)
        disableView(background)
        disableView(exitLayout)
        enableView(mainLayout)
    }

    // Back first closes an open level panel; otherwise it shows the exit prompt, whose No button
    // calls closeAll and Yes button finishes.
    override fun onBackPressed() {
        if (isShowingLevels)
            closeAll()
        else {
            enableView(background)
            enableView(exitLayout)
        }
    }

    override fun onDestroy() {
        music.release()
        super.onDestroy()
    }

    // Toggles the saved flag and restarts the menu; the new instance reads the flag in onCreate to
    // start music or show the muted icon, and this instance releases its player in onDestroy.
    private fun changeSound() {
        sharedPreference.sound = !sharedPreference.sound
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }


    // Shows the rate prompt. After 500 ms, if rating is still not recorded, it is shown again 7 s
    // later. With notifications starting at 0, reschedules happen at counts 1, 2 and 3, so the
    // prompt appears at most 4 times.
    fun startRateNotification() {
        rateBackground.visibility = View.VISIBLE

        Handler().postDelayed({
            if (!sharedPreference.rate) {
                notifications++
                if (notifications < 4)
                    Handler().postDelayed({ startRateNotification() }, 7000)
            }
        }, 500)

    }

    // Example: in play mode, tapping level 2 saves currentGame = 2, and if help12 is false the
    // help screen opens instead of Game2Activity; level 3 checks help3 instead. In leaderboard
    // mode nothing is saved and the given leaderboard string id is shown.
    private fun openGameOrLeaderBoard(activity: Activity, leaderBoardId: Int, currentGame: Int) {
        if (isShowingLeaderBoardLevels)
            showLeaderBoard(leaderBoardId)
        else {
            sharedPreference.currentGame = currentGame
            if ((currentGame in 1..2) and !sharedPreference.help12)
                openActivity(HelpActivity())
            else if (!sharedPreference.help3 and (currentGame == 3))
                openActivity(HelpActivity())
            else
                openActivity(activity)
        }
    }


    // Without a network connection only a toast is shown and no sign-in is attempted.
    fun signInSilently() {
        if (isConnected()) {
            val signInClient =
                GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            signInClient.silentSignIn().addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    signedInAccount = task.result
                    doAfterSignIn()
                } else {
                    // Player will need to sign-in explicitly using via UI
                    startSignInIntent()
                }
            }
        } else
            Toast.makeText(this, "no Internet connection", Toast.LENGTH_SHORT).show()
    }


    private fun startSignInIntent() {
        val signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        val intent = signInClient.signInIntent
        // onActivityResult matches this request code to pick up the sign-in result.
        startActivityForResult(intent, 9001)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9001) {
            val result: GoogleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            if (result.isSuccess) {
                // The signed in account is stored in the result.
                signedInAccount = result.signInAccount
                doAfterSignIn()
            } else {
                // Sign in failed, handle the error
                var message = result.status.statusMessage
                // A missing or empty status message is replaced by a fixed one.
                if (message == null || message.isEmpty()) {
                    message = "There was an issue with sign in.\nPlease try again later"
                }

                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }

        }

    }


    // The account is cleared and the button reset only when sign-out completes, so until then the
    // buttons still treat the player as signed in.
    fun signOut() {
        val signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
        signInClient.signOut().addOnCompleteListener(this) {
            signedInAccount = null
            btnSignImage.setBackgroundResource(R.drawable.google_sign_in)
            btnSignText.text = getString(R.string.sign_in)
        }
    }

    // Both sign-in paths end here, so signedInAccount must already be set. It switches the button
    // to sign-out, makes googleMessage the view for Play Games pop-ups, then tries the
    // first-sign-in achievement.
    private fun doAfterSignIn() {

        btnSignImage.setBackgroundResource(R.drawable.google_sign_out)
        btnSignText.text = getString(R.string.sign_out)
        Games.getGamesClient(this, signedInAccount!!).setViewForPopups(googleMessage)
        checkFirstSignIn()
    }

    // The saved flag is set after the unlock call, so later sign-ins skip the unlock.
    private fun checkFirstSignIn() {
        if (!sharedPreference.achievement1 && signedInAccount != null) {
            unlockAchievement(R.string.achievement_1)
            sharedPreference.achievement1 = true
        }
    }


    private fun showAchievements() {
        // The buttons check signedInAccount first, and sign-out clears it, so the account read
        // again here is signed in.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        val achievementsClient = Games.getAchievementsClient(this, account!!)
        val intentTask = achievementsClient.achievementsIntent
        intentTask.addOnSuccessListener { intent -> startActivityForResult(intent, 9003) }
    }

    // Reached only in leaderboard mode, which the leaderboard button opens only while
    // signedInAccount is set.
    private fun showLeaderBoard(leaderBoardId: Int) {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        val leaderboardsClient = Games.getLeaderboardsClient(this, account!!)
        leaderboardsClient.getLeaderboardIntent(getString(leaderBoardId))
            .addOnSuccessListener { intent -> startActivityForResult(intent, 9004) }
    }

    // Reads the last signed-in account, so it must run after a sign-in has succeeded.
    fun unlockAchievement(achievementId: Int) {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        val achievementsClient = Games.getAchievementsClient(this, account!!)
        achievementsClient.unlock(getString(achievementId))
    }

    // Returns true only when an active network exists and reports itself connected; a null network
    // counts as offline.
    fun isConnected(): Boolean { // need permission ACCESS_NETWORK_STATE
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

}
