/*
 * Checks the history screen. It plots the current game's stored results as a GraphView series and
 * scales its axes from the record and the latest results. It moves between games by storing
 * prefs.currentGame, starting a new history screen and finishing itself.
 */
package com.talnolin.comparenumbers

import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.DataPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryTest : AppRun() {

    private fun HistoryActivity.graph() = findViewById<GraphView>(R.id.graph)

    @Test
    fun drawsTheStoredResultsUpToTheRecordAndSwitchesGames() {
        prefs.history1 = "|5|7|"
        prefs.record1 = 7
        menu().click(R.id.btnGraph)
        val history: HistoryActivity = open(startedFor(HistoryActivity::class.java))
        val series = history.graph().series.single()
        // Stored "|5|7|" becomes the points (1,5) and (2,7), and with record 7 the y-axis tops out
        // at 8.
        val bars = series.getValues(0.0, 10.0).asSequence().map { (it as DataPoint).x to it.y }.toList()
        assertEquals(listOf(1.0 to 5.0, 2.0 to 7.0), bars)
        assertEquals(8.0, history.graph().viewport.getMaxY(false), 0.0)
        assertFalse(history.shown(R.id.messageLayout) || history.shown(R.id.btnPrevious))
        assertTrue(history.shows(R.id.imageLevel, R.drawable.game_1))
        // Next stores game 2 and finishes, and the started intent opens the history for that game.
        history.click(R.id.btnNext)
        assertEquals(2, prefs.currentGame)
        assertTrue(history.isFinishing)

        val second: HistoryActivity = open(startedFor(HistoryActivity::class.java))
        // Game 2 has no stored results, so a message shows instead of a series.
        assertTrue(second.shown(R.id.messageLayout))
        assertTrue(second.graph().series.isEmpty())
        second.click(R.id.btnNext)
        val third: HistoryActivity = open(startedFor(HistoryActivity::class.java))
        assertFalse(third.shown(R.id.btnNext))
        third.click(R.id.btnPrevious)
        assertEquals(2, prefs.currentGame)
    }

    @Test
    fun showsOnlyTheLastThirtyResults() {
        prefs.currentGame = 3
        // Forty results with only the last thirty shown put the x-axis from 10 to 41.
        prefs.history3 = (1..40).joinToString("|", "|", "|")
        val viewport = open<HistoryActivity>().graph().viewport
        assertEquals(10.0, viewport.getMinX(false), 0.0)
        assertEquals(41.0, viewport.getMaxX(false), 0.0)
    }
}
