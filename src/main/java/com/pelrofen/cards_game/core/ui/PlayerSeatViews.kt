/*
 * Composables that draw a player's seat at the card table, plus small pills and banners for table
 * info and status. OpponentSeat first works out an animated background color and a pulsing alpha,
 * then checks LocalCompactTable. In dense mode it hands these values to DenseSeat and returns;
 * otherwise it builds the full vertical card itself. Both layouts draw cards the same way: a
 * FanOfCards when the real hand is known, else a CardStackView. Both show the role through
 * RoleChip. Every composable here reads its colors from tablePalette, so the theme sets the look
 * of all seats and pills.
 */
package com.pelrofen.cards_game.core.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Rendering of a player "seat": name, role and cards. Supports two modes:
 * full and dense. The mode is chosen via [LocalCompactTable].
 */

/** How many cards of a visible hand to fan out at most. */
private const val MAX_FAN_CARDS = 6

/** A seat showing a player's name, role (attacker / defender / podkidder) and card back stack. */
@Composable
fun OpponentSeat(
    name: String,
    cardCount: Int,
    role: SeatRole,
    isActive: Boolean,
    isThinking: Boolean,
    accent: Color? = null,
    /** The opponent's real hand. When set, shows a fan of those cards instead of the stack. */
    visibleHand: List<Card>? = null,
    /** Extra label: replaces the card count in dense mode, shown as a pill otherwise. */
    valueLabel: String? = null,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val palette = tablePalette
    // The background fades over 220 ms whenever isActive flips. It moves to a translucent accent
    // tint for the active player and to a darker felt tint for everyone else.
    val container by animateColorAsState(
        targetValue = if (isActive) palette.accent.copy(alpha = 0.22f) else palette.feltDark.copy(alpha = 0.35f),
        animationSpec = tween(220, easing = FastOutSlowInEasing),
        label = "seat highlight",
    )
    // Gentle opacity pulse while the player is "thinking" — on both seat variants.
    val pulse = rememberInfiniteTransition(label = "thinking")
    // The alpha runs from 0.6 to 1.0 in 700 ms and then back again, so one full pulse lasts 1400
    // ms. It is set up before the mode check so that both layouts get the same value.
    val alpha by pulse.animateFloat(
        initialValue = 0.6f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "thinking alpha",
    )

    // The compact table mode takes precedence over the compact parameter: when it is on, compact
    // is ignored and the seat always uses the dense width.
    if (LocalCompactTable.current) {
        // Dense mode: a compact horizontal seat (cards stack + name + count).
        DenseSeat(
            name = name,
            cardCount = cardCount,
            role = role,
            isActive = isActive,
            isThinking = isThinking,
            container = container,
            pulse = alpha,
            valueLabel = valueLabel,
            visibleHand = visibleHand,
            accent = accent,
            modifier = modifier,
        )
        // Without this early return, the full seat would also be composed under the dense one.
        return
    }

    val shape = RoundedCornerShape(14.dp)
    // The compact parameter matters only here, where it picks the narrower width for the full
    // layout.
    val seatWidth = if (compact) SeatSizes.compactWidth else SeatSizes.wideWidth
    Column(
        modifier = modifier
            .width(seatWidth)
            .clip(shape)
            .background(container)
            .border(
                width = 1.dp,
                color = if (isActive) palette.accent else palette.onFeltMuted.copy(alpha = 0.25f),
                shape = shape,
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Name row with an optional player-colored dot.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The colored dot appears only when an accent is given, so seats without a player
            // color show just the name.
            if (accent != null) PlayerDot(accent)
            Text(
                text = name,
                color = palette.onFelt,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        // Only the cards dim while thinking; the name and role stay fully opaque. Inside the
        // block, this.alpha is the layer property, while alpha is the animated value declared
        // above it.
        Box(modifier = Modifier.graphicsLayer { this.alpha = if (isThinking) alpha else 1f }) {
            // A fan of the visible hand, otherwise the stylized stack.
            if (visibleHand != null) {
                // The full seat spreads its fan at 8 dp per card. The dense seat uses 5 dp, so the
                // same hand takes less room there.
                FanOfCards(cards = visibleHand, step = 8.dp)
            } else {
                CardStackView(count = cardCount, size = CardSize.TINY)
            }
        }
        // Optional value label + role chip; omitted when there is nothing to show.
        if (valueLabel != null || role != SeatRole.NONE) {
            // This row is composed only if there is a label or a real role. That keeps an empty
            // row from adding spacing under the cards.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (valueLabel != null) ValuePill(valueLabel)
                // RoleChip draws nothing for SeatRole.NONE, so with a label and no role the row
                // holds only the pill.
                RoleChip(role)
            }
        }
    }
}

/** Compact horizontal seat used when the table is compact. */
@Composable
private fun DenseSeat(
    name: String,
    cardCount: Int,
    role: SeatRole,
    isActive: Boolean,
    isThinking: Boolean,
    container: Color,
    pulse: Float,
    valueLabel: String?,
    visibleHand: List<Card>?,
    accent: Color?,
    modifier: Modifier = Modifier,
) {
    // Same border rule as the full seat, but with a tighter corner radius and padding to suit the
    // narrow dense width.
    val palette = tablePalette
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = modifier
            .width(SeatSizes.denseWidth)
            .clip(shape)
            .background(container)
            .border(
                width = 1.dp,
                color = if (isActive) palette.accent else palette.onFeltMuted.copy(alpha = 0.25f),
                shape = shape,
            )
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Here the pulse comes in as a plain Float from OpponentSeat, not as animated state, but
        // the dimming rule is the same as in the full seat.
        Box(modifier = Modifier.graphicsLayer { this.alpha = if (isThinking) pulse else 1f }) {
            if (visibleHand != null) {
                FanOfCards(cards = visibleHand, step = 5.dp)
            } else {
                CardStackView(count = cardCount, size = CardSize.MICRO)
            }
        }
        // The weight lets this text column take whatever width is left after the cards. A long
        // name is then cut with an ellipsis rather than pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (accent != null) PlayerDot(accent, size = 5.dp)
                Text(
                    text = name,
                    color = palette.onFelt,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A label, when given, replaces the card count entirely. Without one, a seat
                // holding 7 cards shows "7".
                Text(text = valueLabel ?: "$cardCount", color = palette.onFeltMuted, fontSize = 9.sp)
                RoleChip(role)
            }
        }
    }
}

