/*
 * Runs a timed round in which the player taps whichever of two generated buttons shows the larger
 * of two distinct random numbers from 0 to 99. onCreate builds the buttons and the progress ring,
 * loads the saved record and starts a 3-2-1 countdown; that countdown starts a worker thread that
 * fills the ring step by step. A correct tap scores a point, takes 50 steps off the ring and
 * shortens the step delay, while a wrong tap or a full ring ends the round through
 * openRestartLayout. The flags isPaused, isCountingBefore and isFinished are shared between the
 * main thread and the worker threads, and they steer pausing, the back button and when the loops
 * exit. When a round ends, the play count, score history, record, Play Games achievements,
 * leaderboard and rewarded-ad timing are updated through SharedPreference.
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

import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games

import kotlinx.android.synthetic.main.activity_game2.*

class Game2Activity : AppCompatActivity() {
    private lateinit var btnNum1: Button
    private lateinit var btnNum2: Button
    private var firstNumber: Int = 0
    private var secondNumber: Int = 0
    // Computed when the activity is constructed, from the system display metrics, so no view has
    // to be measured first. buttonWidth is a third of it, for example 360 px on a 1080 px wide
    // screen.
    private val phoneWidth = Resources.getSystem().displayMetrics.widthPixels.toDouble()
    private val buttonWidth = (phoneWidth / 3).toInt()
    // Both number buttons share this one square params object, so margins set in createButtons
    // apply to both.
    private val buttonParams = LinearLayout.LayoutParams(buttonWidth, buttonWidth)
    private var scores = 0
    private var record: Int = 0
    // Counts back presses while the restart screen is open: the first press sets it to 1 and the
    // second goes home.
    private var onBackPresses = 0
    private var isPaused = false
    // True from the start of countBefore until its last step, and while it is set, back and pause
    // do nothing.
    private var isCountingBefore = false
    private var isOpenedRestartLayout = false
    // Set by openRestartLayout and by onDestroy. It ends the timer loop and stops a full ring from
    // opening the restart screen a second time.
    private var isFinished = false
    private var playedGames = 0

    private lateinit var sharedPreference: SharedPreference
    private lateinit var sound: MediaPlayer
    private lateinit var progressBar: ProgressBar
    // Timer steps from 0 to 100. The worker thread adds to it and compare subtracts from it on the
    // main thread.
    var pStatus = 0
    // Created with the activity on the main thread, so runnables posted from worker threads update
    // views on that thread.
    val handler = Handler()
    // Milliseconds per timer step. At 50 ms, 100 steps take about 5 s. It drops by 1 after each
    // correct answer, so the timer speeds up, down to 0, as a negative sleep would throw.
    private var sleepTime = 50L
    private var signedInAccount: GoogleSignInAccount? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game2)

        // Play Games popups are attached only when there is a network and an earlier sign-in.
        // Otherwise signedInAccount stays null, and that null later skips achievements and the
        // leaderboard.
        if(isConnected()) {
            signedInAccount = GoogleSignIn.getLastSignedInAccount(this)
            if (signedInAccount != null){Games.getGamesClient(this, signedInAccount!!).setViewForPopups(googleMessage)}
        }
        // compare releases and recreates this player on every tap, and onDestroy releases it.
        sound = MediaPlayer.create(this, R.raw.click)

        sharedPreference = SharedPreference(this)
        // Must come before updateViews, which writes to the lateinit btnNum1 and btnNum2.
        createButtons()
        updateViews()

        btnSound.setOnClickListener { changeSound() }
        if (!sharedPreference.sound) btnSound.setBackgroundResource(R.drawable.volume_off)

        // Read once here, and openRestartLayout compares the final score against this value.
        record = sharedPreference.record2
        recordTextView1.text = "Your Record: $record"

        progressBar = findViewById(R.id.progressBar)
        progressBar.progress = 0
        // The full secondary progress draws the background ring, and max 100 matches the timer
        // loop's bound.
        progressBar.secondaryProgress = 100
        progressBar.max = 100
        progressBar.progressDrawable = ContextCompat.getDrawable(this, R.drawable.circle_progress_bar)

        // The timer thread starts only when this countdown ends, so the round clock does not run
        // during 3-2-1.
        countBefore()

        btnPause.setOnClickListener { pause() }
        btnContinue.setOnClickListener { continueGame() }
        btnRestart.setOnClickListener { restartGame() }
        btnHome.setOnClickListener { goHome() }
        btnHome2.setOnClickListener { goHome() }
        btnShowGraph.setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }

        btnShareScores.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            val source ="https://play.google.com/store/apps/details?id=$packageName"
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "I have got $scores scores in the 2nd game from Pump your brain" + "\nCan you beat my result?\n" + "Come over here: $source"
            )
            startActivity(Intent.createChooser(intent, "Share your Result"))

            // Runs on the main thread 10 s after the chooser is started, whether or not anything
            // was shared, and unlocks at most once because of the stored achievement3 flag.
            Handler().postDelayed({
                if(!sharedPreference.achievement3 && isConnected() && signedInAccount != null) {
                    unlockAchievement(R.string.achievement_3)
                    sharedPreference.achievement3 = true
                }
            }, 10000L)
        }

        // ----------------- Appodeal -----------------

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

        // The network and location settings above are applied before initialize, which sets up
        // rewarded video only.
        Appodeal.initialize(this, getString(R.string.appodeal_app_id), Appodeal.REWARDED_VIDEO)

        // Of these callbacks, only onRewardedVideoShown changes state. It clears timeToAd, so the
        // next ad waits until playedGames again reaches a multiple of 10.
        Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks{
            override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                Log.d("Appodeal", "onRewardedVideoLoaded")
            }

            override fun onRewardedVideoFailedToLoad() {
                Log.d("Appodeal", "onRewardedVideoFailedToLoad")
            }

            override fun onRewardedVideoShown() {
                Log.d("Appodeal", "onRewardedVideoShown")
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

    // Ticks every sleepTime ms until pStatus reaches 100 or the game is finished (onDestroy marks
    // it too). While paused, the loop keeps sleeping but does not advance. Progress changes are
    // posted to the main thread. At 100, the restart screen opens unless a wrong answer already
    // ended the game, which is checked there.
    fun runTimerThread(){
        Thread(Runnable {
            while (pStatus<100 && !isFinished) {
                if(!isPaused) {
                    pStatus++
                    handler.post { progressBar.progress = pStatus }
                    if (pStatus == 100) {
                        handler.post {
                            if (!isFinished){
                                openRestartLayout()
                            }
                        }
                    }
                }
                try {
                    // sleepTime is read again on every pass, so each speedup from compare takes
                    // effect on the next step.
                    Thread.sleep(sleepTime)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    // Shows a 3-2-1 countdown, then starts the timer or resumes after a pause
    private fun countBefore(){
        isCountingBefore = true
        var ticks = 0
        var levelBefore = 3
        Thread(Runnable {
            while (levelBefore > 0) {
                // The worker ticks every 200 ms, and every fifth tick (1 s) posts a decrement: at
                // ticks 5, 10 and 15, levelBefore goes 2, 1, 0, and the loop exits once it reaches
                // 0.
                handler.post { beforeTextView.text = "$levelBefore" }

                ticks++
                if(ticks % 5 == 0){
                    handler.post {
                        beforeTextView.text = ""
                        levelBefore--
                        beforeTextView.text = "$levelBefore"
                        if (ticks == 15){
                            disableView(beforeTextView)
                            // After a pause, the first timer thread is still alive and sleeping,
                            // so clearing isPaused resumes it. Only the first countdown starts a
                            // thread.
                            if (isPaused){isPaused = false} else {runTimerThread()}
                            isCountingBefore = false
                        }
                    }
                }
                try {
                    Thread.sleep(200)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    private fun createButtons() {
        // Splits the leftover width into four equal margins, for example (1080 − 720) / 4 = 90, so
        // 90+360+90+90+360+90 fills 1080 px.
        buttonParams.marginStart = ((phoneWidth - buttonWidth * 2) / 4).toInt()
        buttonParams.marginEnd = ((phoneWidth - buttonWidth * 2) / 4).toInt()

        btnNum1 = createBtn(1)
        btnNum2 = createBtn(2)
    }

    private fun createBtn(num: Int): Button {
        val btn = Button(this)
        btn.textSize = 75f
        btn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        btn.setBackgroundResource(R.drawable.btn_style_purple)
        // isHigher is evaluated at click time, so it always checks against the numbers currently
        // shown.
        btn.setOnClickListener { compare(isHigher(num)) }

        findViewById<LinearLayout>(R.id.buttons).addView(btn, buttonParams)

        return btn
    }

    private fun updateViews(){
        firstNumber = (0..99).random()
        secondNumber = (0..99).random()

        // Redraws until the two differ, so exactly one button is higher and a tie cannot occur.
        while (firstNumber == secondNumber) {
            secondNumber = (0..99).random()
        }

        btnNum1.text = "$firstNumber"
        btnNum2.text = "$secondNumber"

        updateBackground(btnNum1)
        updateBackground(btnNum2)

        // Re-enables the buttons that compare disabled. After a wrong answer this is not reached,
        // so they stay disabled.
        btnNum1.isEnabled = true
        btnNum2.isEnabled = true
    }

    private fun updateBackground(btn:Button){
        // Picks one of four styles at random. Only yellow uses purple text; the others use the
        // accent colour.
        when ((1..4).random()) {
            1 -> {btn.setBackgroundResource(R.drawable.btn_style_green)
                btn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))}
            2 -> {btn.setBackgroundResource(R.drawable.btn_style_red)
                btn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))}
            3 -> {btn.setBackgroundResource(R.drawable.btn_style_yellow)
                btn.setTextColor(ContextCompat.getColor(this, R.color.purple))}
            else -> {btn.setBackgroundResource(R.drawable.btn_style_purple)
                btn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))}
        }
    }

    // True only when the tapped button's number is strictly greater. With 42 against 17, tapping
    // button 1 gives true and tapping button 2 gives false.
    private fun isHigher(i: Int): Boolean {
        var higher = true
        if (i == 1) {
            if (firstNumber <= secondNumber) higher = false
        } else {
            if (secondNumber <= firstNumber) higher = false
        }

        return higher
    }

    private fun compare(result: Boolean) {
        // The player is released and recreated so each tap plays the click from its start.
        if (sharedPreference.sound) {
            sound.release()
            sound = MediaPlayer.create(this, R.raw.click)
            sound.start()
        }

        // Disabling both buttons blocks a second tap until updateViews has drawn new numbers.
        btnNum1.isEnabled = false
        btnNum2.isEnabled = false

        if (result) {
            scores += 1
            if (sleepTime > 0) sleepTime -= 1
            // For example, 73 becomes 23 and 30 becomes 0, so the ring never goes negative.
            // sleepTime goes from 50 to 49 after the first correct answer.
            if (pStatus < 50) {pStatus = 0} else {pStatus -= 50}

            updateViews()
        } else {
            openRestartLayout()
        }
    }

    @SuppressLint("SetTextI18n")
    fun openRestartLayout(){
        // The persisted game count is read, incremented and written back before the achievement
        // checks, and checkAchievement5 depends on the new value.
        playedGames = sharedPreference.playedGames
        playedGames++
        sharedPreference.playedGames = playedGames

        if(isConnected() && signedInAccount != null){
            checkAchievements()
            checkLeaderBoard()
        }

        // Once this is set, a restart post still queued from the timer thread is skipped and the
        // loop exits.
        isFinished = true
        scoresTextView.text = "$scores"
        // History is one string of scores, each followed by a "|" separator.
        sharedPreference.history2 = sharedPreference.history2 + "$scores" + "|"

        if (scores > record) {
            sharedPreference.record2 = scores

            recordTextView.text = "New Record!"
        } else {
            recordTextView.text = "Your Record: $record"
        }

        // Uses integer division: with a record of 10 the limit is 3, so scores 0 to 2 show the sad
        // face. With a record below 3 the limit is 0, and the face never changes.
        if (scores < record / 3) {
            imageMood.setBackgroundResource(R.drawable.mood_sad)
        }

        disableView(gameLayout)
        enableView(restartLayout)

        isOpenedRestartLayout = true

        // Every tenth game sets the flag. It stays set until an ad is actually shown, so if no ad
        // is loaded, later games try again.
        if(playedGames % 10 == 0) sharedPreference.timeToAd = true

        if(sharedPreference.timeToAd) {
            if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                Appodeal.show(this, Appodeal.REWARDED_VIDEO)
            }
        }
        Log.d("Appodeal", "played games: $playedGames")
    }

    // Back is ignored during the countdown, needs two presses on the restart screen, and pauses
    // the game otherwise.
    override fun onBackPressed() {
        if (isCountingBefore) return

        if (isOpenedRestartLayout) {
            if (onBackPresses == 1) {goHome()}
            else {onBackPresses = 1}
        }
        else {pause()}
    }

    private fun pause() {
        // Ignored during the countdown, as back is: its end would clear isPaused behind this screen.
        if (isCountingBefore) return
        isPaused = true
        disableView(gameLayout)
        scoresTextView1.text = "$scores"
        enableView(pauseLayout)
    }

    // isPaused stays true until countBefore ends, so the ring does not advance while 3-2-1 plays.
    private fun continueGame() {
        disableView(pauseLayout)
        enableView(beforeTextView)
        enableView(gameLayout)

        countBefore()
    }

    // A new instance starts with all fields reset, and finishing this one runs onDestroy, which
    // ends the old timer loop.
    private fun restartGame() {
        startActivity(Intent(this, Game2Activity::class.java))
        this.finish()
    }

    private fun goHome(){
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        this.finish()
    }

    private fun enableView(view: View){
        view.isEnabled = true
        view.visibility = View.VISIBLE
    }

    // INVISIBLE hides the view but keeps its space in the layout.
    fun disableView(view: View){
        view.isEnabled = false
        view.visibility = View.INVISIBLE
    }

    // Flips the stored flag, which compare reads on every tap and onCreate reads for the icon.
    private fun changeSound() {
        if (sharedPreference.sound) {
            sharedPreference.sound = false
            btnSound.setBackgroundResource(R.drawable.volume_off)
        } else {
            sharedPreference.sound = true
            btnSound.setBackgroundResource(R.drawable.volume_up)
        }
    }

    override fun onDestroy() {
        // Ends the timer loop. The countdown loop ends on its own once its count reaches 0.
        isFinished = true
        sound.release()
        super.onDestroy()
    }

    // Score bands: 0 unlocks achievement 2; 1 to 19 unlock nothing; 20 to 34 unlock 2_1; 35 to 49
    // unlock 2_1 and 2_2; 50 or more unlock all three. The play-count check runs every time.
    private fun checkAchievements() {
        if (scores == 0) {
            checkAchievement2()
        } else if (scores in 20..34) {
            checkAchievement21()
        } else if (scores in 35..49) {
            checkAchievement21()
            checkAchievement22()
        } else {
            if (scores >= 50) {
                checkAchievement21()
                checkAchievement22()
                checkAchievement23()
            }
        }
        checkAchievement5()
    }

    // Each checkAchievement method uses a stored flag so the unlock call is made at most once per
    // saved state.
    private fun checkAchievement21(){
        if (!sharedPreference.achievement21) {
            unlockAchievement(R.string.achievement_2_1)
            sharedPreference.achievement21 = true
        }
    }

    private fun checkAchievement22(){
        if (!sharedPreference.achievement22) {
            unlockAchievement(R.string.achievement_2_2)
            sharedPreference.achievement22 = true
        }
    }

    private fun checkAchievement23(){
        if (!sharedPreference.achievement23) {
            unlockAchievement(R.string.achievement_2_3)
            sharedPreference.achievement23 = true
        }
    }

    private fun checkAchievement2(){
        if (!sharedPreference.achievement2) {
            unlockAchievement(R.string.achievement_2)
            sharedPreference.achievement2 = true
        }
    }

    private fun checkAchievement5(){
        // Reached from the 1000th game on.
        if(playedGames > 999){
            if(!sharedPreference.achievement5){
                unlockAchievement(R.string.achievement_5)
                sharedPreference.achievement5 = true
            }
        }
    }

    fun unlockAchievement(achievementId: Int){
        // Callers check signedInAccount before reaching this; the account is fetched again here
        // and asserted non-null.
        Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this)!!).unlock(getString(achievementId))
    }

    private fun addScoresToLeaderBoard(scores:Int){
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)!!).submitScore(getString(R.string.leaderboard_2), scores.toLong())
    }

    private fun checkLeaderBoard(){
        // Submits only when the score beats the best stored locally, then stores the new best.
        if(scores > sharedPreference.leaderBoard2) {
            addScoresToLeaderBoard(scores)
            sharedPreference.leaderBoard2 = scores
        }
    }

    // -------------------- internet connection fun --------------------
    fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which gives false.
        return networkInfo != null && networkInfo.isConnected
    }

}
