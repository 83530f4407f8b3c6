/*
 * Draws the Hearts table from a HeartsUiState and sends taps and button presses back through the
 * caller's callbacks. HeartsTableScreen fills the slots of the shared TableScreen: info pills, a
 * status line from statusText, a seat ring with HeartsCenter in its middle, the human's hand, and
 * a pass button. When the game phase is HAND_OVER it also composes a round-over dialog. The dialog
 * and the centre pills read the same per-hand points map. None of these composables change state;
 * all changes go back through the callbacks.
 */
package com.pelrofen.cards_game.hearts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.ui.CardSize
import com.pelrofen.cards_game.core.ui.HandRow
import com.pelrofen.cards_game.core.ui.InfoPill
import com.pelrofen.cards_game.core.ui.LocalCompactTable
import com.pelrofen.cards_game.core.ui.RoundOverDialog
import com.pelrofen.cards_game.core.ui.SeatRing
import com.pelrofen.cards_game.core.ui.SeatRole
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.TableActionRow
import com.pelrofen.cards_game.core.ui.TableScreen
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.core.ui.PlayingCardView
import com.pelrofen.cards_game.hearts.engine.HeartsRules
import com.pelrofen.cards_game.hearts.model.HeartsPhase
import com.pelrofen.cards_game.hearts.model.PassDirection
import com.pelrofen.cards_game.ui.theme.tablePalette

// Number of cards the human must select before passing.
private const val PASS_COUNT = 3

/**
 * Single-screen layout for Hearts: passing, trick play, and hand summary dialog.
 */
@Composable
fun HeartsTableScreen(
    state: HeartsUiState,
    title: String,
    onCardTapped: (Card) -> Unit,
    onPassSelected: () -> Unit,
    onExit: () -> Unit,
    onRestart: () -> Unit,
    onShowRules: () -> Unit,
    onNextHand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val g = state.game
    val human = g.humanIndex

    // The seat ring marks the turn player only in the PLAY phase, so no seat is lit while passing
    // or after the hand. Each seat shows that player's running total. The hand is sorted by suit
    // ordinal, then by rank pip.
    TableScreen(
        info = {
            InfoPill(title, accent = true)
            val winnerId = g.lastWinnerId
            if (winnerId != null) {
                // The last-trick pill appears only once lastWinnerId is non-null. It names the
                // trick winner and the points that trick carried.
                val w = g.player(winnerId)
                InfoPill(
                    stringResource(R.string.act_trick, playerName(w), g.lastTrickPoints),
                )
            }
            InfoPill(
                stringResource(R.string.hearts_hand, g.handNumber, HeartsRules.HANDS_PER_MATCH),
            )
            if (g.heartsBroken) {
                InfoPill(stringResource(R.string.hearts_broken))
            }
        },
        status = statusText(state),
        table = {
            SeatRing(
                players = g.players,
                activePlayerId = if (g.phase == HeartsPhase.PLAY) g.turnIndex else null,
                thinkingPlayerId = state.thinkingPlayer,
                nameOf = { playerName(it) },
                roleOf = { SeatRole.NONE },
                valueOf = { g.total(it).toString() },
            ) {
                HeartsCenter(state)
            }
        },
        hands = {
            HandRow(
                cards = g.humanPlayer.hand,
                playableIds = state.playableIds,
                selectedIds = state.selection,
                onCardTapped = onCardTapped,
                order = compareBy<Card>({ it.suit.ordinal }, { it.rank.pip }),
                label = stringResource(R.string.hearts_your_total, g.total(human)),
            )
        },
        controls = {
            if (state.status == HeartsStatus.PASSING) {
                // The pass row shows only while the status is PASSING. Its button is enabled only
                // when exactly PASS_COUNT (3) cards are selected, so a selection of 2 or 4 cards
                // cannot be passed.
                TableActionRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                ) {
                    TableActionButton(
                        text = stringResource(R.string.hearts_pass_button),
                        onClick = onPassSelected,
                        enabled = state.selection.size == PASS_COUNT,
                        primary = true,
                    )
                }
            }
        },
        modifier = modifier,
        onShowRules = onShowRules,
        onRestart = onRestart,
        onExit = onExit,
    )

    // The dialog is composed next to TableScreen, not inside one of its slots. It shows for as
    // long as the phase stays HAND_OVER.
    if (g.phase == HeartsPhase.HAND_OVER) {
        // A player missing from lastHandPoints counts as 0. The lowest hand score leads the round:
        // with points 5, 0, 13 and 8, minPts is 0 and there is one leader.
        val minPts = g.players.minOf { g.lastHandPoints[it.id] ?: 0 }
        val roundLeaders = g.players.filter { (g.lastHandPoints[it.id] ?: 0) == minPts }
        val message =
            when {
                // Any shared minimum gives the tie message. For example, with points 0, 0, 13 and
                // 13 there are two leaders, so no single winner is named.
                roundLeaders.size != 1 -> stringResource(R.string.dialog_hand_tie)
                roundLeaders.single().isHuman -> stringResource(R.string.dialog_hand_you_won)
                else ->
                    stringResource(
                        R.string.dialog_hand_winner,
                        playerName(roundLeaders.single()),
                    )
            }
        // There is one row per player in seat order, each showing that hand's points with a plus
        // sign, such as "+13". Missing entries show "+0".
        val rows =
            g.players.map { p ->
                playerName(p) to "+${g.lastHandPoints[p.id] ?: 0}"
            }
        RoundOverDialog(headline = message, rows = rows, onNext = onNextHand)
    }
}

