/*
 * Drives a whole Believe or Not game through the app's screens against one opponent. Each loop
 * step places one card when a card is clickable, believes any claim shown, then advances, until a
 * Results control appears. The outcome line shown beside Results then selects the title the
 * results screen must show, and the screen's stat labels are checked.
 */
package com.pelrofen.cards_game.believe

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
class BelieveGameTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun placingAndBelievingEndsOnTheResultsScreen() {
        // Preset before startGame, so the game starts with a bot_speed of 2.
        rule.presetSettings("bot_speed" to 2)
        rule.startGame("Believe or Not", "1 opponent")
        var steps = 0
        while (!rule.shows("Results")) {
            // The pre-increment makes the check fail on the 400th step, so a game that never ends
            // fails instead of hanging.
            check(++steps < 400) { "Believe did not end in 400 steps" }
            // Place one card on our turn, believe every claim made to us.
            rule.clickableDescriptions("Card ").firstOrNull()?.let { rule.tap(it); rule.tap("Place 1") }
            // Checked after placing, because a claim made to us can appear within the same step;
            // when none is shown, nothing is tapped.
            if (rule.shows("Believe")) rule.tap("Believe")
            rule.advance(500)
        }
        val title = mapOf("You won!" to "Victory!", "You lost" to "Defeat", "It's a draw" to "Draw")
            .entries.single { rule.shows(it.key) }.value
        rule.tap("Results")
        assertTrue(rule.shows(title))
        // Each label is passed as the assertion message, so a failure names the missing text.
        listOf("Turns", "Cards left", "Opponents", "1").forEach { assertTrue(it, rule.shows(it)) }
    }
}
