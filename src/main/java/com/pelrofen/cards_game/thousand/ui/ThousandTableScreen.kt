/*
 * Draws the Thousand game table from a ThousandUiState snapshot and passes every player action out
 * through callbacks instead of changing state itself. ThousandTableScreen fills the slots of the
 * shared TableScreen: info pills, a status line, the human's hand, controls for the current phase,
 * and a seat ring whose centre shows the kitty, the contract or the current trick. The status line
 * and the controls are chosen by state.status, while the highlighted seat and the centre content
 * follow game.phase. In the HAND_OVER phase a round-over dialog is drawn over the table, listing
 * each player's last-hand score under a headline chosen from the top scorers.
 */
package com.pelrofen.cards_game.thousand.ui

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
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.ui.CardSize
import com.pelrofen.cards_game.core.ui.CardStackView
import com.pelrofen.cards_game.core.ui.HandRow
import com.pelrofen.cards_game.core.ui.InfoPill
import com.pelrofen.cards_game.core.ui.LocalCompactTable
import com.pelrofen.cards_game.core.ui.PlayingCardView
import com.pelrofen.cards_game.core.ui.RoundOverDialog
import com.pelrofen.cards_game.core.ui.SeatRing
import com.pelrofen.cards_game.core.ui.SeatRole
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.TableActionRow
import com.pelrofen.cards_game.core.ui.TableScreen
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.thousand.engine.ThousandRules
import com.pelrofen.cards_game.thousand.model.ThousandEvent
import com.pelrofen.cards_game.thousand.model.ThousandPhase
import com.pelrofen.cards_game.thousand.model.ThousandState
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * The Thousand play table - the shared felt [TableScreen] plus Thousand's bidding /
 * discard / trump phases and bid / contract centre read-out.
 */
@Composable
fun ThousandTableScreen(
    state: ThousandUiState,
    title: String,
    onCardTapped: (Card) -> Unit,
    onBid: () -> Unit,
    onPass: () -> Unit,
    onBury: () -> Unit,
    onChooseTrump: (Suit) -> Unit,
    onExit: () -> Unit,
    onRestart: () -> Unit,
    onShowRules: () -> Unit,
    onNextHand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val game = state.game
    val human = game.humanIndex

    // Called in the composable body because statusText reads string resources, which is only
    // possible during composition.
    val status = statusText(state)

    TableScreen(
        info = {
            InfoPill(title, accent = true)
            thousandActionText(game)?.let { InfoPill(it) }
            // A game of Thousand runs for 10 hands.
            InfoPill(stringResource(R.string.thousand_hand, game.handNumber, ThousandRules.MAX_HANDS))
            if (game.currentBid > 0) {
                // Shown only while currentBid is positive, so a zero bid means no pill.
                InfoPill(stringResource(R.string.thousand_bid_pill, game.currentBid))
            }
            game.trump?.let { InfoPill(stringResource(R.string.thousand_trump, it.symbol)) }
        },
        status = status,
        hands = {
            HandRow(
                cards = game.humanPlayer.hand,
                playableIds = state.playableIds,
                selectedIds = state.selection,
                onCardTapped = onCardTapped,
                order = compareBy({ it.suit.ordinal }, { it.rank.pip }),
                label = stringResource(R.string.thousand_your_total, game.score(human)),
            )
        },
        controls = {
            ThousandControls(state, onBid, onPass, onBury, onChooseTrump)
        },
        modifier = modifier,
        onShowRules = onShowRules,
        onRestart = onRestart,
        onExit = onExit,
        table = {
            val turn = when (game.phase) {
                // During bidding and play the highlighted seat is whoever's turn it is. In discard
                // and trump only the contractor acts, so that seat is lit. Every other phase
                // highlights no seat.
                ThousandPhase.BIDDING, ThousandPhase.PLAY -> game.turnIndex
                ThousandPhase.DISCARD, ThousandPhase.TRUMP -> game.contractor
                else -> null
            }
            SeatRing(
                players = game.players,
                activePlayerId = turn,
                thinkingPlayerId = state.thinkingPlayer,
                nameOf = { playerName(it) },
                roleOf = { SeatRole.NONE },
                valueOf = { game.score(it).toString() },
            ) { ThousandCenter(state) }
        },
    )

    // The dialog is drawn on top of the table for as long as the phase stays HAND_OVER. Dismissing
    // it depends on onNextHand moving the phase on.
    if (game.phase == ThousandPhase.HAND_OVER) {
        // A player with no entry in lastHandScores counts as 0, both here and in the winner filter
        // below, so the two always agree.
        val max = game.players.maxOf { game.lastHandScores[it.id] ?: 0 }
        val winners = game.players.filter { (game.lastHandScores[it.id] ?: 0) == max }
        // All players tied at the maximum count as winners. For example, scores of 120, 120 and 60
        // give two winners and the tie headline, while 120, 80 and 60 name the single top scorer.
        val headline = when {
            winners.size != 1 -> stringResource(R.string.dialog_hand_tie)
            // single() is only reached here once the branch above has ruled out any count other
            // than one.
            winners.single().isHuman -> stringResource(R.string.dialog_hand_you_won)
            else -> stringResource(R.string.dialog_hand_winner, playerName(winners.single()))
        }
        // One row per player in seat order, pairing the name with that player's last-hand score as
        // text.
        val rows = game.players.map { p ->
            playerName(p) to (game.lastHandScores[p.id] ?: 0).toString()
        }
        RoundOverDialog(headline, rows, onNextHand)
    }
}

