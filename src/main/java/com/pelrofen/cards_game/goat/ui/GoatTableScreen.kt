/*
 * Draws the Goat card table from a GoatUiState by filling the slots of the shared TableScreen.
 * Those slots are an info strip, a seat ring with the trick and scores in its centre, a status
 * line and the human hand. Every composable only reads state.game (a GoatState) plus the UI fields
 * thinkingPlayer, status and playableIds, and nothing here changes state. A tap reaches the caller
 * only through onCardTapped, so the table moves on only when the caller passes a new GoatUiState.
 * statusText picks one message by priority, TrickZone switches between the trick counter and the
 * played cards, and ScoreBoard marks the goat once the hand is over.
 */
package com.pelrofen.cards_game.goat.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.ui.CardSize
import com.pelrofen.cards_game.core.ui.HandRow
import com.pelrofen.cards_game.core.ui.InfoPill
import com.pelrofen.cards_game.core.ui.LocalCompactTable
import com.pelrofen.cards_game.core.ui.PlayingCardView
import com.pelrofen.cards_game.core.ui.SeatRing
import com.pelrofen.cards_game.core.ui.SeatRole
import com.pelrofen.cards_game.core.ui.TableScreen
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.goat.engine.GoatRules
import com.pelrofen.cards_game.goat.model.GoatPhase
import com.pelrofen.cards_game.goat.model.GoatState
import com.pelrofen.cards_game.ui.theme.tablePalette

/** The Goat table. Tap a card to play it. */
@Composable
fun GoatTableScreen(
    state: GoatUiState,
    title: String,
    onCardTapped: (Card) -> Unit,
    onExit: () -> Unit,
    onRestart: () -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Short alias for the game model, which every slot below reads.
    val game = state.game

    // The winner pill appears only while lastWinnerId is non-null, and the tricks pill counts for
    // humanIndex alone. No seat is active once the game is over, every seat gets SeatRole.NONE,
    // and selectedIds stays empty, so a single tap on a playable card is the only action. The
    // controls slot is left empty.
    TableScreen(
        info = {
            InfoPill(text = title, accent = true)
            game.lastWinnerId?.let { winnerId ->
                InfoPill(
                    text = stringResource(R.string.act_trick, playerName(game.player(winnerId)), game.lastTrickPoints),
                )
            }
            InfoPill(
                text = stringResource(R.string.game_trump) + " " + game.trumpSuit.symbol,
            )
            InfoPill(
                text = stringResource(R.string.goat_tricks) + ": ${game.tricksOf(game.humanIndex)}",
            )
        },
        table = {
            SeatRing(
                players = game.players,
                activePlayerId = if (game.isOver) null else game.turnIndex,
                thinkingPlayerId = state.thinkingPlayer,
                nameOf = { playerName(it) },

                roleOf = { SeatRole.NONE },

                center = { TrickZone(state) },
            )
        },
        status = statusText(state),
        hands = {
            HandRow(
                cards = game.humanPlayer.hand,
                playableIds = state.playableIds,
                selectedIds = emptySet(),
                onCardTapped = onCardTapped,
                order = GoatRules.handOrder(game.trumpSuit),
                label = stringResource(R.string.player_you),
            )
        },
        controls = {},
        onShowRules = onShowRules,
        onRestart = onRestart,
        onExit = onExit,
        modifier = modifier,
    )
}

/**
 * Conditions are checked top to bottom, so a thinking player wins over any status. For example,
 * thinkingPlayer = 2 together with status YOUR_TURN still yields the thinking message for player
 * 2. Any status not matched below falls through to the waiting text.
 */
@Composable
private fun statusText(state: GoatUiState): String {
    val game = state.game
    return when {
        state.thinkingPlayer != null ->
            stringResource(
                R.string.status_thinking,
                playerName(game.player(state.thinkingPlayer)),
            )

        // With TRICK_OVER but a null lastTrickWinner, the finished message is shown instead of a
        // winner.
        state.status == GoatStatus.TRICK_OVER ->
            game.lastTrickWinner?.let { stringResource(R.string.goat_status_trick_over, playerName(game.player(it))) }
                ?: stringResource(R.string.goat_status_finished)

        state.status == GoatStatus.YOUR_TURN -> stringResource(R.string.goat_status_your_turn)
        state.status == GoatStatus.FINISHED -> stringResource(R.string.goat_status_finished)
        else -> stringResource(R.string.goat_status_waiting)
    }
}

