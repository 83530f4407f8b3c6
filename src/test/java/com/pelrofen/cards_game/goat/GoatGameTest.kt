/*
 * Plays a whole Goat game through the app, tapping the first clickable card each step and
 * advancing time until a Results control appears. It then checks that the results title matches
 * the outcome line and that the screen lists tricks, points and opponents.
 */
package com.pelrofen.cards_game.goat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.MainActivity
import com.pelrofen.cards_game.advance
import com.pelrofen.cards_game.clickableDescriptions
import com.pelrofen.cards_game.presetSettings
import com.pelrofen.cards_game.shows
import com.pelrofen.cards_game.startGame
import com.pelrofen.cards_game.tap
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GoatGameTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun nineTricksEndOnTheResultsScreen() {
        rule.presetSettings("bot_speed" to 2)
        rule.startGame("Goat")
        var steps = 0
        while (!rule.shows("Results")) {
            // The 300-step cap turns a stalled game into a failure.
            check(++steps < 300) { "Goat did not end in 300 steps" }
            rule.clickableDescriptions("Card ").firstOrNull()?.let { rule.tap(it) }
            rule.advance(500)
        }
        // The dialog's outcome line and the results title agree.
        val title = mapOf("You won!" to "Victory!", "You lost" to "Defeat", "It's a draw" to "Draw")
            .entries.single { rule.shows(it.key) }.value
        rule.tap("Results")
        assertTrue(rule.shows(title))
        // 9 and 3 are the trick and opponent counts the screen must show.
        listOf("Tricks", "9", "Points", "Opponents", "3").forEach { assertTrue(it, rule.shows(it)) }
    }
}
