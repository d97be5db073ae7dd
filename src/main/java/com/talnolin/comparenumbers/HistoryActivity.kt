/*
 * Draws a bar graph of stored results for the game in currentGame, reading that game's
 * pipe-separated history string. Values between the first and last separators become bars, and the
 * Y range comes from the game's stored record. Previous and Next write a new currentGame and
 * restart this activity, so onCreate reloads everything for the new game. With no results,
 * messageLayout is shown instead of the graph.
 */
package com.talnolin.comparenumbers

import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import kotlinx.android.synthetic.main.activity_history.*

import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.ValueDependentColor
import com.jjoe64.graphview.series.BarGraphSeries
import com.jjoe64.graphview.series.DataPoint

class HistoryActivity : AppCompatActivity() {

    private lateinit var sharedPreference: SharedPreference
    private var currentLevel = 1
    /**
     * Stays as a one-element list when currentGame is outside 1..3, so the message is shown and no
     * button is hidden.
     */
    private var arrayOfResults = listOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        sharedPreference = SharedPreference(this)
        currentLevel = sharedPreference.currentGame

        when (currentLevel) {
            1 -> {
                // Game 1 hides Previous and game 3 hides Next, which keeps goAnother's result
                // within 1..3 when it starts from a valid game.
                disableView(btnPrevious)
                imageLevel.setBackgroundResource(R.drawable.game_1)
                arrayOfResults = sharedPreference.history1!!.split("|")
            }
            2 -> {
                imageLevel.setBackgroundResource(R.drawable.game_2)
                arrayOfResults = sharedPreference.history2!!.split("|")
            }
            3 -> {
                disableView(btnNext)
                imageLevel.setBackgroundResource(R.drawable.game_3)
                arrayOfResults = sharedPreference.history3!!.split("|")
            }
        }

        // The default history "|" splits into two empty parts (size 2), so size must exceed 2 to
        // hold a result; "|5|7|" gives ["", "5", "7", ""], size 4.
        if (arrayOfResults.size > 2) {
            prepareGraph()
        }
        else {
            enableView(messageLayout)
        }

        btnPrevious.setOnClickListener {
            goAnother(-1)
        }

        btnNext.setOnClickListener {
            goAnother(1)
        }
    }

    private fun prepareGraph() {
        val graph = findViewById<GraphView>(R.id.graph)
        // Skips the first and last parts and puts part i+1 at x = i+1. For "|5|7|" this gives
        // points (1,5) and (2,7). A non-numeric part throws NumberFormatException.
        val series = BarGraphSeries<DataPoint>(Array(arrayOfResults.size - 2, {i -> DataPoint((i + 1).toDouble(), arrayOfResults[i + 1].toDouble())}))
        graph.addSeries(series)

        // Every bar is white, whatever its value.
        series.valueDependentColor = ValueDependentColor<DataPoint> {
            _ ->
            Color.WHITE
        }

        series.spacing = 50
        series.setDrawValuesOnTop(true)
        series.valuesOnTopColor = ContextCompat.getColor(this, R.color.colorAccent)

        graph.viewport.setYAxisBoundsManual(true)
        graph.viewport.setMinY(0.0)

        val maxY = when (currentLevel) {
            1 -> sharedPreference.record1
            2 -> sharedPreference.record2
            else -> sharedPreference.record3
        }
        // The top of the Y axis is the record plus one, so a record of 0 gives an axis from 0 to
        // 1.
        graph.viewport.setMaxY((maxY + 1).toDouble())

        graph.viewport.isXAxisBoundsManual = true
        // With n results, the window starts at n-30 once n reaches 30. For n = 45 the X range is
        // 15..46, otherwise 0..n+1.
        graph.viewport.setMinX(if (arrayOfResults.size - 2 >= 30) {
            (arrayOfResults.size - 2 - 30).toDouble()
        } else {
            0.0
        })
        graph.viewport.setMaxX((arrayOfResults.size - 2 + 1).toDouble())

        // Scaling lets the user zoom out to bars outside the initial window.
        graph.viewport.isScalable = true
        graph.viewport.setScalableY(true)
    }

    /**
     * finish() keeps restarted history screens from piling up on the back stack.
     */
    private fun goAnother(value: Int) {
        sharedPreference.currentGame = currentLevel + value
        startActivity(Intent(this, HistoryActivity::class.java))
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
}
