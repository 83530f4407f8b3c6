/*
 * Draws one Durak table screen in Compose from a DurakUiState and passes every user action to the
 * caller's callbacks; the only state it keeps is for animations. DurakTableScreen fills the slots
 * of the shared TableScreen: info pills, the human's sorted hand, the take/beat controls, and a
 * seat ring whose center is BoutZone. BoutZone wraps the attack/defense pairs into rows that fit
 * the available width. It keeps pairs that just left game.table for a short flight toward the seat
 * given by tableExitSeat, and puts the deck, trump and discard row below them. All visible texts
 * come from string resources chosen by status, phase, seat roles and the last move.
 */
package com.pelrofen.cards_game.durak.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.SeatPosition
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.ui.CardSize
import com.pelrofen.cards_game.core.ui.CardStackView
import com.pelrofen.cards_game.core.ui.FlipCardView
import com.pelrofen.cards_game.core.ui.HandRow
import com.pelrofen.cards_game.core.ui.InfoPill
import com.pelrofen.cards_game.core.ui.LocalCompactTable
import com.pelrofen.cards_game.core.ui.LocalTableLayout
import com.pelrofen.cards_game.core.ui.PlayerPill
import com.pelrofen.cards_game.core.ui.PlayingCardView
import com.pelrofen.cards_game.core.ui.SeatRing
import com.pelrofen.cards_game.core.ui.SeatRole
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.TableActionRow
import com.pelrofen.cards_game.core.ui.TableLayout
import com.pelrofen.cards_game.core.ui.TableScreen
import com.pelrofen.cards_game.core.ui.playerAccent
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.durak.engine.DurakRules
import com.pelrofen.cards_game.durak.model.DurakMove
import com.pelrofen.cards_game.durak.model.DurakPhase
import com.pelrofen.cards_game.durak.model.DurakState
import com.pelrofen.cards_game.durak.model.TablePair
import com.pelrofen.cards_game.ui.theme.tablePalette

import kotlinx.coroutines.delay

/** Upper bound of attack/defense pairs laid out in one row. */
private const val MAX_PAIRS_PER_ROW = 3

/** How long pairs that left the table are kept for their exit animation. */
private const val EXIT_ANIMATION_MS = 620L

/** Duration of the fly-away animation of a leaving pair. */
private const val FLY_AWAY_MS = 520

/**
 * Fills each TableScreen slot from state.game and passes the callbacks through unchanged. The
 * transfer dialog is composed after TableScreen, and only while state.pendingTransferChoice holds
 * a card, so it appears over the table instead of replacing it.
 */
@Composable
fun DurakTableScreen(
    state: DurakUiState,
    title: String,
    onCardTapped: (Card) -> Unit,
    onChooseDefense: () -> Unit,
    onChooseTransfer: () -> Unit,
    onCancelTransferChoice: () -> Unit,
    onBeat: () -> Unit,
    onTake: () -> Unit,
    onExit: () -> Unit,
    onRestart: () -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val game = state.game
    // No seat is marked active once the game is over. The hand is shown with handOrder, so trumps
    // sit at the right end.
    TableScreen(
        status = statusText(state),
        modifier = modifier,
        onShowRules = onShowRules,
        onRestart = onRestart,
        onExit = onExit,
        info = {
            InfoPill(text = title, accent = true)
            InfoPill(text = stringResource(R.string.game_trump) + " " + game.trumpSuit.symbol)
            humanRoleText(game)?.let { role ->
                PlayerPill(text = role, color = playerAccent(game.humanIndex))
            }
            actionText(game)?.let { action ->
                InfoPill(text = action)
            }
        },
        hands = {
            HandRow(
                cards = game.humanPlayer.hand,
                playableIds = state.playableIds,
                selectedIds = emptySet(),
                onCardTapped = onCardTapped,
                order = handOrder(game.trumpSuit),
                label = stringResource(R.string.player_you),
            )
        },
        controls = { DurakControls(state, onBeat, onTake) },
        table = {
            SeatRing(
                players = game.players,
                activePlayerId = if (game.isOver) null else game.activePlayerIndex,
                thinkingPlayerId = state.thinkingPlayer,
                nameOf = { playerName(it) },
                roleOf = { id -> roleOf(game, id) },
                center = { BoutZone(state, onCardTapped) },
            )
        },
    )

    // Choice between defending and transferring with the pending card.
    state.pendingTransferChoice?.let { card ->
        TransferChoiceDialog(card, onChooseDefense, onChooseTransfer, onCancelTransferChoice)
    }
}

