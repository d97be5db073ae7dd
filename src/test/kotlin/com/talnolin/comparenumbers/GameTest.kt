/*
 * Drives the three game activities end to end under Robolectric, mixing real-time waits for the
 * games' own timer threads with looper idling from AppRun. Each test opens a game either from the
 * menu or directly, plays it with the answer and play helpers, and then checks the result screen
 * and the values stored through SharedPreference. Since prefs are read back only after a game
 * ends, the order in each test is: set prefs, open, play to the end, then assert.
 */
package com.talnolin.comparenumbers

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

class GameTest : AppRun() {

    /**
     * Game 1's progress bar, sampled to watch the timer fill and then fall back after a right
     * answer.
     */
    private fun Game1Activity.progress() = progressBar.progress

    /**
     * Sets both help flags first so the menu's game button starts the game itself rather than the
     * help screen. It then builds the activity from the intent the menu started, picked out by the
     * class T.
     */
    private inline fun <reified T : android.app.Activity> fromMenu(button: Int): T {
        prefs.help12 = true
        prefs.help3 = true
        val menu = menu()
        menu.click(R.id.btnPlay)
        menu.click(button)
        return open(startedFor(T::class.java))
    }

    /**
     * Checks the result screen: the restart layout is shown, the game layout is hidden, the score
     * is plain text, and the record line reads "New Record!" or "Your Record: n" in the tests
     * below.
     */
    private fun android.app.Activity.assertResult(score: Int, record: String) {
        assertTrue(shown(R.id.restartLayout))
        assertFalse(shown(R.id.gameLayout))
        assertEquals("$score", text(R.id.scoresTextView))
        assertEquals(record, text(R.id.recordTextView))
    }

    @Test
    fun game1CountsDownThenARightAnswerScoresAndWindsTheRingBackAndTimeOutEnds() {
        val game = fromMenu<Game1Activity>(R.id.btnGame1)
        // The countdown is watched in real time: first its "3" shows, then the flag clears, after
        // which its text view is hidden.
        waitFor { game.text(R.id.beforeTextView) == "3" }
        waitFor { !game.isCountingBefore }
        assertFalse(game.shown(R.id.beforeTextView))
        // Answering only once the timer has reached 60 means the drop below 15 can only come from
        // the answer winding it back.
        waitFor { game.progress() >= 60 }
        game.answer(true)
        waitFor(1) { game.progress() < 15 }
        // After one right answer the timer thread's step is 49 ms.
        assertEquals(49L, game.sleepTime)
        // With no further answer the timer runs out, so the game ends with score 1. That beats the
        // default record, so it is stored in record1, added to history1 as "|1|" and counted as
        // one played game.
        waitFor { game.shown(R.id.restartLayout) }
        game.assertResult(1, "New Record!")
        assertEquals(1, prefs.record1)
        assertEquals("|1|", prefs.history1)
        assertEquals(1, prefs.playedGames)
    }

    @Test
    fun game2ShowsNumbersInRandomColoursAndAWrongAnswerEnds() {
        // A stored record of 5 makes the score of 40 beat a real record rather than the default.
        prefs.record2 = 5
        val game = fromMenu<Game2Activity>(R.id.btnGame2)
        val styles = listOf(R.drawable.btn_style_green, R.drawable.btn_style_red, R.drawable.btn_style_yellow, R.drawable.btn_style_purple)
        val seen = mutableSetOf<Int>()
        // Forty rounds give all four styles a chance to appear. Exactly one style must match each
        // button, and only the yellow style comes with purple text.
        repeat(40) {
            for (button in game.numberButtons()) {
                val style = styles.single { button.shows(it) }
                seen += style
                val purpleText = button.currentTextColor == game.getColor(R.color.purple)
                assertEquals(style == R.drawable.btn_style_yellow, purpleText)
            }
            game.answer(true)
        }
        assertEquals(styles.toSet(), seen)
        // A wrong answer ends game 2 at once, so the result is checked without waiting.
        game.answer(false)
        game.assertResult(40, "New Record!")
        assertEquals("|40|", prefs.history2)
        assertEquals(40, prefs.record2)
    }

