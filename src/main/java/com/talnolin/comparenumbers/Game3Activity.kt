/*
 * Runs a higher-or-lower number game in which each round shows a new random number from 0 to 99
 * and the player taps up or down to say whether it is above the one before. The first tap reveals
 * the down button and starts a background timer thread. Each right answer adds a point and pushes
 * the timer back. A wrong tap or a full timer ends the game through openRestartLayout, which
 * stores the count of played games, score history and record in SharedPreference, reports Play
 * Games achievements and leaderboard scores, and may show a rewarded video. The flags isFinished
 * and isPaused and the counter pStatus are shared by the UI thread and the timer thread.
 */
package com.talnolin.comparenumbers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games
import kotlinx.android.synthetic.main.activity_game3.*

class Game3Activity : AppCompatActivity() {

    // current is the number on screen and previous is the one shown before it; isHigher compares
    // the two.
    private var current: Int = 0
    private var previous: Int = 0
    // Read from record3 only for the start label; openRestartLayout reads record3 again when the
    // game ends.
    private var record: Int = 0
    private var playedGames: Int = 0
    var scores: Int = 0
    // Counts back presses once the restart layout is open; only the value 1 is ever checked.
    private var onBackPresses: Int = 0
    private lateinit var btnMore: Button
    private lateinit var btnLess: Button
    var isFinished = false
    var signedInAccount: GoogleSignInAccount? = null
    private lateinit var sharedPreference: SharedPreference
    private lateinit var sound: MediaPlayer
    // Once set, back presses lead toward home instead of pausing.
    private var isOpenedRestartLayout = false
    private var isCountingBefore = false
    var isPaused : Boolean = false

    // Read from the system display metrics when the activity is constructed: a 1080 px wide screen
    // gives square buttons of 1080 / 4.5 = 240 px, and both buttons share buttonParams.
    private val phoneWidth = Resources.getSystem().displayMetrics.widthPixels.toDouble()
    private val buttonWidth = (phoneWidth / 4.5).toInt()
    private val buttonParams = LinearLayout.LayoutParams(buttonWidth, buttonWidth)

