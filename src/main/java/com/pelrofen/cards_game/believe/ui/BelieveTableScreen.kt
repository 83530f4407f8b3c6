/*
 * Renders the Believe table by filling the shared TableScreen slots from one BelieveUiState:
 * status text, info pills, the human hand, action buttons, and a seat ring whose centre holds the
 * pile. The status enum decides which interactions are live. Hand cards are selectable and the
 * place button can appear only in YOUR_PLAY, and the believe and challenge buttons appear only in
 * YOUR_RESPONSE. HeapZone uses the game phase to choose between face-up revealed cards with a
 * verdict and a face-down stack with the current claim. The log pill comes from the state's last
 * move through believeActionText.
 */
package com.pelrofen.cards_game.believe.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import com.pelrofen.cards_game.believe.model.BelieveMove
import com.pelrofen.cards_game.believe.model.BelievePhase
import com.pelrofen.cards_game.believe.model.BelieveState
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.ui.CardSize
import com.pelrofen.cards_game.core.ui.CardStackView
import com.pelrofen.cards_game.core.ui.HandRow
import com.pelrofen.cards_game.core.ui.InfoPill
import com.pelrofen.cards_game.core.ui.LocalCompactTable
import com.pelrofen.cards_game.core.ui.PlayingCardView
import com.pelrofen.cards_game.core.ui.SeatRing
import com.pelrofen.cards_game.core.ui.SeatRole
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.TableActionRow
import com.pelrofen.cards_game.core.ui.TableScreen
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Стол «Поверю» на общем [TableScreen]: соперники в [SeatRing], игровая куча в центре,
 * рука [HandRow] и кнопки [BelieveControls] внизу.
 */
@Composable
fun BelieveTableScreen(
    state: BelieveUiState,
    title: String,
    onCardTapped: (Card) -> Unit,
    onPlaySelected: () -> Unit,
    onBelieve: () -> Unit,
    onChallenge: () -> Unit,
    onExit: () -> Unit,
    onRestart: () -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every slot below reads from this one game snapshot, so the status line, pills, hand and pile
    // always come from the same state.
    val game = state.game
    // The info slot shows the title pill, then a last-action pill only when believeActionText
    // returns non-null, then the claim and the pile size. The hand slot makes every hand card
    // playable in YOUR_PLAY and none otherwise, and sorts cards by rank pip and then suit ordinal.
    TableScreen(
        status = when (state.status) {
            BelieveStatus.YOUR_PLAY -> stringResource(R.string.believe_status_your_play)
            BelieveStatus.YOUR_RESPONSE -> stringResource(R.string.believe_status_your_response)
            BelieveStatus.WAITING -> stringResource(R.string.believe_status_waiting)
            BelieveStatus.REVEAL -> stringResource(R.string.believe_status_reveal)
            BelieveStatus.FINISHED -> stringResource(R.string.believe_status_finished)
        },
        info = {
            InfoPill(title, accent = true)
            believeActionText(game)?.let { InfoPill(it) }
            InfoPill(
                stringResource(R.string.believe_claim) + ": " +
                        stringResource(R.string.believe_claim_value, game.claimRank.label, game.claimCount)
            )
            InfoPill(stringResource(R.string.believe_pile) + ": " + game.pile.size)
        },
        hands = {
            val hand = game.humanPlayer.hand
            val selectable = if (state.status == BelieveStatus.YOUR_PLAY) hand.mapTo(mutableSetOf()) { it.id } else emptySet()
            HandRow(
                cards = hand,
                playableIds = selectable,
                selectedIds = state.selection,
                onCardTapped = onCardTapped,
                order = compareBy({ it.rank.pip }, { it.suit.ordinal }),
                label = stringResource(R.string.player_you),
            )
        },
        controls = { BelieveControls(state, onPlaySelected, onBelieve, onChallenge) },
        modifier = modifier,
        onShowRules = onShowRules,
        onRestart = onRestart,
        onExit = onExit,
    ) {
        // Once the game is over, activePlayerId is null, so no seat is marked active. Otherwise
        // actorIndex is passed as the active id. Every seat gets SeatRole.NONE, because this game
        // shows no dealer-style roles.
        SeatRing(
            players = game.players,
            activePlayerId = if (game.isOver) null else game.actorIndex,
            thinkingPlayerId = state.thinkingPlayer,
            nameOf = { playerName(it) },
            roleOf = { SeatRole.NONE },
            // Игровая куча — в центре стола.
            center = { HeapZone(state) },
        )
    }
}

/**
 * Игровая куча в центре стола: при вскрытии — вскрытые карты лицом и итог проверки,
 * иначе — стопка кучи и текущее заявление.
 */
