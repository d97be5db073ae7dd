/*
 * Holds the app's persisted settings and progress as properties: per-game records, histories and
 * leaderboard values, achievements, sound, ad, help and rate flags, the played-game count and the
 * current game. Ints default to 0, except CurrentGame (1) and the LeaderBoard keys (-1). Histories
 * default to "|". Sound and TimeToAd default to true and every other flag to false. The activities
 * create a new instance in onCreate and share state only through the stored file.
 */
package com.talnolin.comparenumbers

import android.content.Context
import android.content.SharedPreferences

/**
 * Each property reads and writes one key in the app's private "SharedPreference" file. The key
 * strings are what is persisted, so renaming one loses the value already stored. Each setter uses
 * apply(): memory updates at once, so a getter right after sees the new value, while the disk
 * write happens in the background. Reading a key that was stored with another type throws
 * ClassCastException.
 */
class SharedPreference(context: Context) {

    private val pref: String = "SharedPreference"
    /**
     * Android keeps one SharedPreferences object per name in a process, so every instance here
     * reads and writes the same data. MODE_PRIVATE restricts the file to this app.
     */
    private val preference: SharedPreferences = context.getSharedPreferences(pref, Context.MODE_PRIVATE)

    /**
     * HistoryActivity uses record1 to record3 as the top of the graph's Y axis, at value + 1.
     */
    var record1: Int
    get() {
        return preference.getInt("Record1", 0)
    }
    set(value) {
        // Each setter opens its own Editor and applies one key, so setting several properties
        // makes several separate apply() calls.
        val editor = preference.edit()
        editor.putInt("Record1", value)
        editor.apply()
    }

    var record2: Int
        get() {
            return preference.getInt("Record2", 0)
        }
        set(value) {
            val editor = preference.edit()
            editor.putInt("Record2", value)
            editor.apply()
        }

    var record3: Int
        get() {
            return preference.getInt("Record3", 0)
        }
        set(value) {
            val editor = preference.edit()
            editor.putInt("Record3", value)
            editor.apply()
        }

    /**
     * Values are not range-checked here. HelpActivity treats anything but 1 and 2 as game 3, and
     * HistoryActivity shows no graph outside 1..3.
     */
    var currentGame: Int
        get() {
            return preference.getInt("CurrentGame", 1)
        }
        set(value) {
            val editor = preference.edit()
            editor.putInt("CurrentGame", value)
            editor.apply()
        }

    /**
     * The "|" default is read by HistoryActivity as a history with no results. Assigning null
     * makes putString remove the key, so the next read returns "|" again.
     */
    var history1: String?
        get() {
            return preference.getString("History1", "|")
        }
        set(value) {
            val editor = preference.edit()
            editor.putString("History1", value)
            editor.apply()
        }

    /**
     * Same format and defaults as history1, for game 2.
     */
    var history2: String?
        get() {
            return preference.getString("History2", "|")
        }
        set(value) {
            val editor = preference.edit()
            editor.putString("History2", value)
            editor.apply()
        }

    /**
     * Same format and defaults as history1, for game 3.
     */
    var history3: String?
        get() {
            return preference.getString("History3", "|")
        }
        set(value) {
            val editor = preference.edit()
            editor.putString("History3", value)
            editor.apply()
        }

