/*
 * Builds the shared card-table screen in Compose: a full-screen felt with a header, a status line,
 * a weighted center area for the game, and a controls-and-hand band. TableScreen measures its
 * height and, below TableMetrics.compactHeight, publishes a cramped flag through LocalCompactTable
 * that SeatRingAround and HandRow read to shrink themselves. The header's overflow menu opens a
 * dialog whose choice is written back through LocalTableLayout.onChange, and SeatRing reads that
 * same layout to pick one of two opponent arrangements. HandRow spaces, overlaps or scrolls the
 * player's cards and hands each one to DealtHandCard, which plays a staggered deal-in animation
 * once per card id.
 */
package com.pelrofen.cards_game.core.ui

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.SeatPosition
import com.pelrofen.cards_game.ui.theme.tablePalette

/** When the hand overlaps, cards stay at least this fraction of a card width apart. */
private const val MIN_OVERLAP_RATIO = .42f
/**
 * The single table UI shared by every game.
 *
 * From top to bottom: a header with [info] and the overflow menu, the [status] line,
 * the [table] area taking all remaining space, then [controls] and [hands]
 * (side by side on short screens, stacked otherwise).
 *
 * @param info permanent score/status content shown in the header
 * @param status the live status line
 * @param hands the whole hand band — caller composes
 * @param controls the game controls shown beside or above the hand
 * @param table the per-game center content
 */
@Composable
fun TableScreen(
    info: @Composable RowScope.() -> Unit,
    status: String,
    hands: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onShowRules: (() -> Unit)? = null,
    onRestart: (() -> Unit)? = null,
    onExit: (() -> Unit)? = null,
    table: @Composable () -> Unit,
) {
    // Read before BoxWithConstraints so the layout dialog below, which sits outside the box, can
    // use the current layout and its onChange.
    val tableLayout = LocalTableLayout.current
    // Set only by the header's table-layout menu item; cleared by either a selection or a
    // dismissal of the dialog.
    var showLayoutDialog by remember { mutableStateOf(false) }
    // Called on every composition, but its effect re-runs only when orientation or the view
    // changes.
    ImmersiveInLandscape()
    // BoxWithConstraints exposes maxHeight, which is the only input to the cramped decision.
    BoxWithConstraints(modifier.fillMaxSize().tableFelt()) {
        // short screens switch the whole table to its compact layout
        val cramped = maxHeight < TableMetrics.compactHeight
        // Every descendant, including caller-supplied info, table, hands and controls, sees the
        // same cramped value through LocalCompactTable.
        CompositionLocalProvider(LocalCompactTable provides cramped) {
            // Safe-drawing insets keep the header and hand clear of system bars and cutouts; the
            // felt background itself still fills the whole screen.
            Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                // ── permanent info bar ──
                TableHeader(
                    cramped = cramped, status = status, info = info,
                    onLayoutClick = { showLayoutDialog = true },
                    onShowRules = onShowRules, onRestart = onRestart, onExit = onExit,
                )

                // ── status banner + game table area ──
                if (!cramped) StatusBanner(status, Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp))
                // weight(1f) gives the table whatever height is left after the header, banner,
                // controls and hands are measured, so a tall hand shrinks the table rather than
                // the reverse.
                Box(
                    Modifier.fillMaxWidth().weight(1f)
                        .padding(horizontal = 8.dp, vertical = if (cramped) 2.dp else 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    table()
                }

                // ── hand + controls: side by side when cramped, stacked otherwise ──
                if (cramped) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The hand takes all width left after the fixed-width controls column.
                        Box(Modifier.weight(1f)) { hands() }
                        // Controls get a fixed width here so the hand's width is predictable for
                        // HandRow's overlap math.
                        Box(Modifier.width(TableMetrics.compactControlsWidth)) { controls() }
                    }
                } else {
                    // Stacked order puts controls directly above the hand.
                    controls()
                    hands()
                }
            }
        }
    }
    // Choosing an option first hands it to the layout owner, then closes the dialog; dismissing
    // closes it without changing anything.
    if (showLayoutDialog) {
        TableLayoutDialog(
            layout = tableLayout.layout,
            onSelect = { tableLayout.onChange(it); showLayoutDialog = false },
            onDismiss = { showLayoutDialog = false },
        )
    }
}

/**
 * Lays out the header as three parts: a scrollable info strip that takes the spare width, the
 * status text only when cramped, and the overflow menu at the end.
 */