    @Test
    fun game3ShowsOneNumberAtATimeAndTheTimerStartsOnTheFirstTap() {
        val game = fromMenu<Game3Activity>(R.id.btnGame3)
        // Game 3 needs 100 ms of looper time to show its first number, and the less button stays
        // hidden until the first tap.
        idle(100)
        val (less, more) = game.numberButtons()
        assertFalse(less.isShown)
        // 300 ms of real time with no tap leaves progress at 0, so the timer has not started.
        Thread.sleep(300)
        idle()
        assertEquals(0, game.progressBar.progress)
        // Against 0 the right answer is more, giving score 1 and showing both buttons.
        val first = game.answer(true, 0)
        assertTrue(less.isShown && game.scores == 1)
        // Each button must sit whole and centred: its left gap, its width and an equal right gap
        // must add up to the window width within 1 pixel.
        val width = game.window.decorView.width
        for (button in listOf(less, more)) {
            val left = IntArray(2).also { button.getLocationOnScreen(it) }[0]
            assertEquals("whole and centred", width.toFloat(), (left + button.width + left).toFloat(), 1f)
        }
        // Once the timer is moving, a wrong answer against the first number ends the game at score
        // 1.
        waitFor { game.progressBar.progress > 0 }
        game.answer(false, first)
        game.assertResult(1, "New Record!")
        assertEquals("|1|", prefs.history3)
        assertEquals(1, prefs.record3)
    }

    @Test
    fun recordOnlyForAHigherScoreAndTheSadFaceUnderAThirdOfIt() {
        // Each row is the record, the score, the expected record line and whether the sad face
        // shows. Against 9, a score of 2 is under a third and gets the sad face, while 3 does not.
        // A score equal to the record (3 against 3) is no new record, and in every row the stored
        // record stays as set.
        for ((record, score, message, sad) in listOf(
            listOf(9, 2, "Your Record: 9", true),
            listOf(9, 3, "Your Record: 9", false),
            listOf(3, 3, "Your Record: 3", false),
        )) {
            // The rows are List<Any>, so each value is cast back to its type.
            prefs.record1 = record as Int
            val game = open<Game1Activity>()
            game.play(score as Int)
            game.assertResult(score, message as String)
            assertEquals(sad, game.shows(R.id.imageMood, R.drawable.mood_sad))
            assertEquals(record, prefs.record1)
        }
        // Game 3 keeps the same rule: 1 against a record of 6 is under a third, so the face is
        // sad.
        prefs.record3 = 6
        val game3 = open<Game3Activity>()
        game3.play(1)
        assertTrue(game3.shows(R.id.imageMood, R.drawable.mood_sad))
        game3.assertResult(1, "Your Record: 6")
    }

    @Test
    fun pauseAndContinueCountDownAgainInGamesOneAndTwo() {
        // Both games run the same script: one right answer, pause, then continue into a fresh
        // countdown, during which back and pause must do nothing.
        for (game in listOf(open<Game1Activity>(), open<Game2Activity>())) {
            waitFor { !game.shown(R.id.beforeTextView) }
            game.answer(true)
            game.click(R.id.btnPause)
            assertTrue(game.shown(R.id.pauseLayout))
            assertFalse(game.shown(R.id.gameLayout))
            // The pause screen has its own score view, here 1 after one right answer.
            assertEquals("1", game.text(R.id.scoresTextView1))
            game.click(R.id.btnContinue)
            assertTrue(game.shown(R.id.gameLayout) && game.shown(R.id.beforeTextView))
            assertFalse(game.shown(R.id.pauseLayout))
            game.onBackPressed()
            game.click(R.id.btnPause)
            assertFalse("back and pause are ignored during the countdown", game.shown(R.id.pauseLayout))
            waitFor { !game.shown(R.id.beforeTextView) }
            // Once the countdown has ended, back opens the pause screen just as the pause button
            // does.
            game.onBackPressed()
            assertTrue(game.shown(R.id.pauseLayout))
            // Home from the pause screen starts the menu and finishes the game.
            game.click(R.id.btnHome2)
            startedFor(MainActivity::class.java)
            assertTrue(game.isFinishing)
            game.answer(false)
        }
    }

    /** The games' timer threads now alive. */
    private fun timers() = Thread.getAllStackTraces().filterValues { stack -> stack.any { "runTimerThread" in "$it" } }.keys

    @Test
    fun leavingFromThePauseScreenEndsTheTimerThread() {
        // For each game type, the test notes the timer threads already alive, starts a game and
        // gets its timer going, then leaves through pause and home. After the activity is
        // destroyed, that one thread must die within a second.
        for (type in listOf(Game1Activity::class.java, Game2Activity::class.java, Game3Activity::class.java)) {
            val before = timers()
            val controller = Robolectric.buildActivity(type).setup()
            val game = controller.get()
            // Game 3's timer starts on its first tap; in games 1 and 2 it starts after the
            // countdown.
            if (game is Game3Activity) game.apply { idle(100) }.answer(true, 0) else waitFor { !game.shown(R.id.beforeTextView) }
            // An earlier test's finished game may start one too, which ends at once.
            var timer = setOf<Thread>()
            // Subtracting the threads seen before isolates this game's timer; the loop waits until
            // exactly one new thread exists.
            waitFor { timer = timers() - before; timer.size == 1 }
            game.click(R.id.btnPause)
            game.click(R.id.btnHome2)
            controller.pause().stop().destroy()
            waitFor(1) { !timer.single().isAlive }
        }
    }

