/*
 * Tests Durak both through the app's menus and through DurakViewModel rendered by
 * DurakTableScreen. playToResults starts a game and steps the human with a fixed policy, advancing
 * time each step until Results shows. It then checks the results screen and that its cards-taken
 * number equals the counter stored in ProgressStore. transferChoice and aBeatenCardStaysInItsPair
 * build view models with seeded randomness and a 5000 ms bot delay, and idle the Robolectric main
 * looper to let the bots move. They search seeds for a state where the human defends, then set
 * that screen on the activity to test the transfer dialog and how a beaten pair is drawn.
 */
package com.pelrofen.cards_game.durak

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.MainActivity
import com.pelrofen.cards_game.advance
import com.pelrofen.cards_game.app.progress.ProgressStore
import com.pelrofen.cards_game.clickableDescriptions
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.StatIds
import com.pelrofen.cards_game.durak.engine.DurakRules
import com.pelrofen.cards_game.durak.model.DurakMove
import com.pelrofen.cards_game.durak.model.DurakPhase
import com.pelrofen.cards_game.durak.model.DurakVariant
import com.pelrofen.cards_game.durak.ui.DurakTableScreen
import com.pelrofen.cards_game.durak.ui.DurakViewModel
import com.pelrofen.cards_game.presetSettings
import com.pelrofen.cards_game.shows
import com.pelrofen.cards_game.startGame
import com.pelrofen.cards_game.tap
import java.time.Duration
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DurakGameTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun durakToResults() = playToResults("durak", "Durak", "1 opponent")

    /**
     * The id is the key under which ProgressStore stores this game's stats; it also lets the loop
     * require that only this game asks about transferring.
     */
    @Test
    fun podkidnoyToResults() = playToResults("podkidnoy", "Transfer Durak", "2 opponents")

    /** The human plays its first playable card, else ends the throw-ins, else takes. */
    private fun playToResults(id: String, title: String, players: String) {
        rule.presetSettings("bot_speed" to 2)
        rule.startGame(title, players)
        if (id == "durak") {
            // The lone bot answers on the FAST delay (1 s), not the default one.
            rule.clickableDescriptions("Card ").firstOrNull()?.let { rule.tap(it) }
            // 1200 ms covers that 1 s delay with margin, so no thinking label may remain.
            rule.advance(1200)
            assertFalse(rule.shows("is thinking", substring = true))
        }
        var steps = 0
        while (!rule.shows("Results")) {
            // Fails once 400 steps are reached instead of looping forever.
            check(++steps < 400) { "$title did not end" }
            // Nothing to transfer in durak, so a defence never asks.
            if (rule.shows("Defend or transfer?")) {
                assertEquals("podkidnoy", id)
                // Always transfers when asked, so the transfer path is exercised.
                rule.tap("Transfer with this card")
            } else {
                val label = rule.clickableDescriptions("Card ").firstOrNull()
                    ?: listOf("Done", "Done throwing in", "Take").firstOrNull { rule.shows(it) }
                label?.let { rule.tap(it) }
            }
            rule.advance(500)
        }
        val outcome = listOf("You won!" to "Victory!", "You lost" to "Defeat", "It's a draw" to "Draw")
            .first { rule.shows(it.first) }.second
        rule.tap("Results")
        listOf(outcome, title, "Bouts", "Cards taken").forEach { assertTrue(it, rule.shows(it)) }
        // The cards taken shown are those recorded under the stat key.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        val progress = ProgressStore(rule.activity).state.value
        // The text right after the Cards taken label must equal the CARDS_TAKEN counter stored for
        // this game id.
        assertEquals(texts[texts.indexOf("Cards taken") + 1], "${progress.counter(id, StatIds.CARDS_TAKEN)}")
        println("$title: $steps steps, $outcome, ${progress.stats(id)}")
    }

    /** A defence asks Defend/Transfer only for a card that can do both; the dialog's buttons make the move. */
    @Test
    fun transferChoice() {
        // Robolectric's main looper shadow; idleFor moves it forward so delayed bot moves run.
        val looper = shadowOf(Looper.getMainLooper())
        var asked = 0
        var direct = 0
        // Seeds alternate between the two variants; the loop stops at the first game that asks the
        // human to choose.
        for (seed in 0 until 200) {
            val variant = if (seed % 2 == 0) DurakVariant.PODKIDNOY else DurakVariant.TRANSFER
            // With a 5000 ms bot delay, each idleFor of 5000 ms lets a pending bot move run.
            val vm = DurakViewModel(Difficulty.MEDIUM, 3, variant, Random(seed), botDelayMs = 5_000)
            // Lets up to four bot turns pass while the human is not to move.
            repeat(4) { if (!vm.ui.value.game.isHumanTurn) looper.idleFor(Duration.ofMillis(5_000)) }
            val game = vm.ui.value.game
            // Seeds that don't leave the human defending are skipped.
            if (game.phase != DurakPhase.DEFEND || !game.isHumanTurn) continue
            val target = game.unbeaten.first()
            // Scores each playable card 1 if it can transfer plus 1 if it beats the first unbeaten
            // card, so a card that can do both, with a score of 2, is chosen whenever one is held.
            val card = game.humanPlayer.hand.filter { it.id in vm.ui.value.playableIds }.maxBy {
                (it in DurakRules.transferOptions(game, 0)).compareTo(false) + (it in DurakRules.defenseOptions(game, 0, target)).compareTo(false)
            }
            val both = card in DurakRules.transferOptions(game, 0) && card in DurakRules.defenseOptions(game, 0, target)
            vm.onCardTapped(card)
            // A card with only one use is played at once: no choice is pending and the last move
            // belongs to seat 0.
            if (!both) {
                direct++
                assertEquals(null, vm.ui.value.pendingTransferChoice)
                assertEquals(0, vm.ui.value.game.lastMove?.playerId)
                continue
            }
            asked++
            assertEquals(card, vm.ui.value.pendingTransferChoice)
            // Renders the current state once, without collecting it, to show the dialog; the
            // callbacks are the view model's handlers.
            rule.runOnUiThread {
                rule.activity.setContent {
                    DurakTableScreen(vm.ui.value, "", vm::onCardTapped, vm::onChooseDefense, vm::onChooseTransfer,
                        vm::onCancelTransferChoice, {}, {}, {}, {}, {})
                }
            }
            rule.waitForIdle()
            assertTrue(rule.shows("Defend or transfer?") && rule.shows("Beat with this card"))
            rule.tap("Transfer with this card")
            // The dialog's transfer button made a Transfer move by seat 0 with the chosen card.
            assertEquals(DurakMove.Transfer(0, card), vm.ui.value.game.lastMove)
            println("seed $seed: $direct direct")
            break
        }
        // Both paths must have been seen: at least one direct play and one dialog.
        assertTrue("no defence found: $direct direct, $asked asked", direct > 0 && asked > 0)
    }

    /** Beating a card changes its pair in place: no copy of the attack card flies off the table. */
    @Test
    fun aBeatenCardStaysInItsPair() {
        val looper = shadowOf(Looper.getMainLooper())
        // Lazily tries seeds 0 to 99, letting up to two bot turns pass in each, and keeps the
        // first where the human defends with a playable card.
        val vm = (0 until 100).asSequence().map { seed ->
            DurakViewModel(Difficulty.MEDIUM, 1, DurakVariant.PODKIDNOY, Random(seed), botDelayMs = 5_000)
                .also { vm -> repeat(2) { if (!vm.ui.value.game.isHumanTurn) looper.idleFor(Duration.ofMillis(5_000)) } }
        }.first { it.ui.value.game.phase == DurakPhase.DEFEND && it.ui.value.game.isHumanTurn && it.ui.value.playableIds.isNotEmpty() }
        // The attack card's content description, used to count how many nodes draw it.
        val attack = "Card " + vm.ui.value.game.unbeaten.first().label
        rule.runOnUiThread {
            rule.activity.setContent {
                // Collected as state, so the screen recomposes when the view model changes.
                val ui by vm.ui.collectAsState()
                DurakTableScreen(ui, "", vm::onCardTapped, vm::onChooseDefense, vm::onChooseTransfer,
                    vm::onCancelTransferChoice, {}, {}, {}, {}, {})
            }
        }
        rule.waitForIdle()
        fun copies() = rule.onAllNodes(hasContentDescription(attack), useUnmergedTree = true).fetchSemanticsNodes().size
        assertEquals(1, copies())
        // Freezing the compose clock keeps any animation in progress, so a flying copy of the
        // attack card would still be counted.
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { vm.onCardTapped(vm.ui.value.game.humanPlayer.hand.first { it.id in vm.ui.value.playableIds }) }
        rule.mainClock.advanceTimeBy(100)
        assertEquals(1, vm.ui.value.game.table.count { it.isBeaten })
        // Still one node for the attack card 100 ms after the defence, so the beaten pair is drawn
        // in place.
        assertEquals(1, copies())
    }
}