    /**
     * On by default until a false is stored.
     */
    var sound: Boolean
        get() {
            return preference.getBoolean("Sound", true)
        }

        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Sound", value)
            editor.apply()
        }

    /**
     * Defaults to true when the key has never been written.
     */
    var timeToAd: Boolean
        get() {
            return preference.getBoolean("TimeToAd", true)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("TimeToAd", value)
            editor.apply()
        }

    /**
     * achievement1 to achievement5 each use their own key and start false.
     */
    var achievement1: Boolean
        get() {
            return preference.getBoolean("Achievement1", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement1", value)
            editor.apply()
        }

    var achievement2: Boolean
        get() {
            return preference.getBoolean("Achievement2", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement2", value)
            editor.apply()
        }

    var achievement3: Boolean
        get() {
            return preference.getBoolean("Achievement3", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement3", value)
            editor.apply()
        }

    var achievement4: Boolean
        get() {
            return preference.getBoolean("Achievement4", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement4", value)
            editor.apply()
        }

    var achievement5: Boolean
        get() {
            return preference.getBoolean("Achievement5", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement5", value)
            editor.apply()
        }

    /**
     * The property names drop the underscore of the keys "AchievementX_Y". "Achievement1_1" is a
     * different key from "Achievement1", so achievement11 and achievement1 never share a value.
     */
    var achievement11: Boolean
        get() {
            return preference.getBoolean("Achievement1_1", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement1_1", value)
            editor.apply()
        }

    var achievement21: Boolean
        get() {
            return preference.getBoolean("Achievement2_1", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement2_1", value)
            editor.apply()
        }

    var achievement31: Boolean
        get() {
            return preference.getBoolean("Achievement3_1", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement3_1", value)
            editor.apply()
        }

    var achievement12: Boolean
        get() {
            return preference.getBoolean("Achievement1_2", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement1_2", value)
            editor.apply()
        }

    var achievement22: Boolean
        get() {
            return preference.getBoolean("Achievement2_2", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement2_2", value)
            editor.apply()
        }

    var achievement32: Boolean
        get() {
            return preference.getBoolean("Achievement3_2", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement3_2", value)
            editor.apply()
        }

    var achievement13: Boolean
        get() {
            return preference.getBoolean("Achievement1_3", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement1_3", value)
            editor.apply()
        }

    var achievement23: Boolean
        get() {
            return preference.getBoolean("Achievement2_3", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement2_3", value)
            editor.apply()
        }

    var achievement33: Boolean
        get() {
            return preference.getBoolean("Achievement3_3", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Achievement3_3", value)
            editor.apply()
        }

    /**
     * The default is -1, not 0, so a caller can tell an unset key from a stored 0.
     */
    var leaderBoard1: Int
    get() {
        return preference.getInt("LeaderBoard1", -1)
    }
    set(value) {
        val editor = preference.edit()
        editor.putInt("LeaderBoard1", value)
        editor.apply()
    }

    var leaderBoard2: Int
        get() {
            return preference.getInt("LeaderBoard2", -1)
        }
        set(value) {
            val editor = preference.edit()
            editor.putInt("LeaderBoard2", value)
            editor.apply()
        }

    var leaderBoard3: Int
        get() {
            return preference.getInt("LeaderBoard3", -1)
        }
        set(value) {
            val editor = preference.edit()
            editor.putInt("LeaderBoard3", value)
            editor.apply()
        }

    /**
     * The setter only overwrites the value, so counting up means reading and then writing. Because
     * apply() updates memory at once, a read right after the write sees the new count.
     */
    var playedGames: Int
        get() {
            return preference.getInt("PlayedGames", 0)
        }
        set(value) {
            val editor = preference.edit()
            editor.putInt("PlayedGames", value)
            editor.apply()
        }

    /**
     * HelpActivity sets this one flag for both game 1 and game 2, so seeing either game's help
     * marks it for both.
     */
    var help12: Boolean
        get() {
            return preference.getBoolean("Help12", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Help12", value)
            editor.apply()
        }

    /**
     * Set by HelpActivity for game 3 and for any game value other than 1 or 2.
     */
    var help3: Boolean
        get() {
            return preference.getBoolean("Help3", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Help3", value)
            editor.apply()
        }

    /**
     * Starts false and stays false until a caller stores true.
     */
    var rate: Boolean
        get() {
            return preference.getBoolean("Rate", false)
        }
        set(value) {
            val editor = preference.edit()
            editor.putBoolean("Rate", value)
            editor.apply()
        }
}
