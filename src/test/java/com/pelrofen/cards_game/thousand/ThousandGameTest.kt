/*
 * Plays a full Thousand match through the real activity, polling up to 800 times. It tries to bid
 * before passing, buries the first three cards, names hearts as trump, otherwise plays the first
 * clickable card, and advances the clock 500 ms after each poll. Reaching the results screen
 * checks its headline and labels; exhausting the polls fails the test.
 */
package com.pelrofen.cards_game.thousand

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.*
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ThousandGameTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Taps the first button whose text starts with [prefix]; false when none is shown. */
    private fun tapButton(prefix: String): Boolean {
        // substring = true matches the prefix anywhere in a label, and hasClickAction leaves out
        // plain text that carries the same words.
        val nodes = rule.onAllNodes(hasText(prefix, substring = true) and hasClickAction())
        if (nodes.fetchSemanticsNodes().isEmpty()) return false
        nodes.onFirst().performClick()
        // Waits for the UI to settle so the next screen check sees the state after the click.
        rule.waitForIdle()
        return true
    }

    @Test
    fun bidsBuriesNamesTrumpAndPlaysFromTheMenuToTheResults() {
        rule.presetSettings("bot_speed" to 2)
        rule.startGame("Thousand")
        repeat(800) {
            when {
                rule.shows("Results") -> {
                    rule.tap("Results")
                    assertTrue(listOf("Victory!", "Defeat", "Draw").any { rule.shows(it) })
                    listOf("Thousand", "Hands", "Points", "Play again").forEach { assertTrue(it, rule.shows(it)) }
                    return
                }
                rule.shows("Next hand") -> rule.tap("Next hand")
                rule.shows("Your bid: raise or pass") -> if (!tapButton("Bid 1")) rule.tap("Pass")
                rule.shows("Bury 3 cards") -> {
                    rule.clickableDescriptions("Card ").take(3).forEach { rule.tap(it) }
                    rule.tap("Bury 3 cards")
                }
                rule.shows("Choose the trump suit") -> tapButton("♥")
                else -> rule.clickableDescriptions("Card ").firstOrNull()?.let { rule.tap(it) }
            }
            rule.advance(500)
        }
        fail("The Thousand game did not reach its results")
    }
}