@Composable
private fun TableHeader(
    cramped: Boolean,
    status: String,
    info: @Composable RowScope.() -> Unit,
    onLayoutClick: () -> Unit,
    onShowRules: (() -> Unit)?,
    onRestart: (() -> Unit)?,
    onExit: (() -> Unit)?,
) {
    val colors = tablePalette
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = if (cramped) 5.dp else 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) plus horizontal scrolling lets long info content scroll in place instead of
        // pushing the status and menu off screen.
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { info() }
        // only the compact header shows the status inline; otherwise TableScreen
        // shows it in a banner below the header
        if (cramped) {
            // Capped at 200.dp and one ellipsized line so a long status can never squeeze the info
            // strip or the menu.
            Text(
                status,
                modifier = Modifier.padding(horizontal = 8.dp).widthIn(max = 200.dp),
                color = colors.onFeltMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The menu appears only if at least one of the three callbacks is non-null, so with
            // all three null the table-layout item is not reachable either.
            if (onShowRules != null || onRestart != null || onExit != null) {
                // The menu content receives dismiss, and every item calls it before running its
                // own action.
                TableOverflowMenu { dismiss ->
                    TableMenuItem(stringResource(R.string.settings_table_layout), Icons.Default.Settings) {
                        // Each item closes the menu with dismiss before its own action.
                        dismiss(); onLayoutClick()
                    }
                    if (onShowRules != null) {
                        TableMenuItem(stringResource(R.string.action_rules), Icons.Default.Info) {
                            dismiss(); onShowRules()
                        }
                    }
                    if (onRestart != null) {
                        TableMenuItem(stringResource(R.string.action_restart), Icons.Default.Refresh) {
                            dismiss(); onRestart()
                        }
                    }
                    if (onExit != null) {
                        TableMenuItem(stringResource(R.string.action_exit), Icons.AutoMirrored.Filled.ExitToApp) {
                            dismiss(); onExit()
                        }
                    }
                }
            }
        }
    }
}

/** Picks how the opponent ring is arranged (Settings → Table layout). */
@Composable
private fun TableLayoutDialog(
    layout: TableLayout,
    onSelect: (TableLayout) -> Unit,
    onDismiss: () -> Unit,
) {
    // AlertDialog with no dismiss button; the confirm button only closes it.
    val colors = tablePalette
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_table_layout)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Options are listed in enum declaration order; tapping a row selects it at once
                // via onSelect, with no separate confirm step.
                TableLayout.entries.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onSelect(option) }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(option.titleRes), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(stringResource(option.hintRes), fontSize = 11.sp)
                        }
                        // The check mark marks the layout that was current when the dialog was
                        // composed.
                        if (option == layout) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = colors.accent)
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_continue)) } },
    )
}

/**
 * Seats the opponents and lets [center] own the rest of the felt:
 * - [TableLayout.AROUND]: opponents sit at the edge of their seat position and the
 *   center is padded away from the occupied left/top/right edges.
 * - [TableLayout.COMPACT]: opponents share a single row at the top and the center
 *   fills the rest.
 *
 * @param players all seats, including human ones (filtered out here)
 * @param nameOf display name for an opponent
 * @param roleOf role badge for an opponent
 * @param visibleHandOf the cards of an opponent's hand that are shown
 * @param valueOf an optional value label for an opponent
 * @param center composes the per-game content into the gap between the seats
 */
@Composable
fun SeatRing(
    players: List<Player>,
    activePlayerId: Int?,
    thinkingPlayerId: Int?,
    nameOf: @Composable (Player) -> String,
    roleOf: (Int) -> SeatRole,
    visibleHandOf: (Int) -> List<Card>? = NoVisibleHand,
    valueOf: (Int) -> String? = NoSeatValue,
    modifier: Modifier = Modifier,
    center: @Composable () -> Unit,
) {
    // Both branches receive the same arguments; only the arrangement of the seats and the center
    // differs.
    when (LocalTableLayout.current.layout) {
        TableLayout.AROUND -> SeatRingAround(
            players, activePlayerId, thinkingPlayerId, nameOf, roleOf, visibleHandOf, valueOf, modifier, center,
        )
        TableLayout.COMPACT -> SeatRingCompact(
            players, activePlayerId, thinkingPlayerId, nameOf, roleOf, visibleHandOf, valueOf, modifier, center,
        )
    }
}