/**
 * Maps each status to a localised line. The when has no else, so a new ThousandStatus value will
 * not compile until it gets a branch here.
 */
@Composable
private fun statusText(state: ThousandUiState): String {
    val game = state.game
    return when (state.status) {
        ThousandStatus.BIDDING -> stringResource(R.string.thousand_your_bid)
        ThousandStatus.DISCARD -> stringResource(R.string.thousand_discard)
        ThousandStatus.TRUMP -> stringResource(R.string.thousand_choose_trump)
        ThousandStatus.YOUR_TURN -> stringResource(R.string.thousand_your_turn)
        ThousandStatus.WAITING -> {
            // Names the thinking player only when thinkingPlayer is set and resolves to a player.
            // Otherwise it falls back to the generic opponent-turn text.
            val thinker = state.thinkingPlayer?.let { game.player(it) }
            if (thinker != null) stringResource(R.string.status_thinking, playerName(thinker))
            else stringResource(R.string.status_opponent_turn)
        }
        ThousandStatus.HAND_OVER -> stringResource(R.string.thousand_hand_over)
        ThousandStatus.FINISHED -> stringResource(R.string.thousand_status_finished)
    }
}

/**
 * Draws the action buttons for the human's current decision. It draws nothing once the game is
 * over or when the status needs no input.
 */
@Composable
private fun ThousandControls(
    state: ThousandUiState,
    onBid: () -> Unit,
    onPass: () -> Unit,
    onBury: () -> Unit,
    onChooseTrump: (Suit) -> Unit,
) {
    val game = state.game
    if (game.isOver) return

    when (state.status) {
        ThousandStatus.BIDDING -> {
            TableActionRow(horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)) {
                TableActionButton(text = stringResource(R.string.thousand_pass), onClick = onPass)
                // Pass is always offered while bidding, but the bid button appears only while the
                // rules allow a raise. Its label shows ThousandRules.nextBid(currentBid), because
                // onBid itself carries no value.
                if (ThousandRules.canRaise(game.currentBid)) {
                    TableActionButton(
                        text = stringResource(R.string.thousand_bid_button, ThousandRules.nextBid(game.currentBid)),
                        onClick = onBid,
                        primary = true,
                    )
                }
            }
        }
        ThousandStatus.DISCARD -> {
            TableActionRow(horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)) {
                // Burying needs exactly three selected cards, so the button stays disabled at any
                // other selection size.
                TableActionButton(
                    text = stringResource(R.string.thousand_discard_button),
                    onClick = onBury,
                    primary = true,
                    enabled = state.selection.size == 3,
                )
            }
        }
        ThousandStatus.TRUMP -> {
            TableActionRow(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                // One button per suit, in Suit.entries order; each passes its own suit to
                // onChooseTrump.
                Suit.entries.forEach { s ->
                    TableActionButton(text = s.symbol, onClick = { onChooseTrump(s) })
                }
            }
        }
        else -> Unit
    }
}