@Composable
private fun statusText(state: HeartsUiState): String {
    val g = state.game
    return when (state.status) {
        HeartsStatus.PASSING ->
            when (g.direction) {
                PassDirection.LEFT -> stringResource(R.string.hearts_pass_left)
                PassDirection.RIGHT -> stringResource(R.string.hearts_pass_right)
                PassDirection.ACROSS -> stringResource(R.string.hearts_pass_across)
                // When the direction is NONE, the status text says it is the human's turn even
                // though the status is still PASSING.
                PassDirection.NONE -> stringResource(R.string.hearts_status_your_turn)
            }
        HeartsStatus.YOUR_TURN -> stringResource(R.string.hearts_status_your_turn)
        // The status names the thinking player when one is set. Otherwise it falls back to the
        // generic opponent-turn text.
        HeartsStatus.WAITING ->
            state.thinkingPlayer?.let {
                stringResource(R.string.status_thinking, playerName(g.player(it)))
            } ?: stringResource(R.string.status_opponent_turn)
        HeartsStatus.HAND_OVER -> stringResource(R.string.hearts_status_hand_over)
        HeartsStatus.FINISHED -> stringResource(R.string.hearts_status_finished)
    }
}

@Composable
private fun HeartsCenter(state: HeartsUiState, modifier: Modifier = Modifier) {
    val g = state.game
    val palette = tablePalette
    // A compact table draws the trick cards at the smaller TABLE_COMPACT size.
    val size = if (LocalCompactTable.current) CardSize.TABLE_COMPACT else CardSize.TABLE
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no cards played yet, the centre shows the trick counter out of
        // HeartsRules.TRICKS_PER_HAND instead of cards.
        if (g.trick.isEmpty()) {
            Text(
                stringResource(R.string.hearts_trick, g.trickNumber, HeartsRules.TRICKS_PER_HAND),
                color = palette.onFeltMuted,
                fontSize = 13.sp,
            )
        } else {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The cards are laid out in the order of g.trick, each with its player's name
                // underneath. Cards that HeartsRules.isPenalty flags are drawn highlighted.
                for (play in g.trick) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        PlayingCardView(
                            card = play.card,
                            size = size,
                            highlighted = HeartsRules.isPenalty(play.card),
                        )
                        Text(
                            playerName(g.player(play.playerId)),
                            color = palette.onFeltMuted,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
        }
        // After the hand, the centre also lists every player's hand points, using the same 0
        // default as the dialog rows.
        if (g.phase == HeartsPhase.HAND_OVER) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (p in g.players) {
                    InfoPill("${playerName(p)} +${g.lastHandPoints[p.id] ?: 0}")
                }
            }
        }
    }
}
