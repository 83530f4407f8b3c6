/*
 * Plays two hands of Twenty-One against one bot through the real activity. The human stands at
 * once, and the hand dialog's headline is checked against the totals it lists. The human then hits
 * until busting, which ends the match, and the results must show a defeat, two hands, and one or
 * zero hands won to match the first hand.
 */
package com.pelrofen.cards_game.twentyone

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.MainActivity
import com.pelrofen.cards_game.advance
import com.pelrofen.cards_game.presetSettings
import com.pelrofen.cards_game.shows
import com.pelrofen.cards_game.startGame
import com.pelrofen.cards_game.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TwentyOneGameTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Collects the node's own text and then its children's, depth first, so each label is followed
     * by the texts after it in the tree.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun standThenBustEndsOnTheResultsScreen() {
        rule.presetSettings("bot_speed" to 2)
        rule.startGame("Twenty-One", "1 opponent")
        rule.tap("Stand")
        // The bot plays on its delay; the hand dialog then lists both totals and names the winner.
        var steps = 0
        while (!rule.shows("Next hand")) {
            // Caps the wait at 60 half-second steps so a stuck bot fails the test instead of
            // hanging it.
            check(++steps < 60) { "The bot did not finish hand 1" }
            rule.advance(500)
        }
        val dialog = texts(rule.onNode(isDialog()).fetchSemanticsNode())
        // Each player's total is the text right after its name. The bot's entry starts with its
        // digits and may end with a bust marker.
        val you = dialog[dialog.indexOf("You") + 1].toInt()
        val bot = dialog[dialog.indexOf("Bot 1") + 1]
        val botTotal = bot.takeWhile { it.isDigit() }.toInt()
        // The human won if the bot went bust or has a lower total, and equal totals make a tie.
        val won = bot.endsWith("bust") || you > botTotal
        val headline = if (won) "You won the hand!" else if (you == botTotal) "The hand is a tie" else "Bot 1 won the hand"
        // The headline is the second text in the dialog.
        assertEquals(headline, dialog[1])
        rule.tap("Next hand")
        assertTrue(rule.shows("Hand 2 of 5"))

        // Hitting again and again busts the human, which ends the match at once.
        while (!rule.shows("Results")) {
            // steps carries on from the first loop, so the two loops together are capped at 80.
            check(++steps < 80) { "Hitting never went bust" }
            rule.tap("Hit")
        }
        assertTrue(rule.shows("You lost"))
        rule.tap("Results")
        val results = texts(rule.onRoot().fetchSemanticsNode())
        assertEquals("Defeat", results.first())
        assertEquals("2", results[results.indexOf("Hands") + 1])
        assertEquals(if (won) "1" else "0", results[results.indexOf("Hands won") + 1])
    }
}
