/*
 * Tests the main menu and the help screen: background music, the sound toggle, the level chooser
 * and its help routing, the timed rate prompt and the back-button prompts. All timing is checked
 * in looper time with idle(ms), so delays such as the hand-off to help and the rate prompt are
 * measured exactly, with no real waiting.
 */
package com.talnolin.comparenumbers

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MenuTest : AppRun() {

    /**
     * The menu's music player, read from its private field music.
     */
    private fun MainActivity.music() = player("music")

    @Test
    fun musicLoopsWhileSoundIsOn() {
        val menu = menu()
        assertTrue(menu.music().isPlaying)
        // After 2.5 s of looper time, past the 1000 ms length Host gives the file, the music is
        // still playing.
        idle(2500)
        assertTrue(menu.music().isPlaying)
        assertTrue(menu.shows(R.id.btnSound, R.drawable.volume_up))
    }

    @Test
    fun soundToggleStoresTheSettingAndReopensTheMenu() {
        val menu = menu()
        // Turning sound off stores the setting and restarts the menu; the new menu keeps the music
        // stopped and shows the muted icon.
        menu.click(R.id.btnSound)
        assertFalse(prefs.sound)
        assertTrue(menu.isFinishing)
        val reopened: MainActivity = open(startedFor(MainActivity::class.java))
        assertFalse(reopened.music().isPlaying)
        assertTrue(reopened.shows(R.id.btnSound, R.drawable.volume_off))
    }

    @Test
    fun playShowsLevelsThenHelpTheFirstTimeAndClosesTheMenu() {
        val menu = menu()
        menu.click(R.id.btnPlay)
        assertTrue(menu.shown(R.id.levelLayout))
        assertFalse(menu.shown(R.id.mainLayout))
        assertEquals("Choose a game", menu.text(R.id.levelText))
        menu.click(R.id.btnGame2)
        assertEquals(2, prefs.currentGame)
        startedFor(HelpActivity::class.java)
        // The menu finishes only some time after starting help: it is still open at 2800 ms and
        // finished by 2900 ms.
        idle(2800)
        assertFalse(menu.isFinishing)
        idle(100)
        assertTrue(menu.isFinishing)
    }

    @Test
    fun gamesOneAndTwoShareTheHelpFlagAndGameThreeHasItsOwn() {
        // With help12 set, games 1 and 2 start directly, but game 3 still goes to help until help3
        // is set.
        prefs.help12 = true
        val menu = menu()
        menu.click(R.id.btnPlay)
        menu.click(R.id.btnGame1)
        startedFor(Game1Activity::class.java)
        menu.click(R.id.btnGame2)
        startedFor(Game2Activity::class.java)
        menu.click(R.id.btnGame3)
        startedFor(HelpActivity::class.java)
        prefs.help3 = true
        menu.click(R.id.btnGame3)
        startedFor(Game3Activity::class.java)
    }

    @Test
    fun helpShowsOkOverABackgroundAndOkStoresTheFlagAndOpensTheGame() {
        prefs.currentGame = 3
        val help = open<HelpActivity>()
        // With currentGame 3 the help shows help_3. Tapping it shows OK over a background, and
        // tapping the background or pressing back hides OK without finishing.
        assertEquals(help.getDrawable(R.drawable.help_3)!!.constantState,
            help.findViewById<android.widget.ImageView>(R.id.image).drawable.constantState)
        help.click(R.id.image)
        assertTrue(help.shown(R.id.btnOk) && help.shown(R.id.btnBackground))
        help.click(R.id.btnBackground)
        assertFalse(help.shown(R.id.btnOk))
        help.click(R.id.image)
        help.onBackPressed()
        assertFalse(help.shown(R.id.btnOk) || help.isFinishing)
        help.click(R.id.image)
        // OK sets only help3, starts game 3 and finishes the help.
        help.click(R.id.btnOk)
        assertTrue(prefs.help3 && !prefs.help12)
        startedFor(Game3Activity::class.java)
        assertTrue(help.isFinishing)
    }

    @Test
    fun helpOkForGameTwoSetsTheSharedFlagAndBackGoesToTheMenu() {
        prefs.currentGame = 2
        val help = open<HelpActivity>()
        help.click(R.id.btnOk)
        assertTrue(prefs.help12)
        startedFor(Game2Activity::class.java)
        // Back from help goes to the menu rather than the game.
        open<HelpActivity>().onBackPressed()
        startedFor(MainActivity::class.java)
    }

    @Test
    fun rateShowsAfterSevenSecondsAndRateRecordsItAndOpensTheStore() {
        val menu = menu()
        // The prompt appears between 6.9 s and 7 s. Rating stores the flag, stops the music, hides
        // the prompt and opens the store page for this package, and no prompt returns in the next
        // 30 s.
        idle(6900)
        assertFalse(menu.shown(R.id.rateBackground))
        idle(100)
        assertTrue(menu.shown(R.id.rateBackground))
        menu.click(R.id.btnRate)
        assertTrue(prefs.rate)
        assertFalse(menu.music().isPlaying)
        assertFalse(menu.shown(R.id.rateBackground))
        val store = started().first()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.talnolin.comparenumbers"), store.data)
        idle(30000)
        assertFalse(menu.shown(R.id.rateBackground))
    }

    /** Hides each prompt as it comes, to count them over a minute. */
    private fun promptsInAMinute(): Int {
        val menu = menu()
        var prompts = 0
        // 600 steps of 100 ms make one minute, and hiding the banner on sight lets each later
        // showing be counted.
        repeat(600) {
            idle(100)
            val banner = menu.findViewById<View>(R.id.rateBackground)
            if (banner.visibility == View.VISIBLE) {
                prompts++
                banner.visibility = View.INVISIBLE
            }
        }
        return prompts
    }

    @Test
    fun ratePromptComesBackUpToFourTimesUnlessRated() {
        // Unrated, the prompt shows 4 times in a minute; once rated, it shows once.
        assertEquals(4, promptsInAMinute())
        prefs.rate = true
        assertEquals(1, promptsInAMinute())
    }

    @Test
    fun backShowsTheExitPromptOrClosesTheLevels() {
        val menu = menu()
        menu.click(R.id.btnPlay)
        // Back first closes the level chooser, then opens the exit prompt. No hides the prompt and
        // its background, and Yes finishes the menu.
        menu.onBackPressed()
        assertFalse(menu.shown(R.id.levelLayout) || menu.shown(R.id.exitLayout))
        assertTrue(menu.shown(R.id.mainLayout))
        menu.onBackPressed()
        assertTrue(menu.shown(R.id.exitLayout))
        menu.click(R.id.btnNo)
        assertFalse(menu.shown(R.id.exitLayout) || menu.shown(R.id.background))
        menu.onBackPressed()
        menu.click(R.id.btnYes)
        assertTrue(menu.isFinishing)
    }
}
