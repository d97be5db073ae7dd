/*
 * Shows a help image for the game number stored in currentGame, using help_3 for game 3 and the
 * layout's own image for any other value. Tapping the image shows an OK button over a background
 * view, and tapping the background hides them again. OK records that help was seen (help12 for
 * games 1 and 2, help3 otherwise), then starts that game's activity and finishes this screen.
 * isShowingBtn holds the overlay state, which showBtn and hideBtn keep in step with the views so
 * Back can first close the overlay before leaving for MainActivity.
 */
package com.talnolin.comparenumbers

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import kotlinx.android.synthetic.main.activity_help.*

class HelpActivity : AppCompatActivity() {

    // True only while btnOk and btnBackground are visible and enabled; showBtn and hideBtn are the
    // only writers.
    private var isShowingBtn: Boolean = false
    private lateinit var sharedPreference: SharedPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        sharedPreference = SharedPreference(this)
        // Read once and captured by the OK listener, so changes to the stored value while this
        // screen is open do not change which game starts.
        val currentGame: Int = sharedPreference.currentGame
        if (currentGame == 3) {
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.help_3))
        }

        image.setOnClickListener {
            showBtn()
        }

        btnBackground.setOnClickListener {
            hideBtn()
        }

        btnOk.setOnClickListener {
            when (currentGame) {
                1 -> {
                    sharedPreference.help12 = true
                    openActivity(Game1Activity())
                }
                2 -> {
                    sharedPreference.help12 = true
                    openActivity(Game2Activity())
                }
                else -> {
                    sharedPreference.help3 = true
                    openActivity(Game3Activity())
                }
            }
        }
    }

    override fun onBackPressed() {
        if (isShowingBtn) {
            hideBtn()
        }
        else {
            openActivity(MainActivity())
        }
    }

    private fun showBtn() {
        enableView(btnBackground)
        enableView(btnOk)
        isShowingBtn = true
    }

    private fun hideBtn() {
        disableView(btnOk)
        disableView(btnBackground)
        isShowingBtn = false
    }

    private fun enableView(view: View) {
        view.isEnabled = true
        view.visibility = View.VISIBLE
    }

    private fun disableView(view: View) {
        view.isEnabled = false
        view.visibility = View.INVISIBLE
    }

    // Only the instance's class goes into the Intent; the instance itself is never started.
    // finish() removes this screen, so Back from the game does not return here.
    private fun openActivity(activity: Activity) {
        startActivity(Intent(this, activity.javaClass))
        finish()
    }
}