/**
 * The confirm button transfers and the dismiss button defends. Dismissing the dialog any other
 * way, such as tapping outside it, calls onDismiss, which DurakTableScreen wires to
 * onCancelTransferChoice. In that case the card is neither played as a defense nor transferred.
 */
@Composable
private fun TransferChoiceDialog(
    card: Card,
    onChooseDefense: () -> Unit,
    onChooseTransfer: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = DurakTableLabels.transferChoiceTitle,
        text = { Text(stringResource(R.string.dialog_transfer_choice_text, card.label)) },
        confirmButton = {
            TextButton(onClick = onChooseTransfer, content = DurakTableLabels.transferActionLabel)
        },
        dismissButton = {
            TextButton(onClick = onChooseDefense, content = DurakTableLabels.defendActionLabel)
        },
    )
}

/**
 * Precedence is fixed: a thinking player overrides everything else. Otherwise the status string is
 * chosen, and while the human defends it is replaced, not extended, by the text naming the first
 * unbeaten card. The playable-card line is then appended below.
 */
@Composable
private fun statusText(state: DurakUiState): String {
    val game = state.game
    val thinking = state.thinkingPlayer
    if (thinking != null) {
        return stringResource(R.string.status_thinking, playerName(game.players[thinking]))
    }
    val text = stringResource(
        when (state.status) {
            DurakStatus.YOUR_ATTACK -> R.string.status_your_attack
            DurakStatus.YOUR_DEFEND -> R.string.status_your_defend
            DurakStatus.YOUR_PODKID -> R.string.status_your_podkid
            DurakStatus.YOUR_TAKE_THROW -> R.string.status_your_take_throw
            DurakStatus.WAITING_TAKE -> R.string.status_waiting_take
            DurakStatus.OPPONENT_TURN -> R.string.status_opponent_turn
            DurakStatus.ENDGAME -> R.string.status_endgame
            DurakStatus.FINISHED -> R.string.status_finished
        },
    )
    // firstUnbeaten can return null while the status is YOUR_DEFEND; the plain status text is kept
    // then.
    val target = if (state.status == DurakStatus.YOUR_DEFEND) DurakRules.firstUnbeaten(game) else null
    val withTarget = if (target != null) {
        stringResource(R.string.status_defend_card, target.label)
    } else text
    // Filtering the hand rather than playableIds keeps the listed cards in the stored hand order,
    // and it ignores playable ids that are not in the hand, such as table cards.
    val playable = game.humanPlayer.hand.filter { it.id in state.playableIds }
    if (playable.isEmpty()) return withTarget
    // Lists at most four labels. With six playable cards the first four are joined by ", " and "…"
    // is appended. With exactly four, no ellipsis is added.
    val list = playable.take(4).joinToString(", ") { it.label } + if (playable.size > 4) "…" else ""
    return withTarget + "\n" + stringResource(R.string.status_playable, list)
}

/**
 * The first matching check wins. If one index is both defender and podkidder it shows as DEFENDER,
 * and a podkidder that is also attacker shows as PODKIDDER.
 */
private fun roleOf(game: DurakState, playerId: Int): SeatRole = when {
    playerId == game.defenderIndex -> SeatRole.DEFENDER
    game.podkidderIndex == playerId -> SeatRole.PODKIDDER
    playerId == game.attackerIndex -> SeatRole.ATTACKER
    else -> SeatRole.NONE
}

/**
 * Returns null once the game is over or when the human has no role listed here. Order matters: the
 * defender's own DEFEND and TAKE_PENDING cases come before the throw-in check. That check applies
 * in PODKID or TAKE_PENDING only when DurakRules.canThrowIn allows it, and the attacker role is
 * the last resort.
 */
