/*
 * End-to-end tests of the app's screens, driven from MainActivity through the AppTestSupport
 * helpers: menu, rules, game setup, results, progress reset and settings. Native graphics mode
 * lets settingsApplyAtOnceAndPersist compare real screen pixels. Settings are checked both on
 * screen and in the cards_game_settings preferences that SettingsStore writes. restart() recreates
 * the activity, so the stores read storage again.
 */
package com.pelrofen.cards_game.app.ui

import android.content.Context
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.MainActivity
import com.pelrofen.cards_game.advance
import com.pelrofen.cards_game.presetSettings
import com.pelrofen.cards_game.shows
import com.pelrofen.cards_game.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Jobs 1, 2, 3, 12, 13 and 14, each driven from MainActivity as a user does. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The menu order of the games. The Rules buttons are indexed in this same order, so index 2 is
     * Goat.
     */
    private val titles = listOf("Durak", "Transfer Durak", "Goat", "Believe or Not", "Twenty-One", "Hearts", "Thousand")

    /**
     * The same preferences file SettingsStore uses, read directly to see what was saved and when.
     */
    private fun settings() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("cards_game_settings", Context.MODE_PRIVATE)

    private fun restart() {
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    @Test
    fun menuShowsTheSevenGamesProgressAndSettings() {
        titles.forEach { assertTrue(it, rule.shows(it)) }
        // One Rules button for each of the seven games. A fresh profile shows 0 coins and Rookie.
        assertEquals(7, rule.onAllNodes(hasContentDescription("Rules")).fetchSemanticsNodes().size)
        assertTrue(rule.shows("0 coins") && rule.shows("Rookie"))
        rule.tap("Progress")
        assertTrue(rule.shows("Reset progress"))
        rule.tap("Back")
        rule.tap("Settings")
        assertTrue(rule.shows("Bot speed"))
    }

    @Test
    fun rulesOpenFromInfoAndStartLeadsToTheGame() {
        rule.onAllNodes(hasContentDescription("Rules"))[2].performClickAndWait()
        assertTrue(rule.shows("Goat") && rule.shows("Goal") && rule.shows("How to play") && rule.shows("Bots"))
        rule.tap("Back")
        assertTrue(rule.shows("Card Games"))
        rule.onAllNodes(hasContentDescription("Rules"))[2].performClickAndWait()
        rule.tap("Play")
        assertTrue(rule.shows("Start game"))
        rule.tap("Start game")
        // Goat opens on its first of nine tricks.
        assertTrue(rule.shows("Trick 1 of 9"))
    }

    @Test
    fun setupOffersAllowedCountsAndSavesOnlyOnStart() {
        rule.tap("Hearts")
        // Hearts offers only the 3-opponent option.
        assertFalse(rule.shows("1 opponent") || rule.shows("2 opponents"))
        assertTrue(rule.shows("3 opponents"))
        rule.tap("Compact")
        // Picking Compact on the setup screen saves table_layout at once. Difficulty and players
        // are saved only on Start game.
        assertEquals(1, settings().getInt("table_layout", -1))
        rule.tap("Back")
        rule.tap("Twenty-One")
        rule.tap("Hard")
        rule.tap("3 opponents")
        rule.tap("Back")
        // After Back, the stored players (2) and difficulty (1) are unchanged, even though Hard
        // and 3 opponents were picked.
        assertEquals(2, settings().getInt("players", -1))
        assertEquals(1, settings().getInt("difficulty", -1))
        rule.tap("Twenty-One")
        rule.tap("Hard")
        rule.tap("3 opponents")
        rule.tap("Start game")
        // On Start, 3 opponents are stored as 4 players, which counts the user, and Hard is stored
        // as 2.
        assertEquals(4, settings().getInt("players", -1))
        assertEquals(2, settings().getInt("difficulty", -1))
        assertTrue(rule.shows("Hit"))
    }

    @Test
    fun resultsAreShownRecordedAndKeptAcrossARestart() {
        loseATwentyOneMatch()
        assertTrue(rule.shows("Defeat") && rule.shows("Hands") && rule.shows("Hands won") && rule.shows("Opponents"))
        rule.tap("Main menu")
        restart()
        rule.tap("Progress")
        // The recorded match survives the restart and shows on the progress screen.
        assertTrue(rule.shows("Played 1 · Won 0", substring = true))
        rule.tap("Back")
        rule.tap("Twenty-One")
        assertTrue(rule.shows("Start game"))
    }

    @Test
    fun progressResetAsksThenClearsEverything() {
        loseATwentyOneMatch()
        rule.tap("Play again")
        assertTrue(rule.shows("Start game"))
        rule.tap("Back")
        rule.tap("Main menu")
        rule.tap("Progress")
        rule.tap("Reset progress")
        // Cancel leaves progress intact. Confirming with Reset clears stats and shows none of the
        // 12 achievements unlocked.
        rule.tap("Cancel")
        assertTrue(rule.shows("Played 1", substring = true))
        rule.tap("Reset progress")
        rule.tap("Reset")
        assertTrue(rule.shows("Played 0 · Won 0 · Rounds 0") && rule.shows("0 / 12"))
    }

    @Test
    fun settingsApplyAtOnceAndPersist() {
        // Samples a corner pixel of the screen, which changes with the theme background.
        fun corner() = rule.onRoot().captureToImage().asAndroidBitmap().getPixel(2, 2)
        rule.tap("Settings")
        // Clicks the first toggleable node. The later check shows it turned the stored sound
        // setting to false.
        rule.onAllNodes(isToggleable())[0].performClickAndWait()
        rule.tap("Light")
        val light = corner()
        rule.tap("Dark")
        val dark = corner()
        assertNotEquals(light, dark)
        rule.tap("Fast")
        rule.tap("Short names")
        // The Short names option previews the bot names it gives.
        assertTrue(rule.shows("Ann, Max, Leo"))
        restart()
        // Dark theme, FAST speed (stored as 2) and sound off all survive the restart.
        assertEquals(dark, corner())
        assertEquals(2, settings().getInt("bot_speed", -1))
        assertFalse(settings().getBoolean("sound", true))
        rule.tap("Back")
        rule.tap("Durak")
        rule.tap("3 opponents")
        rule.tap("Start game")
        // A 3-opponent Durak table seats bots with the short names.
        assertTrue(rule.shows("Ann") && rule.shows("Max") && rule.shows("Leo"))
    }

    /** Hits until the hand busts, which ends the match, and opens its results. */
    private fun loseATwentyOneMatch() {
        // FAST bots keep the 1-second steps enough for each turn to finish.
        rule.presetSettings("bot_speed" to 2)
        rule.tap("Twenty-One")
        rule.tap("Start game")
        // Up to 12 hits, each followed by 1 second of app time. Hit disappears once the hand busts
        // and the match ends.
        repeat(12) { if (rule.shows("Hit")) rule.tap("Hit"); rule.advance(1_000) }
        rule.tap("Results")
    }

    private fun SemanticsNodeInteraction.performClickAndWait() {
        // Scrolls first so nodes below the fold can be clicked. Unlike tap(), a failed scroll
        // fails the test.
        performScrollTo()
        performClick()
        rule.waitForIdle()
    }
}
