/*
 * Runs a timed round in which the player taps whichever of two random numbers is larger, on two
 * square buttons built in code. A background thread fills a circular progress bar. Each right
 * answer adds a point, speeds up the timer and takes half a bar back. A wrong answer or a full bar
 * opens the restart screen. The timer thread and the activity share pStatus, isPaused and
 * isFinished, and UI changes go through handler. The end of a round saves scores to
 * SharedPreference, may report them to Play Games and may show an Appodeal rewarded video.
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
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.appodeal.ads.Appodeal
import com.appodeal.ads.RewardedVideoCallbacks
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.games.Games

class Game1Activity : AppCompatActivity() {
    private lateinit var sound: MediaPlayer
    private lateinit var sharedPreference: SharedPreference
    private var signedInAccount: GoogleSignInAccount? = null

    /**
     * Back presses on the restart screen: the first only sets this to 1, the second leaves for the
     * main screen.
     */
    private var onBackPresses = 0
    /**
     * Right answers this round; a new round starts with a new activity, so this is never reset in
     * place.
     */
    private var scores = 0
    /**
     * Loaded once in onCreate, so the restart screen compares against the record as it stood
     * before this round.
     */
    private var record = 0
    private var isOpenedRestartLayout = false
    private var firstNumber: Int = 0
    private var secondNumber: Int = 0
    /**
     * Total games played, read from and written back to preferences in openRestartLayout.
     */
    private var playedGames = 0

    private val displayWidth: Double
    /**
     * One third of the full screen width from system metrics, e.g. 1080 px gives 360 px square
     * buttons.
     */
    private val btnWidth: Int
    /**
     * The !! throws on a null view, so every id passed here must exist in the inflated layout.
     */
    private fun enableView(view: View?) {
        view!!.isEnabled = true
        view.visibility = View.VISIBLE
    }

    private fun disableView(view: View?) {
        view!!.isEnabled = false
        view.visibility = View.INVISIBLE
    }

    /**
     * Timer progress from 0 to 100, advanced by the timer thread and lowered by compare on the
     * main thread.
     */
    private var pStatus = 0
    /**
     * Created while the activity is constructed on the main thread, so posted blocks run on the UI
     * thread.
     */
    internal var handler = Handler()
    /**
     * Milliseconds per timer step; a full bar is 100 steps, so the first answer has 100 × 50 = 5
     * s.
     */
    internal var sleepTime: Long = 50
    /**
     * Set by pause and cleared only when the countdown started by continueGame ends; while true,
     * the timer thread sleeps without advancing.
     */
    internal var isPaused = false
    internal lateinit var progressBar: ProgressBar
    internal var isFinished = false
    /**
     * True while the countdown runs; back presses and pause are ignored then.
     */
    internal var isCountingBefore = false

    private lateinit var btnNum1: Button
    private lateinit var btnNum2: Button

    /**
     * Kotlin runs initializers in the order written, so btnWidth is set before btnLayoutParams
     * below is built from it.
     */
    init {
        val metrics = Resources.getSystem().displayMetrics
        displayWidth = metrics.widthPixels.toDouble()
        btnWidth = (displayWidth / 3).toInt()
    }

    /**
     * Shared by both buttons; createButtons sets its margins before either button is added.
     */
    private val btnLayoutParams = LinearLayout.LayoutParams(btnWidth, btnWidth)

    // Fills the progress bar step by step on a background thread; the round ends when it is full.
    // The thread also ends once the game is finished, which onDestroy marks too, so a game left
    // paused does not keep it looping.
    internal fun runTimerThread() {
        Thread {
            while (pStatus < 100 && !isFinished) {
                if (!isPaused) {
                    pStatus++
                    handler.post { progressBar.progress = pStatus }
                    // isFinished is checked on the main thread, where a wrong answer sets it, so
                    // the restart screen is not opened a second time.
                    if (pStatus == 100) {
                        handler.post { if (!isFinished) openRestartLayout() }
                    }
                }
                try {
                    Thread.sleep(sleepTime)
                } catch (ex: InterruptedException) {
                    ex.printStackTrace()
                }
            }
        }.start()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game1)

        // Play Games is set up only with a network and an earlier sign-in; otherwise
        // signedInAccount stays null, which gates achievement and leaderboard calls later.
        if (isConnected()) {
            signedInAccount = GoogleSignIn.getLastSignedInAccount(this)
            if (signedInAccount != null) {
                Games.getGamesClient(this, signedInAccount!!).setViewForPopups(findViewById(R.id.googleMessage))
            }
        }

        sound = MediaPlayer.create(this, R.raw.click)

        sharedPreference = SharedPreference(this)

        // createButtons must come first: updateViews writes to the lateinit buttons and would
        // throw before they exist.
        createButtons()
        updateViews()

        findViewById<Button>(R.id.btnSound).setOnClickListener{ changeSound() }

        if (!sharedPreference.sound){
            findViewById<Button>(R.id.btnSound).setBackgroundResource(R.drawable.volume_off)
        }

        record = sharedPreference.record1
        val recordTextView = findViewById<TextView>(R.id.recordTextView1)
        recordTextView.text = "Your Record: $record"

        // Assigned before countBefore, because the timer thread it starts posts writes to
        // progressBar.progress.
        progressBar = findViewById(R.id.progressBar)
        progressBar.progress = 0
        progressBar.secondaryProgress = 100
        progressBar.max = 100
        progressBar.progressDrawable = ContextCompat.getDrawable(this, R.drawable.circle_progress_bar)

        countBefore()

        findViewById<Button>(R.id.btnPause).setOnClickListener{pause()}

        findViewById<Button>(R.id.btnContinue).setOnClickListener{continueGame()}

        findViewById<Button>(R.id.btnRestart).setOnClickListener{restartGame()}

        findViewById<Button>(R.id.btnHome).setOnClickListener { goHome() }

        findViewById<Button>(R.id.btnHome2).setOnClickListener { goHome() }

        findViewById<Button>(R.id.btnShowGraph).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        findViewById<Button>(R.id.btnShareScores).setOnClickListener {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                val url = "https://play.google.com/store/apps/details?id=$packageName"
                putExtra(Intent.EXTRA_TEXT, "I have got $scores scores in the 1st game from Pump your brain" +
                        "\nCan you beat my result?\nCome over here: $url")
            }
            startActivity(Intent.createChooser(shareIntent, "Share your Result"))

            // The chooser's result is not checked, so this achievement depends only on the tap,
            // the 10 s delay and a signed-in account.
            Handler().postDelayed({
                if (!sharedPreference.achievement3 && isConnected() && signedInAccount != null){
                    unlockAchievement(R.string.achievement_3)
                    sharedPreference.achievement3 = true
                }
            }, 10000)
        }

        // Networks are excluded and the location check is turned off before initialize, which
        // requests only rewarded video.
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
                // Clearing the flag means no ad is due again until the next tenth game marks it.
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

    // Counts down from 3 before the round starts, one step per five 200 ms ticks
    @SuppressLint("SetTextI18n")
    private fun countBefore(){
        isCountingBefore = true
        // This ticks every 200 ms. Every fifth tick (1 s) the posted block lowers the shown
        // number, so the countdown lasts 3 s. counted is advanced only inside the posted block,
        // on the main thread.
        Thread {
            var ticks = 0
            val countdownInitialValue = 3

            var counted = 0
            while (counted < countdownInitialValue){
                // Each tick posts the current number again, so 3 shows for ticks 1 to 4, and the
                // block posted on tick 5 then shows 2.
                handler.post { findViewById<TextView>(R.id.beforeTextView).text = (countdownInitialValue - counted).toString() }
                ticks++

                if (ticks % 5 == 0){
                    handler.post {
                        findViewById<TextView>(R.id.beforeTextView).text = ""

                        counted++

                        findViewById<TextView>(R.id.beforeTextView).text = (countdownInitialValue - counted).toString()

                        // ticks is read when the block runs on the main thread; the third block,
                        // after 15 ticks, ends the countdown. On a resume the old timer thread is
                        // still looping, so clearing isPaused restarts it instead of starting a
                        // second thread.
                        if (ticks == 15){
                            disableView(findViewById(R.id.beforeTextView))
                            if (isPaused){
                                isPaused = false
                            } else {
                                runTimerThread()
                            }
                            isCountingBefore = false
                        }
                    }
                }
                try {
                    Thread.sleep(200)
                } catch (ex: InterruptedException) {
                    ex.printStackTrace()
                }
            }
        }.start()
    }

    private fun createButtons(){
        // Each side of each button gets (width − 2·btnWidth)/4; for 1080 px that is (1080 − 720)/4
        // = 90, and 4 × 90 + 2 × 360 fills the row.
        btnLayoutParams.marginStart = ((displayWidth - btnWidth * 2) / 4).toInt()
        btnLayoutParams.marginEnd = ((displayWidth - btnWidth * 2) / 4).toInt()
        btnNum1 = createBtn(1)
        btnNum2 = createBtn(2)
    }

    /**
     * num picks the number this button stands for in isHigher: 1 for firstNumber, 2 for
     * secondNumber.
     */
    private fun createBtn(num: Int): Button{
        val newBtn = Button(this)
        newBtn.textSize = 75f
        newBtn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        newBtn.setBackgroundResource(R.drawable.btn_style_purple)
        newBtn.setOnClickListener { compare(isHigher(num)) }

        findViewById<LinearLayout>(R.id.buttons).addView(newBtn, btnLayoutParams)

        return newBtn
    }

    private fun updateViews(){
        // Both numbers come from 0..99 inclusive. The second is drawn again until the two differ,
        // so exactly one button counts as higher.
        firstNumber = (0..99).random()
        secondNumber = (0..99).random()
        while (firstNumber == secondNumber){
            secondNumber = (0..99).random()
        }
        btnNum1.text = firstNumber.toString()
        btnNum2.text = secondNumber.toString()
        // Turns the buttons back on after compare disabled them for the answer just given.
        btnNum1.isEnabled = true
        btnNum2.isEnabled = true
    }

    /**
     * For example, first 42 and second 17 make button 1 true and button 2 false.
     */
    private fun isHigher(i: Int) = if (i == 1){
        firstNumber > secondNumber
    } else {
        secondNumber > firstNumber
    }

    private fun compare(result: Boolean){
        if (sharedPreference.sound){
            // The player is released and rebuilt on each tap, so the click plays from its start
            // even if the last one is still sounding.
            sound.release()
            sound = MediaPlayer.create(this, R.raw.click)
            sound.start()
        }
        // Further taps do nothing until updateViews re-enables the buttons or the restart screen
        // covers them.
        btnNum1.isEnabled = false
        btnNum2.isEnabled = false
        if (result) {
            scores++
            // Floored at 0, as a negative sleep throws on the timer thread.
            if (sleepTime > 0) sleepTime -= 1
            // A right answer takes half a bar back: 70 becomes 20, while 30 drops to 0 instead of
            // going negative.
            if (pStatus < 50) {
                pStatus = 0
            } else {
                pStatus -= 50
            }
            updateViews()

        } else {
            openRestartLayout()
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun openRestartLayout() {
        // Counts this game in the persisted total before the achievement checks, which read
        // playedGames.
        playedGames = sharedPreference.playedGames + 1
        sharedPreference.playedGames = playedGames

        if (isConnected() && signedInAccount != null){
            checkAchievements()
            checkLeaderBoard()
        }

        // Stops the timer thread's loop, and stops its full-bar post from opening this screen
        // again.
        isFinished = true

        findViewById<TextView>(R.id.scoresTextView).text = scores.toString()
        // Appends this score with a bar separator, e.g. "12|5|" after two games.
        sharedPreference.history1 += "$scores|"
        // The record field is not updated here; a new game gets a new activity, which reads
        // record1 again.
        if (scores > record){
            sharedPreference.record1 = scores
            findViewById<TextView>(R.id.recordTextView).text = "New Record!"
        } else {
            findViewById<TextView>(R.id.recordTextView).text = "Your Record: $record"
        }
        // Integer division: a record of 10 gives 3, so scores 0 to 2 show the sad face.
        if (scores < record / 3){
            findViewById<ImageView>(R.id.imageMood).setBackgroundResource(R.drawable.mood_sad)
        }

        disableView(findViewById(R.id.gameLayout))
        enableView(findViewById(R.id.restartLayout))
        isOpenedRestartLayout = true

        if (playedGames % 10 == 0){
            sharedPreference.timeToAd = true
        }
        // If no video is loaded yet, timeToAd stays true, so a later game tries again.
        if (sharedPreference.timeToAd && Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(this, Appodeal.REWARDED_VIDEO)
        }
        Log.d("Appodeal", "played games: $playedGames")
    }

    override fun onBackPressed() {
        // Back does nothing while the countdown runs, as pause does.
        if (isCountingBefore){
            return
        }
        if (isOpenedRestartLayout){
            if (onBackPresses == 1){
                goHome()
            } else {
                onBackPresses = 1
            }
        } else {
            pause()
        }
    }

    private fun pause(){
        // Ignored during the countdown, as back is: its end would clear isPaused behind this screen.
        if (isCountingBefore) return
        isPaused = true
        disableView(findViewById<ConstraintLayout>(R.id.gameLayout))

        findViewById<TextView>(R.id.scoresTextView1).text = scores.toString()

        enableView(findViewById(R.id.pauseLayout))
    }

    /**
     * isPaused stays true here, so the countdown's end resumes the existing timer thread instead
     * of starting a new one.
     */
    private fun continueGame() {
        disableView(findViewById<ConstraintLayout>(R.id.pauseLayout))

        enableView(findViewById<TextView>(R.id.beforeTextView))

        enableView(findViewById<ConstraintLayout>(R.id.gameLayout))

        countBefore()
    }

    /**
     * A fresh activity starts every field from its initial value, which is how scores, pStatus and
     * sleepTime reset.
     */
    private fun restartGame() {
        startActivity(Intent(this, Game1Activity::class.java))
        finish()
    }

    private fun goHome() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Toggles the persisted flag that compare reads on each tap and sets the matching icon.
     */
    private fun changeSound(){
        if (sharedPreference.sound){
            sharedPreference.sound = false
            findViewById<Button>(R.id.btnSound).setBackgroundResource(R.drawable.volume_off)
        } else {
            sharedPreference.sound = true
            findViewById<Button>(R.id.btnSound).setBackgroundResource(R.drawable.volume_up)
        }
    }

    /**
     * Setting isFinished ends the loops of any timer threads still running for this activity.
     */
    override fun onDestroy() {
        isFinished = true
        sound.release()
        super.onDestroy()
    }

    /**
     * Scores 1 to 19 unlock no score achievement, and each higher band also unlocks the lower
     * ones, e.g. 40 unlocks 1_1 and 1_2. The games-played check runs for every score.
     */
    private fun checkAchievements(){
        if (scores == 0){
            checkAchievement2()
        } else if (scores in 20..34){
            checkAchievement11()

        } else if (scores in 35..49) {
            checkAchievement11()
            checkAchievement12()

        } else if (scores >= 50) {
            checkAchievement11()
            checkAchievement12()
            checkAchievement13()
        }
        checkAchievement5()
    }

    private fun checkAchievement11(){
        // The preference flag keeps each achievement to one unlock call across games.
        if (!sharedPreference.achievement11){
            unlockAchievement(R.string.achievement_1_1)
            sharedPreference.achievement11 = true
        }
    }
    private fun checkAchievement12(){
        if (!sharedPreference.achievement12){
            unlockAchievement(R.string.achievement_1_2)
            sharedPreference.achievement12 = true
        }
    }
    private fun checkAchievement13(){
        if (!sharedPreference.achievement13){
            unlockAchievement(R.string.achievement_1_3)
            sharedPreference.achievement13 = true
        }
    }
    private fun checkAchievement2(){
        if (!sharedPreference.achievement2){
            unlockAchievement(R.string.achievement_2)
            sharedPreference.achievement2 = true
        }
    }
    private fun checkAchievement5(){
        // Reached on the thousandth game, since playedGames counts the current one.
        if (playedGames > 999){
            if (!sharedPreference.achievement5){
                unlockAchievement(R.string.achievement_5)
                sharedPreference.achievement5 = true
            }
        }
    }

    /**
     * Reads the last signed-in account again, and the !! throws if there is none, so every caller
     * checks signedInAccount first.
     */
    internal fun unlockAchievement(achievementId: Int){
        val account = GoogleSignIn.getLastSignedInAccount(this)
        Games.getAchievementsClient(this, account!!).unlock(getString(achievementId))
    }

    private fun addScoresToLeaderBoard(scores: Int){
        val account = GoogleSignIn.getLastSignedInAccount(this)
        Games.getLeaderboardsClient(this, account!!).submitScore(getString(R.string.leaderboard_1), scores.toLong())
    }

    private fun checkLeaderBoard(){
        // Submits only when the score beats the best already sent, as stored in leaderBoard1.
        if (scores > sharedPreference.leaderBoard1){
            addScoresToLeaderBoard(scores)
            sharedPreference.leaderBoard1 = scores
        }
    }

    internal fun isConnected(): Boolean {
        // activeNetworkInfo is null when there is no default network, which counts as not
        // connected.
        val networkInfo = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnected)
    }
}