@Composable
private fun humanRoleText(state: DurakState): String? {
    val human = state.humanIndex
    if (state.isOver) return null
    return when {
        state.phase == DurakPhase.DEFEND && state.defenderIndex == human ->
            stringResource(R.string.role_you_defend)
        state.phase == DurakPhase.TAKE_PENDING && state.defenderIndex == human ->
            stringResource(R.string.role_you_take)
        (state.phase == DurakPhase.PODKID || state.phase == DurakPhase.TAKE_PENDING) &&
            DurakRules.canThrowIn(state, human) -> stringResource(R.string.role_you_podkid)
        state.attackerIndex == human -> stringResource(R.string.role_you_attack)
        else -> null
    }
}

/**
 * Describes only state.lastMove. Attack, Defend and Transfer name the player and the card; the
 * other moves name just the player. With no last move the info pill is left out.
 */
@Composable
private fun actionText(state: DurakState): String? = when (val move = state.lastMove) {
    is DurakMove.Attack -> stringResource(R.string.act_attack, playerName(state.player(move.playerId)), move.card.label)
    is DurakMove.Defend -> stringResource(R.string.act_defend, playerName(state.player(move.playerId)), move.card.label)
    is DurakMove.Transfer -> stringResource(R.string.act_transfer, playerName(state.player(move.playerId)), move.card.label)
    is DurakMove.Take -> stringResource(R.string.act_take, playerName(state.player(move.playerId)))
    is DurakMove.TakePending -> stringResource(R.string.act_take_pending, playerName(state.player(move.playerId)))
    is DurakMove.Beat -> stringResource(R.string.act_beat, playerName(state.player(move.playerId)))
    is DurakMove.Pass -> stringResource(R.string.act_pass, playerName(state.player(move.playerId)))
    null -> null
}

/**
 * Center of the table: the attack/defense pairs, wrapped into rows, and below them the
 * deck / trump / discard block. The area scrolls vertically when it doesn't fit.
 */
