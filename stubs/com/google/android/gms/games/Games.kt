// Stand-in for Google Play Games services (not served here): the games, achievements and
// leaderboards clients of a signed-in player. Achievements remember what was unlocked and
// leaderboards keep the best score submitted; their screens are ordinary intents naming what they
// show.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task

object Games {
    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = GamesClient()

    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient(account)

    fun getLeaderboardsClient(activity: Activity, account: GoogleSignInAccount) = LeaderboardsClient(account)
}

class GamesClient internal constructor() {
    /** Pop-ups need a view of the screen to show in, so null is refused; this stand-in shows none. */
    fun setViewForPopups(view: View) {}
}

class AchievementsClient internal constructor(private val account: GoogleSignInAccount) {

    fun unlock(id: String) {
        account.unlockedAchievements.add(id)
    }

    val achievementsIntent: Task<Intent>
        get() = Task(true, Intent(ACTION_SHOW_ACHIEVEMENTS)
            .putStringArrayListExtra(EXTRA_UNLOCKED, ArrayList(account.unlockedAchievements)))

    companion object {
        const val ACTION_SHOW_ACHIEVEMENTS = "stubs.games.SHOW_ACHIEVEMENTS"
        const val EXTRA_UNLOCKED = "stubs.games.UNLOCKED"
    }
}

class LeaderboardsClient internal constructor(private val account: GoogleSignInAccount) {

    fun submitScore(id: String, score: Long) {
        if (score > (account.bestScores[id] ?: Long.MIN_VALUE)) account.bestScores[id] = score
    }

    fun getLeaderboardIntent(id: String): Task<Intent> {
        val intent = Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, id)
        account.bestScores[id]?.let { intent.putExtra(EXTRA_BEST_SCORE, it) }
        return Task(true, intent)
    }

    companion object {
        const val ACTION_SHOW_LEADERBOARD = "stubs.games.SHOW_LEADERBOARD"
        const val EXTRA_LEADERBOARD_ID = "stubs.games.LEADERBOARD_ID"
        const val EXTRA_BEST_SCORE = "stubs.games.BEST_SCORE"
    }
}