/** The centre trick — the played cards (winner highlighted) and the score. */
@Composable
private fun TrickZone(
    state: GoatUiState,
    modifier: Modifier = Modifier,
) {
    // Alias for the game model, from which the trick, the phase and the scores are read.
    val game = state.game
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The trick number is shown only before the first card of a trick is played. The total is
        // GoatRules.HAND_SIZE, one trick per card, and is not read from the state.
        if (game.trick.isEmpty()) {
            Text(
                stringResource(R.string.goat_trick_number, game.trickNumber, GoatRules.HAND_SIZE),
                color = tablePalette.onFeltMuted,
                fontSize = 13.sp,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cards appear in the order of the trick list. A card is marked as the winner only
                // when the phase is TRICK_OVER and its playerId equals lastTrickWinner, so no card
                // is highlighted while a trick is still being played.
                game.trick.forEach { play ->
                    val isWinner = game.phase == GoatPhase.TRICK_OVER && game.lastTrickWinner == play.playerId
                    TrickCardView(
                        card = play.card,
                        label = playerName(game.player(play.playerId)),
                        isWinner = isWinner,
                    )
                }
            }
        }
        // The scoreboard sits under the trick area in both branches, so scores stay visible
        // between tricks.
        ScoreBoard(state = game)
    }
}

@Composable
private fun TrickCardView(
    card: Card,
    label: String,
    isWinner: Boolean,
    modifier: Modifier = Modifier,
) {
    // The card size follows the compact-table flag provided by LocalCompactTable.
    val cardSize = if (LocalCompactTable.current) CardSize.TABLE_COMPACT else CardSize.TABLE
    // The lift animates toward 10 when the card becomes the winner and back to 0 when it stops
    // being one, over 220 ms with FastOutSlowInEasing.
    val lift by animateFloatAsState(
        targetValue = if (isWinner) 10f else 0f,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "trick winner",
    )
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // graphicsLayer translation is in pixels, so lift is scaled by density and used as dp. For
        // example, at density 2.75 a full lift of 10 moves the card 27.5 px upward, because the
        // value is negative.
        PlayingCardView(
            card = card,
            modifier = Modifier.graphicsLayer { translationY = -lift * density },
            size = cardSize,
            highlighted = isWinner,
        )
        // The player's name under the card takes the accent colour only for the winning card.
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            color = if (isWinner) tablePalette.accent else tablePalette.onFeltMuted,
            fontSize = 10.sp,
        )
    }
}

/** Trick points collected so far. The goat is marked once the hand is over. */
@Composable
private fun ScoreBoard(
    state: GoatState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(2) lays players out two per row. Four players give two full rows, while three
        // give a second row holding one player.
        state.players.chunked(2).forEach { pair ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { player ->
                    val isGoat = state.isOver && state.goatId == player.id
                    Text(
                        text =
                            stringResource(
                                R.string.goat_score,
                                playerName(player),
                                state.pointsOf(player.id),
                            ),
                        color = if (isGoat) tablePalette.cardRed else tablePalette.onFelt,
                        fontSize = 10.sp,
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(tablePalette.feltDark.copy(alpha = 0.55f))
                                .border(
                                    1.dp,
                                    if (isGoat) {
                                        // The goat's chip gets a red border to match its red text.
                                        tablePalette.cardRed
                                    } else {
                                        // Every other chip gets a faint border from onFeltMuted at
                                        // 20% alpha.
                                        tablePalette.onFeltMuted.copy(alpha = 0.2f)
                                    },
                                    RoundedCornerShape(8.dp),
                                ).padding(horizontal = 8.dp, vertical = 3.dp),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The closing line appears only once the hand is over. A null goatId shows the draw title
        // instead of naming a goat.
        if (state.isOver) {
            Text(
                text =
                    state.goatId?.let { stringResource(R.string.goat_the_goat, playerName(state.player(it))) }
                        ?: stringResource(R.string.results_draw_title),
                color = tablePalette.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