@Composable
private fun BoutZone(
    state: DurakUiState,
    onCardTapped: (Card) -> Unit,
    modifier: Modifier = Modifier,
) {
    // tableExitSeat only steers where leaving pairs fly; it does not decide which pairs leave.
    val game = state.game
    val takeExitSeat = state.tableExitSeat
    // Pairs that left game.table are kept here briefly, so that they are animated off the
    // table instead of disappearing instantly.
    val leavingPairs = remember { mutableStateListOf<TablePair>() }
    val tablePrev = remember { mutableStateOf(game.table) }
    // Restarts every time game.table changes. The previous table is diffed against the new one by
    // attack card, so a pair that only gained a defense card is not treated as leaving.
    LaunchedEffect(game.table) {
        // A pair whose attack card is still on the table has only changed (e.g. got beaten).
        val gone = tablePrev.value.filter { old -> game.table.none { it.attack == old.attack } }
        // The snapshot is updated before the early return, so the next change is always diffed
        // against the table that was last shown.
        tablePrev.value = game.table
        if (gone.isEmpty()) return@LaunchedEffect
        leavingPairs.addAll(gone)
        // If the table changes again within EXIT_ANIMATION_MS, this effect is cancelled. The
        // finally block still removes its pairs, so they never stay on screen, though their flight
        // is cut short.
        try {
            delay(EXIT_ANIMATION_MS)
        } finally {
            leavingPairs.removeAll(gone.toSet())
        }
    }

    // Live pairs are flagged false and leaving pairs true. Leaving pairs are appended, so they
    // fill the last slots of the last rows.
    val pairs = game.table.map { it to false } + leavingPairs.map { it to true }
    val compact = LocalCompactTable.current
    val compactLayout = LocalTableLayout.current.layout == TableLayout.COMPACT
    val size = if (compact) CardSize.TABLE_COMPACT else CardSize.TABLE
    // While the human defends, the first unbeaten attack card is highlighted.
    val defendTarget = if (game.phase == DurakPhase.DEFEND && game.defenderIndex == game.humanIndex)
        DurakRules.firstUnbeaten(game) else null

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        val boutWidth = maxWidth
        val boutHeight = maxHeight
        // The offset is in dp and is scaled by the bout area's own size, so pairs fly roughly to
        // the edge facing the taking seat.
        val flyTarget = takeLandingOffset(takeExitSeat, compactLayout, boutWidth, boutHeight)
        val pairSpacing = 6.dp
        val rowSpacing = 6.dp
        // These 16dp match the Box size in PairContent, which leaves room for the offset defense
        // card.
        val pairWidth = size.width + 16.dp
        val pairHeight = size.height + 16.dp
        val deckRowHeight = (if (compact) CardSize.MICRO else CardSize.TINY).height + 14.dp

        // n pairs need n widths plus n−1 gaps, so n ≤ (W + s) / (w + s). For example, with W =
        // 300dp, w = 80dp and s = 6dp, 306 / 86 ≈ 3.56 gives 3. The lower bound of 1 keeps chunked
        // from getting a size of 0, which it rejects. The upper bound caps rows at
        // MAX_PAIRS_PER_ROW.
        val perRow = ((boutWidth + pairSpacing) / (pairWidth + pairSpacing))
            .toInt().coerceAtLeast(1).coerceAtMost(MAX_PAIRS_PER_ROW)
        val rows = pairs.chunked(perRow)
        // Estimated height of the pair rows. Five pairs at three per row make two rows: 2 ×
        // pairHeight + 6dp. An empty table still reserves one pairHeight for the placeholder.
        val bodyHeight = if (rows.isNotEmpty()) {
            pairHeight * rows.size + rowSpacing * (rows.size - 1)
        } else pairHeight

        // Scrolling is added only when the estimated rows plus the deck row exceed the height;
        // otherwise the column stays centered and does not scroll.
        val scroll = if (deckRowHeight + rowSpacing + bodyHeight > boutHeight) {
            Modifier.verticalScroll(rememberScrollState())
        } else Modifier

        Column(
            modifier = scroll,
            verticalArrangement = Arrangement.spacedBy(rowSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (rows.isEmpty()) {
                EmptyTablePlaceholder(size)
            } else {
                rows.forEach { row ->
                    // Rows with a leaving pair are drawn above the others, so the flying
                    // cards aren't covered.
                    val lifted = row.any { (_, leaving) -> leaving }
                    // zIndex applies among the rows of this Column. A lifted row is drawn over
                    // later rows and the deck row, so a pair flying downward stays visible.
                    Row(
                        modifier = Modifier.zIndex(if (lifted) 2f else 0f),
                        horizontalArrangement = Arrangement.spacedBy(pairSpacing),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        row.forEach { (pair, leaving) ->
                            TablePairView(
                                pair = pair,
                                flyTarget = flyTarget,
                                playableIds = if (leaving) emptySet() else state.playableIds,
                                onCardTapped = onCardTapped,
                                leaving = leaving,
                                size = size,
                                highlighted = !leaving && pair.attack.id == defendTarget?.id,
                            )
                        }
                    }
                }
            }
            // Always shown, below the pairs or below the empty placeholder.
            DeckInfoRow(
                deckCount = game.deck.size,
                trumpCard = game.trumpCard,
                trumpTaken = game.trumpTaken,
                discardCount = game.discard.size,
                compact = compact,
            )
        }
    }
}

/**
 * Deck block: the draw pile, the trump card (or a badge of its suit once the card has been
 * taken) and the discard pile. Compact tables use smaller cards.
 */
@Composable
private fun DeckInfoRow(
    deckCount: Int,
    trumpCard: Card,
    trumpTaken: Boolean,
    discardCount: Int,
    compact: Boolean,
) {
    val palette = tablePalette
    // Same sizes as deckRowHeight in BoutZone, so the scroll estimate there fits this row.
    val size = if (compact) CardSize.MICRO else CardSize.TINY
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The draw pile count comes from game.deck.size, the discard count from
            // game.discard.size.
            CardStackView(count = deckCount, size = size)
            Text(
                text = stringResource(R.string.game_deck),
                color = palette.onFeltMuted,
                fontSize = 9.sp,
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (trumpTaken) {
                // The trump card is no longer under the deck, only its suit is shown.
                TrumpSuitBadge(suit = trumpCard.suit, size = size)
            } else {
                PlayingCardView(
                    card = trumpCard,
                    size = size,
                )
            }
            Text(
                text = stringResource(R.string.game_trump),
                color = palette.onFelt,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CardStackView(count = discardCount, size = size)
            Text(
                text = stringResource(R.string.game_discard),
                color = palette.onFeltMuted,
                fontSize = 9.sp,
            )
        }
    }
}