@Composable
private fun HeapZone(state: BelieveUiState, modifier: Modifier = Modifier) {
    val game = state.game
    // A compact table switches the revealed cards to TABLE_COMPACT; the pile stack below makes its
    // own choice.
    val compact = LocalCompactTable.current
    val size = if (compact) CardSize.TABLE_COMPACT else CardSize.TABLE
    // Последнее вскрытие: по нему видно, пойман ли блеф (caught).
    val reveal = game.lastMove as? BelieveMove.Reveal
    // This drives only the lift animation target. The branch below checks the phase again, and it
    // also requires revealed cards to be present.
    val revealing = game.phase == BelievePhase.REVEAL
    // При вскрытии карты приподнимаются на 8 dp; в пиксели переводится через density слоя.
    val revealRise by animateFloatAsState(
        targetValue = if (revealing) 8f else 0f,
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "reveal lift",
    )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both conditions are needed: a REVEAL phase with an empty revealed list shows the
        // ordinary pile and claim instead of an empty row.
        if (game.phase == BelievePhase.REVEAL && game.revealed.isNotEmpty()) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The lift is applied in graphicsLayer, so it does not move the layout. At the
                // full 8f on a density of 2.0, translationY is -16 px, which moves the card up.
                for (card in game.revealed) {
                    // Вскрытые карты приподнимаются над кучей.
                    PlayingCardView(
                        card = card,
                        modifier = Modifier.graphicsLayer { translationY = -revealRise * density },
                        size = size,
                        highlighted = card.rank == game.claimRank, // совпадает с заявленным достоинством
                    )
                }
            }
            // The message depends only on caught: true gives believe_reveal_false, and false or a
            // missing Reveal gives believe_reveal_true.
            Text(
                text = if (reveal?.caught == true) {
                    stringResource(R.string.believe_reveal_false)
                } else {
                    stringResource(R.string.believe_reveal_true)
                },
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = tablePalette.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(tablePalette.feltDark.copy(alpha = 0.7f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        } else {
            Box(contentAlignment = Alignment.Center) {
                // The stack gets only the pile count, so no card faces are visible here. A compact
                // table uses TINY rather than the TABLE_COMPACT size that the revealed cards use.
                CardStackView(
                    count = game.pile.size,
                    size = if (compact) CardSize.TINY else CardSize.TABLE,
                )
            }
            // This is the same formatted claim as the info pill, for example the claimed rank
            // label together with the claimed count.
            Text(
                text = stringResource(R.string.believe_claim_value, game.claimRank.label, game.claimCount),
                fontSize = 12.sp,
                color = tablePalette.onFeltMuted,
            )
        }
    }
}

/** Кнопки под рукой: выложить выбранные карты или ответить на заявление соперника. */
@Composable
private fun BelieveControls(
    state: BelieveUiState,
    onPlaySelected: () -> Unit,
    onBelieve: () -> Unit,
    onChallenge: () -> Unit,
) {
    val game = state.game
    // Once the game is over, no action row is emitted at all.
    if (game.isOver) return
    val yourPlay = state.status == BelieveStatus.YOUR_PLAY
    val yourResponse = state.status == BelieveStatus.YOUR_RESPONSE

    // The buttons are centred with 12 dp gaps. When neither condition below holds, the row is
    // empty.
    TableActionRow(horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)) {
        // Выкладываем выбранные карты в кучу.
        if (yourPlay && state.selection.isNotEmpty()) {
            // The label carries the selection size; for example, three selected cards pass 3 into
            // action_place. The button is hidden until at least one card is selected.
            TableActionButton(
                text = stringResource(R.string.action_place, state.selection.size),
                onClick = onPlaySelected,
                primary = true,
            )
        }
        // Реакция на последнее заявление соперника.
        if (yourResponse) {
            // Believe is the secondary button; the challenge beside it is marked primary.
            TableActionButton(stringResource(R.string.action_believe), onBelieve)
            TableActionButton(stringResource(R.string.action_challenge), onChallenge, primary = true)
        }
    }
}

/** Последнее действие в виде строки лога. */
@Composable
private fun believeActionText(state: BelieveState): String? = when (val mv = state.lastMove) {
    // A missing last move yields null, which the info slot turns into no pill. For the other
    // moves, the acting player's name comes from state.player(mv.playerId). A Play also adds the
    // count and the claim label, and a Reveal picks its string by caught.
    null -> null
    is BelieveMove.Play -> stringResource(
        R.string.act_claim, playerName(state.player(mv.playerId)), mv.count, mv.claim.label,
    )
    is BelieveMove.Believe -> stringResource(R.string.act_believe, playerName(state.player(mv.playerId)))
    is BelieveMove.Reveal -> stringResource(
        if (mv.caught) R.string.act_challenge_lie else R.string.act_challenge_true,
        playerName(state.player(mv.playerId)),
    )
}
