/*
 * Tests sign-in and the Play Games features reached from the menu and the games: the sign-in round
 * trip, the achievements and leaderboard screens, and which achievements a finished game unlocks.
 * answerSignIn returns a result for the sign-in intent the menu started. unlocked asks the
 * achievements client what the signed-in player has, so tests compare the set before and after a
 * game. AppRun signs out after every test.
 */
package com.talnolin.comparenumbers

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInResult.Companion.EXTRA_ACCOUNT_NAME
import com.google.android.gms.auth.api.signin.GoogleSignInResult.Companion.EXTRA_STATUS_MESSAGE
import com.google.android.gms.games.AchievementsClient.Companion.EXTRA_UNLOCKED
import com.google.android.gms.games.Games
import com.google.android.gms.games.LeaderboardsClient.Companion.EXTRA_BEST_SCORE
import com.google.android.gms.games.LeaderboardsClient.Companion.EXTRA_LEADERBOARD_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlayGamesTest : AppRun() {

    /** Answers the sign-in screen that the menu opened: with an account, or failing with a message. */
    private fun MainActivity.answerSignIn(account: String?, message: String? = null) {
        // Takes the menu's pending request and checks it is the sign-in one with code 9001. A null
        // account answers RESULT_CANCELED and any other RESULT_OK, with the name and message as
        // extras.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(9001, request.requestCode)
        val result = Intent().putExtra(EXTRA_ACCOUNT_NAME, account).putExtra(EXTRA_STATUS_MESSAGE, message)
        shadowOf(this).receiveResult(request.intent, if (account != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        idle()
    }

    /** Play Games keeps each player's achievements and scores, so every test signs in a new one. */
    private fun newPlayer() = "player-${java.util.UUID.randomUUID()}"

    private fun signedInMenu() = menu().apply { answerSignIn(newPlayer()) }

    private fun achievement(id: Int) = app.getString(id)

    /** What the achievements screen of the signed-in player lists. */
    private fun Activity.unlocked(): Set<String> {
        var ids = setOf<String>()
        // The listener stores the unlocked ids once the task succeeds; if it has not run after
        // idle(), the empty set is returned.
        Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this)!!).achievementsIntent
            .addOnSuccessListener { ids = it.getStringArrayListExtra(EXTRA_UNLOCKED)!!.toSet() }
        idle()
        return ids
    }

    @Test
    fun signInSwitchesTheButtonAndUnlocksTheFirstAchievementOnce() {
        // Signing in unlocks achievement_1, listed by the achievements screen with code 9003.
        // After sign-out both Play buttons only toast, and a second, new player has nothing
        // unlocked.
        val menu = signedInMenu()
        assertEquals("Sign out", menu.text(R.id.btnSignText))
        assertTrue(menu.shows(R.id.btnSignImage, R.drawable.google_sign_out))
        menu.click(R.id.btnAchievements)
        idle()
        val screen = shadowOf(menu).nextStartedActivityForResult
        assertEquals(9003, screen.requestCode)
        assertEquals(listOf(achievement(R.string.achievement_1)), screen.intent.getStringArrayListExtra(EXTRA_UNLOCKED))

        menu.click(R.id.btnSign)
        idle()
        assertEquals("Sign in", menu.text(R.id.btnSignText))
        assertTrue(menu.shows(R.id.btnSignImage, R.drawable.google_sign_in))
        menu.click(R.id.btnAchievements)
        assertEquals("You need to sign in", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        menu.click(R.id.btnLeaderboard)
        assertEquals("You need to sign in", ShadowToast.getTextOfLatestToast())

        menu.click(R.id.btnSign)
        menu.answerSignIn(newPlayer())
        assertEquals("Sign out", menu.text(R.id.btnSignText))
        assertTrue(menu.unlocked().isEmpty())
    }

    @Test
    fun startSignsInSilentlyOnceSignedIn() {
        // A second menu after sign-in comes up signed in without starting the sign-in screen.
        signedInMenu()
        val again = menu()
        assertEquals("Sign out", again.text(R.id.btnSignText))
        assertNull(shadowOf(again).nextStartedActivityForResult)
    }

    @Test
    fun failedSignInShowsItsMessageOrTheFallback() {
        val menu = menu()
        // A failed sign-in toasts the returned message, or a fixed fallback when none is given,
        // and leaves the button on Sign in.
        menu.answerSignIn(null, "Network error")
        assertEquals("Network error", ShadowToast.getTextOfLatestToast())
        menu.click(R.id.btnSign)
        menu.answerSignIn(null)
        assertEquals("There was an issue with sign in.\nPlease try again later", ShadowToast.getTextOfLatestToast())
        assertEquals("Sign in", menu.text(R.id.btnSignText))
    }

    @Test
    fun offlineStartOnlySaysSo() {
        // With no active network the menu only toasts and starts no sign-in.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val menu = menu()
        assertEquals("no Internet connection", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(menu).nextStartedActivityForResult)
    }

    /**
     * Plays one new game per band and compares only what that game newly unlocked with the
     * expected set.
     */
    private fun assertBands(game: () -> Activity, vararg bands: Pair<Int, Set<Int>>) {
        for ((score, expected) in bands) {
            val played = game()
            val before = played.unlocked()
            played.play(score)
            assertEquals("score $score", expected.map(::achievement).toSet(), played.unlocked() - before)
        }
    }

    @Test
    fun finishedGamesUnlockAchievementsByScoreBand() {
        signedInMenu()
        val none = setOf<Int>()
        // Game 1 at 0 unlocks achievement_2, at 19 nothing, at 35 two and at 50 one. Game 2
        // unlocks one each at 20, 49 and 50. Game 3 unlocks one each at 34, 35 and 50, then
        // nothing at 1. The prefs flags for the top bands must also be set.
        assertBands({ open<Game1Activity>() }, 0 to setOf(R.string.achievement_2), 19 to none,
            35 to setOf(R.string.achievement_1_1, R.string.achievement_1_2), 50 to setOf(R.string.achievement_1_3))
        assertBands({ open<Game2Activity>() }, 20 to setOf(R.string.achievement_2_1), 49 to setOf(R.string.achievement_2_2),
            50 to setOf(R.string.achievement_2_3))
        assertBands({ open<Game3Activity>() }, 34 to setOf(R.string.achievement_3_1), 35 to setOf(R.string.achievement_3_2),
            50 to setOf(R.string.achievement_3_3), 1 to none)
        assertTrue(prefs.achievement11 && prefs.achievement23 && prefs.achievement33)
    }

    @Test
    fun theThousandthGameAndSharingUnlockOneMoreEach() {
        signedInMenu()
        // From 998 played games, the first game brings 999 and nothing, and the second brings 1000
        // and achievement_5.
        prefs.playedGames = 998
        assertBands({ open<Game2Activity>() }, 1 to setOf(), 1 to setOf(R.string.achievement_5))
        val game = open<Game3Activity>()
        game.play(1)
        // Sharing unlocks achievement_3 only after 10 s of looper time: it is not set at 9.9 s and
        // is set at 10 s.
        game.click(R.id.btnShareScores)
        idle(9900)
        assertFalse(prefs.achievement3)
        idle(100)
        assertTrue(prefs.achievement3)
        assertTrue(achievement(R.string.achievement_3) in game.unlocked())
    }

    @Test
    fun leaderboardButtonOpensTheGamesBoardAndOnlyABetterScoreIsSubmitted() {
        val menu = signedInMenu()
        // The leaderboard button reuses the level chooser with its own title, and a game button
        // then opens that game's board with code 9004.
        menu.click(R.id.btnLeaderboard)
        assertEquals("Choose a leaderboard", menu.text(R.id.levelText))
        val board = {
            menu.click(R.id.btnGame1)
            idle()
            shadowOf(menu).nextStartedActivityForResult.also { assertEquals(9004, it.requestCode) }.intent
        }
        assertEquals(app.getString(R.string.leaderboard_1), board().getStringExtra(EXTRA_LEADERBOARD_ID))
        // With a stored best of 5, a score of 5 is not sent with the board; 6 is sent and stored.
        prefs.leaderBoard1 = 5
        open<Game1Activity>().play(5)
        assertFalse(board().hasExtra(EXTRA_BEST_SCORE))
        open<Game1Activity>().play(6)
        assertEquals(6L, board().getLongExtra(EXTRA_BEST_SCORE, 0))
        assertEquals(6, prefs.leaderBoard1)
    }
}