/** Tile with the trump suit symbol, shown in place of the trump card once it has been taken. */
@Composable
private fun TrumpSuitBadge(suit: Suit, size: CardSize) {
    // The badge has the card's own width, height and corner, so the trump column keeps its size
    // when the card is replaced by the badge.
    val palette = tablePalette
    val shape = RoundedCornerShape(size.corner)
    Box(
        modifier = Modifier
            .width(size.width)
            .height(size.height)
            .clip(shape)
            .background(palette.feltDark.copy(alpha = 0.65f))
            .border(2.dp, palette.accent, shape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = suit.symbol,
            color = if (suit.isRed) palette.cardRed else palette.cardPaper,
            fontSize = size.suitSize,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Faint dash on the felt, shown while the table is empty. */
@Composable
private fun EmptyTablePlaceholder(size: CardSize, modifier: Modifier = Modifier) {
    // The placeholder is 1.6 card widths wide and one card high, slightly smaller than a pair
    // slot.
    val palette = tablePalette
    Box(
        modifier = modifier.width(size.width * 1.6f).height(size.height),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "—",
            color = palette.onFeltMuted.copy(alpha = 0.5f),
            fontSize = 22.sp,
        )
    }
}

/**
 * Table card pair. A new pair fades and scales in; a leaving pair flies away towards
 * [flyTarget] instead of staying in place.
 */
@Composable
private fun TablePairView(
    pair: TablePair,
    flyTarget: Offset,
    playableIds: Set<String>,
    onCardTapped: (Card) -> Unit,
    leaving: Boolean,
    size: CardSize,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    // A live pair starts with visibleState false and targets true. AnimatedVisibility therefore
    // plays the fade and scale entrance on the pair's first composition instead of showing it at
    // once.
    if (!leaving) {
        AnimatedVisibility(
            visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
            modifier = modifier,
            enter = fadeIn(tween(220)) + scaleIn(spring(), initialScale = 0.7f),
        ) {
            PairContent(pair, size, playableIds, onCardTapped, highlighted)
        }
    } else {
        // The whole pair flies towards the taking player's seat, shrinking on the way and
        // fading out at the end of the flight.
        var launched by remember(pair) { mutableStateOf(false) }
        LaunchedEffect(pair) { launched = true }
        // The flight lasts FLY_AWAY_MS (520ms). BoutZone drops the pair after EXIT_ANIMATION_MS
        // (620ms), which leaves about 100ms after the flight ends.
        val progress by animateFloatAsState(
            targetValue = if (launched) 1f else 0f,
            animationSpec = tween(FLY_AWAY_MS, easing = FastOutSlowInEasing),
            label = "cards fly away",
        )
        PairContent(
            pair = pair,
            size = size,
            playableIds = emptySet(),
            onCardTapped = onCardTapped,
            highlighted = false,
            modifier = modifier.graphicsLayer {
                // flyTarget holds dp values, converted to pixels here. Progress 0.5 moves the pair
                // halfway to the target, in eased time.
                translationX = flyTarget.x.dp.toPx() * progress
                translationY = flyTarget.y.dp.toPx() * progress
                // The pair shrinks linearly: progress 1 gives scale 0.45, and progress 0.5 gives
                // 0.725.
                val shrink = 1f - progress * 0.55f
                scaleX = shrink
                scaleY = shrink
                // Opacity stays full until progress 0.72, then drops linearly to 0 at progress 1.
                // For example, at 0.86, (0.14 / 0.28) = 0.5 gives alpha 0.5.
                alpha = 1f - ((progress - 0.72f) / 0.28f).coerceIn(0f, 1f)
            },
        )
    }
}

/** Visual part of a pair: the attacking card, and the defending card (flip) on its lower right corner. */
@Composable
private fun PairContent(
    pair: TablePair,
    size: CardSize,
    playableIds: Set<String>,
    onCardTapped: (Card) -> Unit,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    // A card is tappable only when its id is in playableIds; the outside highlight flag only adds
    // the glow.
    val attackPlayable = pair.attack.id in playableIds
    // The box is 16dp wider and taller than a card. The defense card, aligned BottomEnd, therefore
    // sits 16dp right of and below the attack card.
    Box(
        modifier = modifier.width(size.width + 16.dp).height(size.height + 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first, so that the defending card covers it.
        PlayingCardView(
            card = pair.attack,
            modifier = Modifier.align(Alignment.TopStart),
            size = size,
            highlighted = attackPlayable || highlighted,
            markerColor = pair.attackBy?.let { playerAccent(it) },
            onClick = if (attackPlayable) { { onCardTapped(pair.attack) } } else null,
        )
        pair.defense?.let { defense ->
            // The defending card flips face up once it appears on the table.
            var landed by remember(defense.id) { mutableStateOf(false) }
            LaunchedEffect(defense.id) { landed = true }
            FlipCardView(
                card = defense,
                revealed = landed,
                modifier = Modifier.align(Alignment.BottomEnd),
                size = size,
                highlighted = defense.id in playableIds,
                markerColor = pair.defenseBy?.let { playerAccent(it) },
                onClick = if (defense.id in playableIds) { { onCardTapped(defense) } } else null,
            )
        }
    }
}

@Composable
private fun DurakControls(
    state: DurakUiState,
    onBeat: () -> Unit,
    onTake: () -> Unit,
) {
    val game = state.game
    // canPass uses the same condition as the human's throw-in role in humanRoleText. It needs the
    // PODKID or TAKE_PENDING phase, while defending needs DEFEND, so the two buttons are never
    // visible together.
    val canPass = !game.isOver &&
        (game.phase == DurakPhase.PODKID || game.phase == DurakPhase.TAKE_PENDING) &&
        DurakRules.canThrowIn(game, game.humanIndex)
    val defending = !game.isOver && game.phase == DurakPhase.DEFEND &&
        game.defenderIndex == game.humanIndex
    TableActionRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
    ) {
        AnimatedVisibility(visible = defending) {
            TableActionButton(stringResource(R.string.action_take), onTake)
        }
        AnimatedVisibility(visible = canPass) {
            // Both labels call onBeat: in TAKE_PENDING it finishes throwing in to a taking
            // defender, otherwise it ends the bout as beaten.
            TableActionButton(
                text = stringResource(
                    if (game.phase == DurakPhase.TAKE_PENDING) R.string.action_finish_throw
                    else R.string.action_beat,
                ),
                onClick = onBeat,
                primary = true,
            )
        }
    }
}

/**
 * Hand arrangement: non-trump cards first, grouped by suit, the trump suit last; within a
 * suit by ascending rank.
 */
private fun handOrder(trump: Suit): Comparator<Card> = compareBy<Card> { it.suit == trump }
    .thenBy { it.suit.ordinal }
    .thenBy { it.rank.pip }

/**
 * Offset (in dp) towards which a taken pair flies, as a fraction of the bout area's size in
 * the direction of the taking player's seat.
 */
private fun takeLandingOffset(
    seat: SeatPosition?,
    compactLayout: Boolean,
    boutWidth: Dp,
    boutHeight: Dp,
): Offset {
    // With no exit seat, the pair drops downward by 35% of the height. The returned values are dp
    // numbers that TablePairView turns into pixels.
    if (seat == null) return Offset(0f, boutHeight.value * 0.35f)
    // In the compact layout, every non-bottom seat, including LEFT and RIGHT, flies straight up by
    // 65% of the height. BOTTOM falls through to the when below.
    if (compactLayout && seat != SeatPosition.BOTTOM) {
        // In the compact layout every seat other than the bottom one gets a shorter upward shift.
        return Offset(0f, -(boutHeight.value * 0.65f))
    }
    // Vertical seats move 72% of the height and side seats 48% of the width. For example, a
    // 400dp-high area sends a TOP pair to (0, −288).
    return when (seat) {
        SeatPosition.TOP -> Offset(0f, -(boutHeight.value * 0.72f))
        SeatPosition.BOTTOM -> Offset(0f, boutHeight.value * 0.72f)
        SeatPosition.LEFT -> Offset(-(boutWidth.value * 0.48f), 0f)
        SeatPosition.RIGHT -> Offset(boutWidth.value * 0.48f, 0f)
    }
}