    // Timer progress from 0 to 100, written by the timer thread and by compare on the UI thread.
    var pStatus = 0
    private val handler = Handler()
    lateinit var progressBar: ProgressBar
    // Milliseconds per timer step; compare lowers it by one for each right answer.
    var sleepTime: Long = 50

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game3)

        sharedPreference = SharedPreference(this)

        // Without a network, signedInAccount stays null, and that null later turns off the
        // achievement and leaderboard calls.
        if (isConnected()) {
            signedInAccount = GoogleSignIn.getLastSignedInAccount(this)
            if (signedInAccount != null) {
                Games.getGamesClient(this, signedInAccount!!).setViewForPopups(findViewById(R.id.googleMessage))
            }
        }

        // Must run before updateViews, whose delayed callback touches the lateinit btnLess and
        // btnMore.
        createButtons()
        updateViews()

        // Released and recreated by compare before each click is played, and released again in
        // onDestroy.
        sound = MediaPlayer.create(this, R.raw.click)

        btnSound.setOnClickListener { changeSound() }

        if (!sharedPreference.sound)
            btnSound.setBackgroundResource(R.drawable.volume_off)

        record = sharedPreference.record3
        recordTextView1.text = "Your Record: $record"

        progressBar = findViewById(R.id.progressBar)
        progressBar.progress = 0   // Main Progress
        progressBar.secondaryProgress = 100 // Secondary Progress
        progressBar.max = 100 // Maximum Progress
        progressBar.progressDrawable =
            ContextCompat.getDrawable(this, R.drawable.circle_progress_bar)

        btnPause.setOnClickListener { pause() }
        btnContinue.setOnClickListener { continueGame() }
        btnRestart.setOnClickListener { restartGame() }
        btnHome.setOnClickListener { goHome() }
        btnHome2.setOnClickListener { goHome() }
        btnShowGraph.setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }
        // Shares a text holding the current score; 10 s later, if achievement3 is not yet stored
        // and the user is online and signed in, that achievement is unlocked whether or not
        // anything was actually sent.
        btnShareScores.setOnClickListener {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val shareBody = "https://play.google.com/store/apps/details?id=" + packageName
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                "I have got $scores scores in the 3rd game from Pump your brain\nCan you beat my result?\nCome over here: $shareBody"
            )
            startActivity(Intent.createChooser(sharingIntent, "Share your Result"))

            Handler().postDelayed({
                if (!sharedPreference.achievement3 && isConnected() && signedInAccount != null) {
                    unlockAchievement(R.string.achievement_3)
                    sharedPreference.achievement3 = true
                }
            }, 10000)
        }

        // Ad networks are turned off before initialize, which then loads only rewarded video.
        Appodeal.disableNetwork(this, "amazon_ads")
        Appodeal.disableNetwork(this, "chartboost")
        Appodeal.disableNetwork(this, "mopub")
        Appodeal.disableNetwork(this, "openx")
        Appodeal.disableNetwork(this, "smaato")
        Appodeal.disableNetwork(this, "mailru")
        Appodeal.disableNetwork(this, "inmobi")
        Appodeal.disableNetwork(this, "facebook")
        Appodeal.disableNetwork(this, "yandex")
        Appodeal.disableNetwork(this, "inner-active")

        Appodeal.disableLocationPermissionCheck()
        Appodeal.initialize(this, getString(R.string.appodeal_app_id), Appodeal.REWARDED_VIDEO)
        Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
            override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                Log.d("Appodeal", "onRewardedVideoLoaded")
            }

            override fun onRewardedVideoFailedToLoad() {
                Log.d("Appodeal", "onRewardedVideoFailedToLoad")
            }

            override fun onRewardedVideoShown() {
                Log.d("Appodeal", "onRewardedVideoShown")
                // Clearing timeToAd stops further ads until openRestartLayout sets the flag again
                // on a later tenth game.
                sharedPreference.timeToAd = false
            }

            override fun onRewardedVideoFinished(amount: Double, name: String?) {
                Log.d("Appodeal", "onRewardedVideoFinished")
            }

            override fun onRewardedVideoClosed(finished: Boolean) {
                Log.d("Appodeal", "onRewardedVideoClosed")
            }

            override fun onRewardedVideoExpired() {
                Log.d("Appodeal", "onRewardedVideoExpired")
            }
        })
    }

    // Counts pStatus from 0 to 100, one step every sleepTime ms, so at the starting 50 ms an idle
    // round lasts 5 s. While paused it keeps sleeping without counting. Reaching 100 opens the
    // restart layout unless the game already ended, checked on the main thread, and the thread
    // then exits, as it does once the game is finished or onDestroy marks it so.
    private fun runTimerThread() {
        Thread(Runnable {
            while (pStatus < 100 && !isFinished) {
                if (!isPaused) {
                    pStatus += 1

                    // The progress bar is a view, so each update is posted to the main-thread
                    // handler.
                    handler.post { progressBar.progress = pStatus }
                    if (pStatus == 100)
                        handler.post { if (!isFinished) openRestartLayout() }
                }

                try {
                    Thread.sleep(sleepTime)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    private fun createButtons() {
        // With a 240 px button on a 1080 px screen the margin is 1080 - 840 = 240 px on each side
        // of each button.
        val startEndMargin = (phoneWidth - buttonWidth * 3.5).toInt()
        buttonParams.setMarginStart(startEndMargin)
        buttonParams.setMarginEnd(startEndMargin)

        // btnLess starts disabled and hidden, so the first guess must be up; previous is still 0
        // then, and a new number is never 0 after a 0, so that first up is always right.
        btnLess = createBtn(false, R.drawable.btn_down)
        disableView(btnLess)
        btnMore = createBtn(true, R.drawable.btn_up)
    }

    private fun createBtn(higher: Boolean, image: Int): Button {
        val button = Button(this)
        button.textSize = 30f
        button.setBackgroundResource(image)
        // The button's direction is turned into the guess's truth at tap time, after updateViews
        // has set current and previous.
        button.setOnClickListener { compare(isHigher(higher)) }
        buttons.addView(button, buttonParams)
        return button
    }

    private fun updateViews() {
        // The text is cleared and the buttons stay off for 100 ms, so each new number visibly
        // replaces the old one and a second tap cannot land on a stale pair.
        numberTextView.text = ""
        previous = current
        current = (0..99).random()
        // Redrawing until the number changes means previous and current are never equal, so the
        // strict comparisons in isHigher always pick one button as right.
        while (previous == current) current = (0..99).random()

        Handler().postDelayed({
            numberTextView.text = current.toString()
            btnLess.isEnabled = true
            btnMore.isEnabled = true
        }, 100)
    }

    // With previous 40 and current 72, up returns true and down returns false.
    private fun isHigher(higher: Boolean): Boolean {
        return if (higher)
            current > previous
        else
            current < previous
    }

    private fun compare(result: Boolean) {
        // Releasing and recreating the player lets the click start over even if the last one is
        // still playing.
        if (sharedPreference.sound) {
            sound.release()
            sound = MediaPlayer.create(this, R.raw.click)
            sound.start()
        }

        // The score is 0 only on the game's first tap, because every later wrong answer ends the
        // game; so the timer thread starts just once.
        if (scores == 0){
            btnLess.visibility = View.VISIBLE
            runTimerThread()
        }
        // Both buttons stay off until updateViews turns them on again for the next number.
        btnLess.isEnabled = false
        btnMore.isEnabled = false
        // A right answer earns a point, makes each timer step 1 ms shorter (down to 0, as a
        // negative sleep would throw) and gives back 50 of the 100 steps, never below 0: pStatus 70
        // becomes 20, and 30 becomes 0.
        if (result) {
            scores++
            if (sleepTime > 0) sleepTime--
            if (pStatus < 50)
                pStatus = 0
            else pStatus -= 50
            updateViews()
        }
        else
            openRestartLayout()
    }

    @SuppressLint("SetTextI18n")
    internal fun openRestartLayout() {
        // The played count is raised and saved before checkAchievements, so checkAchievement5 sees
        // this game included.
        playedGames = sharedPreference.playedGames + 1
        sharedPreference.playedGames = playedGames
        if (isConnected() && signedInAccount != null) {
            checkAchievements()
            checkLeaderBoard()
        }

        // Ends the timer thread's loop and makes its pending openRestartLayout call do nothing.
        isFinished = true
        findViewById<TextView>(R.id.scoresTextView).text = scores.toString()
        sharedPreference.history3 = sharedPreference.history3 + "$scores|"  // save history structure: 1|2|3|4|5|  (separator is |)
        // The old record is read before it may be replaced, so the label and the mood check use
        // it: with a record of 30, a score of 9 is under 30 / 3 = 10 and shows the sad face, while
        // a score of 10 does not.
        val record3 = sharedPreference.record3
        if (scores > record3){
            sharedPreference.record3 = scores
            findViewById<TextView>(R.id.recordTextView).text = "New Record!"
        }
        else
            findViewById<TextView>(R.id.recordTextView).text = "Your Record: $record3"

        if (scores < record3 / 3)
            imageMood.setBackgroundResource(R.drawable.mood_sad)

        disableView(gameLayout)
        enableView(restartLayout)
        isOpenedRestartLayout = true

        // The flag stays set until an ad is actually shown, so when no video is loaded a later
        // game tries again.
        if (playedGames % 10 == 0)
            sharedPreference.timeToAd = true

        if (sharedPreference.timeToAd && Appodeal.isLoaded(Appodeal.REWARDED_VIDEO))
            Appodeal.show(this, Appodeal.REWARDED_VIDEO)

        Log.d("Appodeal", "played games: $playedGames")
    }

    override fun onBackPressed() {
        // On the restart layout the first back press only sets onBackPresses and the second goes
        // home; during play every back press pauses.
        if (isCountingBefore) return
        if (isOpenedRestartLayout) {
            if (onBackPresses == 1) goHome()
            else onBackPresses = 1
        }
        else pause()
    }

    private fun pause() {
        // While isPaused is set, the timer thread keeps sleeping without counting.
        isPaused = true
        disableView(gameLayout)
        scoresTextView1.text = scores.toString()
        enableView(pauseLayout)
    }

    private fun continueGame() {
        disableView(pauseLayout)
        enableView(gameLayout)
        isPaused = false
    }

    private fun restartGame() {
        // Starting a new instance resets every field, including sleepTime and pStatus.
        startActivity(Intent(this, Game3Activity::class.java))
        finish()
    }

    private fun goHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun enableView(view: View) {
        view.isEnabled = true
        view.visibility = View.VISIBLE
    }

    private fun disableView(view: View) {
        view.isEnabled = false
        view.visibility = View.INVISIBLE
    }

    private fun changeSound() {
        if (sharedPreference.sound){
            sharedPreference.sound = false
            btnSound.setBackgroundResource(R.drawable.volume_off)
        }
        else{
            sharedPreference.sound = true
            btnSound.setBackgroundResource(R.drawable.volume_up)
        }
    }

    override fun onDestroy() {
        // Lets the timer thread leave its loop after its current sleep.
        isFinished = true
        sound.release()
        super.onDestroy()
    }

    private fun checkAchievements() {
        // Score bands: 0 gives achievement2, 1 to 19 give none, 20 to 34 one stage, 35 to 49 two
        // stages and 50 or more all three; each check unlocks only while its stored flag is unset
        // and then sets it.
        if (scores == 0)
            checkAchievement2()
        else if (scores in 20..34) {
            checkAchievement31()
        }
        else if (scores in 35..49) {
            checkAchievement31()
            checkAchievement32()
        }
        else if (scores >= 50) {
            checkAchievement31()
            checkAchievement32()
            checkAchievement33()
        }

        checkAchievement5()
    }

    private fun checkAchievement31() {
        if (!sharedPreference.achievement31) {
            unlockAchievement(R.string.achievement_3_1)
            sharedPreference.achievement31 = true
        }
    }

    private fun checkAchievement32() {
        if (!sharedPreference.achievement32) {
            unlockAchievement(R.string.achievement_3_2)
            sharedPreference.achievement32 = true
        }
    }

    private fun checkAchievement33() {
        if (!sharedPreference.achievement33) {
            unlockAchievement(R.string.achievement_3_3)
            sharedPreference.achievement33 = true
        }
    }

    private fun checkAchievement2() {
        if (!sharedPreference.achievement2) {
            unlockAchievement(R.string.achievement_2)
            sharedPreference.achievement2 = true
        }
    }

    private fun checkAchievement5() {
        // Reached from the 1000th played game onward.
        if (playedGames > 999) {
            if (!sharedPreference.achievement5) {
                unlockAchievement(R.string.achievement_5)
                sharedPreference.achievement5 = true
            }
        }
    }

    internal fun unlockAchievement(achievementId: Int) {
        // Fetches the account again and asserts it is non-null; the callers here first check
        // signedInAccount and the network.
        val signedInAccount = GoogleSignIn.getLastSignedInAccount(this)!!
        Games.getAchievementsClient(this, signedInAccount).unlock(getString(achievementId))
    }

    private fun addScoresToLeaderBoard(scores: Int) {
        val signedInAccount = GoogleSignIn.getLastSignedInAccount(this)!!
        Games.getLeaderboardsClient(this, signedInAccount).submitScore(getString(R.string.leaderboard_3), scores.toLong())
    }

    private fun checkLeaderBoard() {
        // Submits only when the score beats the best stored in leaderBoard3, which then holds the
        // highest score sent.
        if (scores > sharedPreference.leaderBoard3) {
            addScoresToLeaderBoard(scores)
            sharedPreference.leaderBoard3 = scores
        }
    }

    internal fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // With no active network this returns false.
        return activeNetwork?.isConnected ?: false
    }
}