@Composable
private fun SeatRingAround(
    players: List<Player>,
    activePlayerId: Int?,
    thinkingPlayerId: Int?,
    nameOf: @Composable (Player) -> String,
    roleOf: (Int) -> SeatRole,
    visibleHandOf: (Int) -> List<Card>?,
    valueOf: (Int) -> String?,
    modifier: Modifier,
    center: @Composable () -> Unit,
) {
    // Human players are dropped, so no seat is ever drawn for them here.
    val opponents = players.filter { !it.isHuman }

    // Each seat position becomes an alignment inside the full-size Box below, which places the
    // opponent against that edge.
    fun seatAligner(seat: SeatPosition): Alignment = when (seat) {
        SeatPosition.TOP -> Alignment.TopCenter
        SeatPosition.LEFT -> Alignment.CenterStart
        SeatPosition.RIGHT -> Alignment.CenterEnd
        SeatPosition.BOTTOM -> Alignment.BottomCenter
    }

    // With the cramped table, side seats use the dense width and the top reserve uses the dense
    // height.
    val compact = LocalCompactTable.current
    val sideSeatWidth = if (compact) SeatSizes.denseWidth else SeatSizes.compactWidth
    val topSeatReserve = if (compact) SeatSizes.denseHeight else SeatSizes.seatHeight
    // A reserve is non-zero only if some opponent actually occupies that side; with one LEFT
    // opponent, for example, the center is inset by the side seat width plus SeatSizes.gap on the
    // left and by 0.dp on the right.
    val leftReserve = if (opponents.any { it.seat == SeatPosition.LEFT })
        sideSeatWidth + SeatSizes.gap else 0.dp
    val rightReserve = if (opponents.any { it.seat == SeatPosition.RIGHT })
        sideSeatWidth + SeatSizes.gap else 0.dp
    // The top reserve follows the same rule but uses a seat height, since a top seat takes
    // vertical space.
    val topReserve = if (opponents.any { it.seat == SeatPosition.TOP })
        topSeatReserve + SeatSizes.gap else 0.dp
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Seats are composed before the center box, so where they overlap, the center content is
        // drawn above the seats.
        opponents.forEach { opponent ->
            OpponentSeat(
                name = nameOf(opponent),
                cardCount = opponent.cardCount,
                role = roleOf(opponent.id),
                isActive = activePlayerId == opponent.id,
                isThinking = thinkingPlayerId == opponent.id,
                accent = playerAccent(opponent.id),
                visibleHand = visibleHandOf(opponent.id),
                valueLabel = valueOf(opponent.id),
                modifier = Modifier.align(seatAligner(opponent.seat)),
                compact = opponent.seat != SeatPosition.TOP,
            )
        }
        // The padding is what keeps the center out of the left, top and right bands that occupied
        // seats use.
        Box(
            Modifier.fillMaxSize().padding(start = leftReserve, top = topReserve, end = rightReserve),
            contentAlignment = Alignment.Center,
        ) {
            center()
        }
    }
}

@Composable
private fun SeatRingCompact(
    players: List<Player>,
    activePlayerId: Int?,
    thinkingPlayerId: Int?,
    nameOf: @Composable (Player) -> String,
    roleOf: (Int) -> SeatRole,
    visibleHandOf: (Int) -> List<Card>?,
    valueOf: (Int) -> String?,
    modifier: Modifier,
    center: @Composable () -> Unit,
) {
    val opponents = players.filter { !it.isHuman }
    // A Column puts all opponents in one top row, and the center takes the remaining height
    // through weight(1f).
    Column(modifier.fillMaxSize()) {
        // spacedBy with CenterHorizontally keeps a fixed gap between seats and centers the whole
        // group.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SeatSizes.gap, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every opponent here is drawn compact, whatever its seat position.
            opponents.forEach { opponent ->
                OpponentSeat(
                    name = nameOf(opponent),
                    cardCount = opponent.cardCount,
                    role = roleOf(opponent.id),
                    isActive = activePlayerId == opponent.id,
                    isThinking = thinkingPlayerId == opponent.id,
                    accent = playerAccent(opponent.id),
                    visibleHand = visibleHandOf(opponent.id),
                    valueLabel = valueOf(opponent.id),
                    compact = true,
                )
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            center()
        }
    }
}

/**
 * The player's own hand: ONE overlapping row that shrinks to fit, scrolling only when
 * even the tightest overlap doesn't fit. [playableIds] lit up (empty = nothing dimmed),
 * [selectedIds] lifted; tap emits [onCardTapped]. [order] sorts display only.
 */
