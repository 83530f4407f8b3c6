/*
 * Draws the twenty-one table from a TwentyOneUiState by filling the shared TableScreen slots with
 * info pills, a status line, the human's own hand, Hit and Stand buttons and a seat ring, then
 * drawing a round-over dialog while the game phase is HAND_OVER. statusText turns the UI status
 * into the status line, twentyOneActionText turns the game's last move into an optional caption
 * pill, and HiddenScoresPanel fills the centre of the ring. Opponents' cards and totals show only
 * when game.handsRevealed is true. Every user action is passed straight through to the caller's
 * callbacks.
 */
package com.pelrofen.cards_game.twentyone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.ui.HandRow
import com.pelrofen.cards_game.core.ui.InfoPill
import com.pelrofen.cards_game.core.ui.RoundOverDialog
import com.pelrofen.cards_game.core.ui.SeatRing
import com.pelrofen.cards_game.core.ui.SeatRole
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.TableActionRow
import com.pelrofen.cards_game.core.ui.TableScreen
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.twentyone.engine.TwentyOneRules
import com.pelrofen.cards_game.twentyone.model.HandOutcome
import com.pelrofen.cards_game.twentyone.model.TwentyOneMove
import com.pelrofen.cards_game.twentyone.model.TwentyOnePhase
import com.pelrofen.cards_game.twentyone.model.TwentyOneState
import com.pelrofen.cards_game.twentyone.model.handTotal
import com.pelrofen.cards_game.twentyone.model.isBust
import com.pelrofen.cards_game.ui.theme.tablePalette

/** The shared table scaffold with 21-shaped content slots. */
@Composable
fun TwentyOneTableScreen(
    state: TwentyOneUiState,
    title: String,
    onHit: () -> Unit,
    onStand: () -> Unit,
    onExit: () -> Unit,
    onRestart: () -> Unit,
    onShowRules: () -> Unit,
    onNextHand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val game = state.game
    val human = game.humanPlayer
    // Read once here and captured by the seat-ring lambdas, so cards, totals and the centre panel
    // all switch to shown or hidden together.
    val revealed = game.handsRevealed

    // In the seat ring, game.turnIndex is passed as the active player id only during the PLAYERS
    // phase, so no seat is highlighted in any other phase.
    TableScreen(
        info = {
            InfoPill(title, accent = true)
            twentyOneActionText(game)?.let { InfoPill(it) }
            InfoPill(stringResource(R.string.twentyone_score, game.humanWins, game.humanLosses))
            InfoPill(stringResource(R.string.twentyone_hand, game.handNumber, TwentyOneRules.HANDS_PER_MATCH))
        },
        status = statusText(state),
        hands = {
            // Only your own cards render at the bottom.
            HandRow(
                cards = human.hand,
                playableIds = emptySet(),
                selectedIds = emptySet(),
                onCardTapped = {},
                order = compareBy({ it.rank.pip }, { it.suit.ordinal }),
                label = if (human.hand.isBust()) {
                    // The bust label still carries the total, so a busted hand of 10, 8 and 7
                    // reads as 25 with the bust wording.
                    stringResource(R.string.twentyone_your_total_bust, human.hand.handTotal())
                } else {
                    stringResource(R.string.twentyone_your_total, human.hand.handTotal())
                },
            )
        },
        controls = {
            if (state.status == TwentyOneStatus.YOUR_TURN) {
                // Buttons exist only while the status is YOUR_TURN. The WAITING, HAND_OVER and
                // FINISHED statuses leave the controls slot empty.
                TableActionRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                ) {
                    // Hit is the primary button. Both buttons call their callbacks directly, with
                    // no check against the game state here.
                    TableActionButton(stringResource(R.string.action_hit), onHit, primary = true)
                    TableActionButton(stringResource(R.string.action_stand), onStand)
                }
            }
        },
        modifier = modifier,
        onShowRules = onShowRules,
        onRestart = onRestart,
        onExit = onExit,
        table = {
            SeatRing(
                players = game.players,
                activePlayerId = game.turnIndex.takeIf { game.phase == TwentyOnePhase.PLAYERS },
                thinkingPlayerId = state.thinkingPlayer,
                nameOf = { playerName(it) },
                roleOf = { SeatRole.NONE },
                // Opponents' hands (and their total) stay hidden until the hand ends.
                visibleHandOf = { if (revealed) game.player(it).hand else null },
                valueOf = { if (revealed) game.player(it).hand.handTotal().toString() else null },
                center = { HiddenScoresPanel(revealed) },
            )
        },
    )

    // The dialog is keyed to the game phase, not to TwentyOneStatus, and is called after
    // TableScreen, so it appears on top whenever the phase is HAND_OVER.
    if (game.phase == TwentyOnePhase.HAND_OVER) {
        val players = game.players
        val winners = players.filter { game.resultOf(it.id) == HandOutcome.WIN }
        // Branch order matters: the all-bust check comes first. Exactly one WIN names that winner,
        // or uses the "you won" text when that winner is human. Any other case counts as a tie.
        // For example, two players who both WIN get the tie text, and so does a table with no WIN
        // that is not all bust.
        val summary = when {
            players.all { game.resultOf(it.id) == HandOutcome.BUST } ->
                stringResource(R.string.twentyone_all_bust)
            winners.size == 1 && winners.single().isHuman ->
                stringResource(R.string.dialog_hand_you_won)
            winners.size == 1 ->
                stringResource(R.string.dialog_hand_winner, playerName(winners.single()))
            else -> stringResource(R.string.dialog_hand_tie)
        }
        RoundOverDialog(
            headline = summary,
            rows = players.map { player ->
                val bustSuffix = if (player.hand.isBust()) " · ${stringResource(R.string.twentyone_bust)}" else ""
                playerName(player) to "${player.hand.handTotal()}$bustSuffix"
            },
            onNext = onNextHand,
        )
    }
}

@Composable
private fun statusText(state: TwentyOneUiState): String {
    val game = state.game
    return when (state.status) {
        TwentyOneStatus.YOUR_TURN -> stringResource(R.string.twentyone_your_turn)
        // When no player is marked as thinking, the WAITING status falls back to the generic
        // opponent's-turn text.
        TwentyOneStatus.WAITING -> state.thinkingPlayer?.let {
            stringResource(R.string.status_thinking, playerName(game.player(it)))
        } ?: stringResource(R.string.status_opponent_turn)
        TwentyOneStatus.HAND_OVER -> stringResource(R.string.twentyone_hand_over)
        TwentyOneStatus.FINISHED -> stringResource(R.string.twentyone_match_over)
    }
}

/** Everyone's 21 score — opponents' cards stay hidden until the hand is resolved. */
@Composable
private fun HiddenScoresPanel(revealed: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (revealed) "21" else "?",
            color = tablePalette.accent,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(
                if (revealed) R.string.twentyone_reveal else R.string.twentyone_hidden_scores,
            ),
            color = tablePalette.onFelt,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(
                if (revealed) R.string.twentyone_reveal_hint else R.string.twentyone_hidden_hint,
            ),
            color = tablePalette.onFeltMuted,
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun twentyOneActionText(state: TwentyOneState): String? = when (val move = state.lastMove) {
    is TwentyOneMove.Hit -> stringResource(
        if (move.bust && move.playerId == state.humanIndex) R.string.act_hit_bust
        else R.string.act_hit,
        playerName(state.player(move.playerId)),
    )
    is TwentyOneMove.Stand ->
        stringResource(R.string.act_stand, playerName(state.player(move.playerId)))
    TwentyOneMove.HandFinished -> stringResource(R.string.act_hand_over)
    null -> null
}
