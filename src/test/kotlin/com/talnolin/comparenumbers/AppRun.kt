package com.talnolin.comparenumbers

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the tests share: the host's part, the main looper driven as a device would, and lookups. */
@RunWith(RobolectricTestRunner::class)
abstract class AppRun {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs by lazy { SharedPreference(app) }

    @Before
    fun host() = Host.registerSounds()

    // The sign-in stand-in lives as long as the process, like Play services.
    @After
    fun signOut() = GoogleSignIn.signOut()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the app's own threads run in real time while the main looper handles what they post. */
    fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    /** Newest first. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun startedFor(cls: Class<*>): Intent = started().first { it.component?.className == cls.name }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    inline fun <reified T : Activity> open(): T = Robolectric.buildActivity(T::class.java).setup().get()

    fun menu(): MainActivity = open<MainActivity>().also { idle() }

    /** A media player that the activity keeps in the named field. */
    fun Activity.player(field: String) = javaClass.getDeclaredField(field).apply { isAccessible = true }.get(this) as MediaPlayer

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun Activity.shows(id: Int, drawable: Int) = findViewById<View>(id).shows(drawable)
    fun View.shows(drawable: Int) = background?.constantState == context.getDrawable(drawable)!!.constantState

    /** The number buttons that games 1 and 2 add; in game 3, less and more. */
    fun Activity.numberButtons(): List<Button> {
        val row = findViewById<ViewGroup>(R.id.buttons)
        return (0 until row.childCount).map { row.getChildAt(it) as Button }
    }

    /** Games 1 and 2: taps the higher number, or the lower one. */
    fun Activity.answer(right: Boolean) {
        val (first, second) = numberButtons()
        val firstHigher = first.text.toString().toInt() > second.text.toString().toInt()
        (if (firstHigher == right) first else second).performClick()
    }

    /** Game 3: taps more or less against the number shown before; returns the number it answered. */
    fun Game3Activity.answer(right: Boolean, before: Int): Int {
        val now = text(R.id.numberTextView).toInt()
        val (less, more) = numberButtons()
        (if ((now > before) == right) more else less).performClick()
        idle(100)
        return now
    }

    /** Plays a game of this score to its end with a wrong answer. */
    fun Activity.play(score: Int) {
        if (this is Game3Activity) {
            idle(100)
            var before = 0
            repeat(score) { before = answer(true, before) }
            answer(false, before)
        } else {
            repeat(score) { answer(true) }
            answer(false)
        }
        idle()
    }
}
