/*
 * Plays a whole Hearts match through the real activity. It presets the bot speed, opens Hearts
 * from the menu, then polls the screen up to 600 times; each poll handles one state (results, next
 * hand, passing or play) and advances the clock 500 ms. Reaching the results screen checks its
 * headline and labels, and running out of polls fails the test.
 */
package com.pelrofen.cards_game.hearts

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.*
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HeartsGameTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun playsFiveHandsFromTheMenuToTheResults() {
        rule.presetSettings("bot_speed" to 2)
        rule.startGame("Hearts")
        // Set to true once this hand's three cards are chosen, so a pass screen that is still
        // showing only waits. Any other screen clears it for the next hand's pass.
        var passed = false
        repeat(600) {
            when {
                rule.shows("Results") -> {
                    rule.tap("Results")
                    assertTrue(listOf("Victory!", "Defeat", "Draw").any { rule.shows(it) })
                    listOf("Hearts", "Hands", "Penalty points", "Play again").forEach { assertTrue(it, rule.shows(it)) }
                    return
                }
                rule.shows("Next hand") -> rule.tap("Next hand")
                rule.shows("Pass cards") -> if (!passed) {
                    rule.clickableDescriptions("Card ").take(3).forEach { rule.tap(it) }
                    rule.tap("Pass cards")
                    passed = true
                }
                else -> {
                    passed = false
                    rule.clickableDescriptions("Card ").firstOrNull()?.let { rule.tap(it) }
                }
            }
            rule.advance(500)
        }
        fail("The Hearts match did not reach its results")
    }
}