/**
 * Fills the middle of the seat ring. Card size follows LocalCompactTable, so the kitty stack and
 * the trick cards shrink together on compact tables.
 */
@Composable
private fun ThousandCenter(state: ThousandUiState, modifier: Modifier = Modifier) {
    val game = state.game
    val palette = tablePalette
    val cardSize = if (LocalCompactTable.current) CardSize.TABLE_COMPACT else CardSize.TABLE
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when {
            game.phase == ThousandPhase.BIDDING -> {
                // During bidding the kitty is shown as a face-down stack, with its size in the
                // caption.
                CardStackView(count = game.kitty.size, size = cardSize)
                Text(
                    stringResource(R.string.thousand_kitty, game.kitty.size),
                    color = palette.onFeltMuted,
                    fontSize = 12.sp,
                )
            }
            // While the contractor discards or names trump, the centre shows only the contract,
            // which is the winning currentBid.
            game.phase == ThousandPhase.DISCARD || game.phase == ThousandPhase.TRUMP -> {
                Text(
                    stringResource(R.string.thousand_contract, game.currentBid),
                    color = palette.accent,
                    fontSize = 14.sp,
                )
            }
            else -> {
                // Each played card is shown with its player's name beneath, in the order the cards
                // sit in game.trick. An empty trick shows the trick counter instead.
                if (game.trick.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        game.trick.forEach { pc ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                PlayingCardView(card = pc.card, size = cardSize)
                                Text(
                                    playerName(game.player(pc.playerId)),
                                    color = palette.onFeltMuted,
                                    fontSize = 10.sp,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                    }
                } else {
                    Text(
                        stringResource(R.string.thousand_trick, game.trickNumber, ThousandRules.TRICKS),
                        color = palette.onFeltMuted,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // HAND_OVER also goes through the else branch above, so these per-player score pills are
        // appended under the trick area rather than replacing it.
        if (game.phase == ThousandPhase.HAND_OVER) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                game.players.forEach { p ->
                    val delta = game.lastHandScores[p.id] ?: 0
                    InfoPill("${playerName(p)} $delta")
                }
            }
        }
    }
}

/**
 * Turns the most recent game event into a one-line summary for the info row. The when lists each
 * event type plus null with no else, so a new ThousandEvent subtype needs a branch here.
 */
@Composable
private fun thousandActionText(state: ThousandState): String? =
    when (val event = state.lastEvent) {
        is ThousandEvent.Bid -> stringResource(R.string.act_bid, playerName(state.player(event.playerId)), event.value)
        is ThousandEvent.Pass -> stringResource(R.string.act_pass, playerName(state.player(event.playerId)))
        is ThousandEvent.Contract -> stringResource(R.string.act_contract, playerName(state.player(event.playerId)), event.bid)
        is ThousandEvent.Marriage -> stringResource(R.string.act_marriage, playerName(state.player(event.playerId)), event.suit.symbol, event.bonus)
        is ThousandEvent.Trick -> stringResource(R.string.act_trick, playerName(state.player(event.winnerId)), event.points)
        // No event recorded yet gives null, and the info row then shows no action pill.
        null -> null
    }