/** A small fan of the opponent's visible cards (compact). */
@Composable
private fun FanOfCards(cards: List<Card>, step: Dp) {
    // At most six cards are drawn; any beyond that are simply not shown.
    val shown = cards.take(MAX_FAN_CARDS)
    // The width fits the fan exactly: one card plus one step for each extra card. Four cards at an
    // 8 dp step need MICRO.width + 24 dp. For an empty list, (0 - 1) is raised to 0, so the box is
    // one card wide and stays empty.
    Box(
        modifier = Modifier
            .width(CardSize.MICRO.width + step * (shown.size - 1).coerceAtLeast(0))
            .height(CardSize.MICRO.height),
    ) {
        // Each card is shifted right by step × index. Later cards draw on top of earlier ones, so
        // each one covers most of the card before it.
        shown.forEachIndexed { index, card ->
            PlayingCardView(
                card = card,
                size = CardSize.MICRO,
                modifier = Modifier.offset(x = step * index),
            )
        }
    }
}

/**
 * A bold tag drawn in felt-dark text on the accent color, with the same shape and padding as
 * RoleChip, so the two sit together as a matching pair.
 */
@Composable
private fun ValuePill(text: String) {
    val palette = tablePalette
    Text(
        text = text,
        color = palette.feltDark,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(palette.accent)
            .padding(horizontal = 4.dp),
    )
}

/** Chip showing the player's current role. Hidden for [SeatRole.NONE]. */
@Composable
fun RoleChip(role: SeatRole, modifier: Modifier = Modifier) {
    val palette = tablePalette
    // Each branch pairs a localized label with a background color.
    val (label, color) = when (role) {
        SeatRole.ATTACKER -> stringResource(R.string.role_attacker) to palette.accent
        SeatRole.DEFENDER -> stringResource(R.string.role_defender) to palette.onFeltMuted
        // This role uses a 75 % accent, so it reads as related to the accent-colored role but is
        // told apart from it.
        SeatRole.PODKIDDER -> stringResource(R.string.role_podkidder) to palette.accent.copy(alpha = 0.75f)
        // Returning here ends the composable before Text, so nothing at all is laid out for NONE,
        // not even an empty chip.
        SeatRole.NONE -> return
    }
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(color)
            .padding(horizontal = 4.dp),
        color = palette.feltDark,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Compact row with trump, deck and discard info. */
@Composable
fun TableInfoStrip(
    trumpLabel: String,
    deckCount: Int,
    discardCount: Int,
    trumpText: String,
    deckText: String,
    discardText: String,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the trump pill is accented. Its caption and label are joined by a space; the other
        // two read like "deckText: 12".
        InfoPill(text = "$trumpText $trumpLabel", accent = true)
        InfoPill(text = "$deckText: $deckCount")
        InfoPill(text = "$discardText: $discardCount")
    }
}

/** A small info pill. */
@Composable
fun InfoPill(text: String, modifier: Modifier = Modifier, accent: Boolean = false) {
    // The accent flag swaps the scheme: accent background with felt-dark text, or translucent dark
    // felt with light text.
    val palette = tablePalette
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (accent) palette.accent else palette.feltDark.copy(alpha = 0.6f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = if (accent) palette.feltDark else palette.onFelt,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A status text banner. */
@Composable
fun StatusBanner(text: String, modifier: Modifier = Modifier) {
    // The half-transparent dark background lets the table show through while keeping the centered
    // status text readable.
    val palette = tablePalette
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(palette.feltDark.copy(alpha = 0.55f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = palette.onFelt,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