    @Test
    fun moreThanFiftyRightAnswersStillEndByTimeOut() {
        for (game in listOf(open<Game1Activity>(), open<Game2Activity>())) {
            // After 51 quick right answers and then no answer, the game must still end by its
            // timer with score 51.
            repeat(51) { game.answer(true) }
            waitFor { game.shown(R.id.restartLayout) }
            game.assertResult(51, "New Record!")
        }
    }

    @Test
    fun pauseStopsTheTimerInGameThreeAndContinueGoesOnAtOnce() {
        val game = open<Game3Activity>()
        idle(100)
        val first = game.answer(true, 0)
        game.onBackPressed()
        assertTrue(game.shown(R.id.pauseLayout))
        // Progress is read once the pause has had 100 ms to take hold, and must not move over the
        // next 300 ms.
        Thread.sleep(100)
        idle()
        val progress = game.progressBar.progress
        Thread.sleep(300)
        idle()
        assertEquals(progress, game.progressBar.progress)
        game.click(R.id.btnContinue)
        assertTrue(game.shown(R.id.gameLayout))
        waitFor { game.progressBar.progress > progress }
        game.answer(false, first)
    }

    @Test
    fun resultScreenRestartsGoesHomeOnTheSecondBackShowsHistoryAndShares() {
        val game = open<Game2Activity>()
        game.play(2)
        waitFor { !game.shown(R.id.beforeTextView) }
        // Restart, graph and share each start an activity. started() drains the list of started
        // intents, so each check sees only what came after the one before.
        game.click(R.id.btnRestart)
        startedFor(Game2Activity::class.java)
        game.click(R.id.btnShowGraph)
        startedFor(HistoryActivity::class.java)
        game.click(R.id.btnShareScores)
        // Sharing wraps a plain-text intent in a chooser, which is the newest started intent.
        val chooser = started().first()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("I have got 2 scores in the 2nd game"))
        // The first back starts nothing, the second starts the menu, and so does the home button.
        game.onBackPressed()
        assertTrue(started().isEmpty())
        game.onBackPressed()
        startedFor(MainActivity::class.java)
        game.click(R.id.btnHome)
        startedFor(MainActivity::class.java)
    }

    @Test
    fun soundButtonSwitchesTheSettingAndItsIconInEveryGame() {
        for (game in listOf(open<Game1Activity>(), open<Game2Activity>(), open<Game3Activity>())) {
            // Two clicks turn sound off and back on, and the stored setting and the button icon
            // follow each click.
            game.click(R.id.btnSound)
            assertFalse(prefs.sound)
            assertTrue(game.shows(R.id.btnSound, R.drawable.volume_off))
            game.click(R.id.btnSound)
            assertTrue(prefs.sound)
            assertTrue(game.shows(R.id.btnSound, R.drawable.volume_up))
            // The player is read from the field named sound before the game; after the game's taps
            // it must be in the END state.
            val player = game.player("sound")
            game.play(1)
            assertEquals("a tap frees the player before its own", ShadowMediaPlayer.State.END, shadowOf(player).state)
        }
    }

    /**
     * Counts rewarded videos shown, from the Appodeal log tag, over the whole test.
     */
    private fun adsShown() = ShadowLog.getLogsForTag("Appodeal").count { it.msg == "onRewardedVideoShown" }

    @Test
    fun everyTenthGameSetsTheAdFlagAndShowingTheVideoClearsIt() {
        // The first game shows a video and clears timeToAd. From 8 played games, game 1 brings the
        // count to 9 with no video, and game 2 brings it to 10 and shows a second one.
        open<Game3Activity>().play(1)
        assertEquals("the first game has the flag from the start", 1, adsShown())
        assertFalse(prefs.timeToAd)
        prefs.playedGames = 8
        open<Game1Activity>().play(1)
        assertEquals(1, adsShown())
        open<Game2Activity>().play(1)
        assertEquals(10, prefs.playedGames)
        assertEquals(2, adsShown())
        assertFalse(prefs.timeToAd)
    }

    @Test
    fun settingsPersistForTheNextGame() {
        // Two finished games leave record 3, history "|2|3|" and 2 played games, read back through
        // a fresh SharedPreference, raw under the key PlayedGames, and in the next game's record
        // line.
        open<Game1Activity>().play(2)
        open<Game1Activity>().play(3)
        val next = open<Game1Activity>()
        assertEquals("Your Record: 3", next.findViewById<TextView>(R.id.recordTextView1).text)
        assertEquals("|2|3|", SharedPreference(next).history1)
        assertEquals(2, app.getSharedPreferences("SharedPreference", 0).getInt("PlayedGames", 0))
        // play(0) ends the open game at once with a wrong answer.
        next.play(0)
    }
}
