package com.pelrofen.cards_game.core.ui

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.AppRule
import com.pelrofen.cards_game.MainActivity
import com.pelrofen.cards_game.presetSettings
import com.pelrofen.cards_game.shows
import com.pelrofen.cards_game.startGame
import com.pelrofen.cards_game.tap
import com.pelrofen.cards_game.clickableDescriptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The table's menu and the shell it rests on: opponents' stacks, lifted picks. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TableShellTest {
    @get:Rule
    val rule: AppRule = createAndroidComposeRule<MainActivity>()

    private fun top(label: String) = rule.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true)
        .fetchSemanticsNodes().first().boundsInRoot.top

    private fun seatRows() = listOf("Bot 1", "Bot 2", "Bot 3").map(::top).distinct().size

    private fun menu(item: String) {
        rule.tap("Menu")
        rule.tap(item)
    }

    @Test
    fun heartsTableShellAndMenu() {
        rule.presetSettings("bot_speed" to 2)
        rule.startGame("Hearts")
        // Each hidden opponent shows its face-down stack (3 backs drawn), not an empty fan.
        assertEquals(9, rule.onAllNodes(hasContentDescription("Face-down card"), useUnmergedTree = true).fetchSemanticsNodes().size)

        // Passing: every card is playable, so the picked one must stand out by being lifted.
        val hand = rule.clickableDescriptions("Card ")
        assertEquals(9, hand.size)
        rule.tap(hand.last()) // the top card of the overlapping row: its centre is not covered
        assertTrue("picked card is lifted", top(hand.last()) < top(hand.first()))

        // Table layout: around seats left/top/right, compact puts all three in one row, saved at once.
        assertTrue(seatRows() > 1)
        menu("Table layout")
        rule.tap("Compact")
        assertEquals(1, seatRows())
        val prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("cards_game_settings", Context.MODE_PRIVATE)
        assertEquals(TableLayout.COMPACT.ordinal, prefs.getInt("table_layout", -1))

        menu("Rules")
        assertTrue(rule.shows("Shooting the moon", substring = true))
        rule.tap("Back")
        assertTrue(rule.shows("Pass cards"))

        menu("Restart")
        val dealt = rule.clickableDescriptions("Card ")
        assertEquals(9, dealt.size)
        assertNotEquals("a new deal", hand.toSet(), dealt.toSet())

        menu("Exit to menu")
        assertTrue(rule.shows("Card Games"))
        assertFalse(rule.shows("Menu"))
    }

    /** The felt keeps up with a modifier before it that changes, e.g. a state-driven width. */
    @Test
    fun feltFollowsTheModifierBeforeIt() {
        var width by mutableStateOf(100.dp)
        rule.runOnUiThread { rule.activity.setContent { Box(Modifier.width(width).height(50.dp).tableFelt().testTag("felt")) } }
        rule.onNodeWithTag("felt").assertWidthIsEqualTo(100.dp)
        width = 200.dp
        rule.onNodeWithTag("felt").assertWidthIsEqualTo(200.dp)
    }
}