@Composable
fun HandRow(
    cards: List<Card>,
    playableIds: Set<String>,
    selectedIds: Set<String>,
    onCardTapped: (Card) -> Unit,
    modifier: Modifier = Modifier,
    order: Comparator<Card>? = null,
    label: String? = null,
) {
    val colors = tablePalette
    // Sorting makes a new list for display only; card indices and stagger delays below follow this
    // sorted order.
    val sorted = if (order != null) cards.sortedWith(order) else cards
    val compact = LocalCompactTable.current
    // The card size follows the cramped flag from TableScreen.
    val size = if (compact) CardSize.HAND_COMPACT else CardSize.HAND
    Column(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (compact) 2.dp else 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label is hidden in the compact table to save height.
        if (label != null && !compact) {
            Text(label, color = colors.onFeltMuted, modifier = Modifier.padding(bottom = 4.dp))
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val gap = 6.dp
            val n = sorted.size
            // With no overlap each card takes its own width plus the 6.dp gap, so rowWidth equals
            // natural; an empty hand still gets a row one card wide.
            val exposed = size.width + gap
            val natural = size.width * n + gap * (n - 1).coerceAtLeast(0)
            // ONE row, always: cards keep natural spacing while they fit, then
            // overlap down to MIN_OVERLAP_RATIO of a card width; the row scrolls
            // horizontally only if it still overflows.
            val overlap = n > 1 && natural > maxWidth
            // Example with a 60.dp card and five cards: natural is 324.dp. At 400.dp available the
            // slot stays 66.dp; at 240.dp the slot is (240-60)/4 = 45.dp and the row fits exactly;
            // at 120.dp, 15.dp is below the 25.2.dp floor, so the slot becomes 25.2.dp.
            val slot = when {
                n <= 1 || !overlap -> exposed
                else -> ((maxWidth - size.width) / (n - 1)).coerceAtLeast(size.width * MIN_OVERLAP_RATIO)
            }
            // The last card shows in full and each earlier card advances by one slot; in the
            // 120.dp case this gives 160.8.dp.
            val rowWidth = size.width + slot * (n - 1).coerceAtLeast(0)
            // Scrolling is enabled only when even the floor overlap overflows, as in the 160.8.dp
            // > 120.dp case.
            val scrolling = rowWidth > maxWidth
            Box(
                Modifier.fillMaxWidth()
                    .then(if (scrolling) Modifier.horizontalScroll(rememberScrollState()) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // Extra height of SELECT_LIFT leaves room because unselected cards sit lower by
                // that amount while selected ones sit at the top edge.
                Box(
                    Modifier.width(rowWidth).height(size.height + SELECT_LIFT),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // key(card.id) ties each card's remembered animation state to its id, so
                    // re-sorting or removing cards does not replay the deal for cards already
                    // shown; only new ids animate in.
                    sorted.forEachIndexed { index, card ->
                        key(card.id) {
                            val selected = card.id in selectedIds
                            val playable = card.id in playableIds
                            // Cards are dimmed only when a non-empty playable set leaves them out
                            // and they are not selected; an empty set dims nothing.
                            DealtHandCard(
                                card = card,
                                size = size,
                                playable = playable,
                                selected = selected,
                                dimmed = playableIds.isNotEmpty() && !playable && !selected,
                                index = index,
                                offsetX = slot * index,
                                offsetY = if (selected) 0.dp else SELECT_LIFT,
                                onTap = onCardTapped,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A hand card dealt in with a per-card sweep (fade + scale + slide, staggered). */
@Composable
private fun DealtHandCard(
    card: Card,
    size: CardSize,
    playable: Boolean,
    selected: Boolean,
    dimmed: Boolean,
    index: Int,
    offsetX: Dp,
    offsetY: Dp,
    onTap: (Card) -> Unit,
) {
    // Starting at false with target true makes AnimatedVisibility run the enter transition on
    // first composition; remember keeps it at true afterwards, so the deal plays once per card.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    // Example: the fifth card, at index 4, waits 4 × 55 = 220 ms before its animation starts.
    val delay = index * DEAL_STAGGER_MS
    // Selected or playable cards get zIndex 1 so they draw above overlapping neighbours; the rest
    // keep composition order, later cards on top.
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = Modifier.offset(offsetX, offsetY).zIndex(if (selected || playable) 1f else 0f),
        enter = fadeIn(animationSpec = tween(200, delayMillis = delay)) +
            scaleIn(animationSpec = tween(240, delayMillis = delay), initialScale = .7f) +
            slideInVertically(animationSpec = tween(240, delayMillis = delay), initialOffsetY = { full -> -full / 3 }),
        label = "dealt card",
    ) {
        // Only playable cards receive a click handler; selected cards that are not playable get
        // null.
        PlayingCardView(
            card = card,
            size = size,
            highlighted = playable,
            dimmed = dimmed,
            onClick = if (playable) ({ onTap(card) }) else null,
        )
    }
}

/**
 * Delay added per card index to the deal-in animation, in milliseconds.
 */
private const val DEAL_STAGGER_MS = 55
/**
 * Vertical offset of unselected cards, and the amount a selected card rises.
 */
private val SELECT_LIFT = 6.dp

/** Hides the system bars while the screen is in landscape; shows them again otherwise and on dispose. */
@Composable
private fun ImmersiveInLandscape() {
    // Reading LocalConfiguration recomposes on rotation, which changes the effect key below.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val view = LocalView.current
    // When orientation or the view changes, the previous effect is disposed first, which shows the
    // bars, and then the new one hides them again if still in landscape.
    DisposableEffect(landscape, view) {
        // If the view's context is not an Activity, controller is null and every call below is
        // skipped.
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        if (landscape) {
            // With this behavior, a swipe from the edge brings the bars back only briefly.
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
        // Leaving composition always restores the system bars, so screens composed later do not
        // inherit the hidden state.
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
