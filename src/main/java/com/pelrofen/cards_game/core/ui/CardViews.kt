package com.pelrofen.cards_game.core.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * A single playing card face.
 *
 * It only reports taps via [onClick]; what a tap means is decided by the
 * screen wrapping it.
 *
 * @param card the card drawn.
 * @param size one of [CardSize].
 * @param highlighted draws a thicker accent border and a deeper shadow.
 * @param markerColor marker dot colour, null for unmarked.
 * @param dimmed covers the card with a translucent felt overlay.
 * @param onClick tap handler; null renders the card inert (no press feedback).
 */
@Composable
fun PlayingCardView(
    card: Card,
    modifier: Modifier = Modifier,
    size: CardSize = CardSize.HAND,
    highlighted: Boolean = false,
    dimmed: Boolean = false,
    markerColor: Color? = null,
    onClick: (() -> Unit)? = null,
) {
    val palette = tablePalette
    val shape = RoundedCornerShape(size.corner)
    // Remembered so the press state survives recomposition. It is shared with clickable below, so
    // a press drives pressScale. With a null onClick nothing emits into it, pressed stays false
    // and the card never shrinks.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = tween(durationMillis = 120, easing = FastOutSlowInEasing),
        label = "card press",
    )
    // A 0x33 alpha black, about 20% opacity, gives unhighlighted cards a faint edge.
    val borderColor = if (highlighted) palette.accent else Color(0x33000000)
    val inkColor = if (card.suit.isRed) palette.cardRed else palette.cardInk
    val faceDescription = stringResource(R.string.cd_card, card.label)

    Box(
        modifier = modifier
            .size(size.width, size.height)
            .graphicsLayer {
                // Scaling in graphicsLayer leaves the layout size unchanged, so neighbouring cards
                // do not shift while pressed. Reading pressScale inside the layer block only
                // redraws the layer each animation frame.
                scaleX = pressScale
                scaleY = pressScale
            }
            .shadow(elevation = if (highlighted) 8.dp else 3.dp, shape = shape)
            .clip(shape)
            .background(palette.cardPaper)
            .border(if (highlighted) 2.dp else 1.dp, borderColor, shape)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ) else Modifier,
            )
            .semantics { contentDescription = faceDescription },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = card.suit.symbol,
            color = inkColor,
            fontSize = size.suitSize,
            modifier = Modifier.align(Alignment.Center),
        )
        // Corner rank labels: top-left and bottom-right.
        Text(
            text = card.rank.label,
            color = inkColor,
            fontSize = size.rankSize,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 5.dp, top = 2.dp),
        )
        Text(
            text = card.rank.label,
            color = inkColor,
            fontSize = size.rankSize,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 5.dp, bottom = 2.dp),
        )
        // Marker dot in the top-end corner.
        if (markerColor != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(markerColor)
                    .border(1.dp, Color.White.copy(alpha = 0.8f), CircleShape),
            )
        }
        if (dimmed) {
            // Drawn last, so the overlay also covers the marker dot and rank labels.
            // matchParentSize does not enlarge the card.
            Box(
                Modifier
                    .matchParentSize()
                    .background(palette.feltDark.copy(alpha = 0.42f)),
            )
        }
    }
}

/**
 * Face-down card. Also used for the backs drawn by [CardStackView].
 */
@Composable
fun CardBackView(
    modifier: Modifier = Modifier,
    cardSize: CardSize = CardSize.TINY,
) {
    val palette = tablePalette
    val shape = RoundedCornerShape(cardSize.corner)
    val description = stringResource(R.string.cd_card_back)
    Box(
        modifier = modifier
            .size(cardSize.width, cardSize.height)
            .shadow(2.dp, shape)
            .clip(shape)
            .background(Brush.linearGradient(listOf(palette.cardBack, palette.cardBack.copy(alpha = 0.75f))))
            .border(1.dp, palette.cardBackAccent.copy(alpha = 0.8f), shape)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.TopStart,
    ) {
        // Dashed diagonal lines across the back, drawn without a bitmap asset.
        Canvas(Modifier.fillMaxSize().padding(5.dp)) {
            val dash = 7.dp.toPx()
            val stroke = 1.dp.toPx()
            // Each line runs at 45°, from (x, 0) to (x + height, height). Starting at -height lets
            // lines that begin left of the canvas still cross its lower-left area. For example,
            // with height 80px the first line ends at (0, 80).
            var x = -size.height
            while (x < size.width) {
                drawLine(
                    color = palette.cardBackAccent.copy(alpha = 0.55f),
                    start = Offset(x, 0f),
                    end = Offset(x + size.height, size.height),
                    strokeWidth = stroke,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
                )
                // Stepping by the dash length spaces the lines one dash apart horizontally.
                x += dash
            }
        }
    }
}

/**
 * A stack of face-down cards drawn as up to three offset back-cards plus an
 * optional count chip.
 *
 * @param count how many cards the stack represents; 0 draws no backs.
 * @param showCount whether to overlay the numeric count.
 */
@Composable
fun CardStackView(
    count: Int,
    modifier: Modifier = Modifier,
    size: CardSize = CardSize.TINY,
    showCount: Boolean = true,
) {
    // At most three backs are drawn whatever the count, and a count of 0 or below draws none. The
    // chip still shows the raw count, so 0 shows "0" and 52 shows "52".
    val backs = count.coerceIn(0, 3)
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Draw order: back-most card first so it sits behind the others.
        repeat(backs) { index ->
            val offset = (3 * (backs - 1 - index)).dp
            CardBackView(
                modifier = Modifier.padding(start = offset, top = offset),
                cardSize = size,
            )
        }
        if (showCount) {
            Text(
                text = count.toString(),
                color = tablePalette.cardPaper,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .clip(RoundedCornerShape(6.dp))
                    .background(tablePalette.feltDark.copy(alpha = 0.85f))
                    .padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * A rotation-about-Y reveal from back to face. The content swaps from the
 * back to the face once the rotation passes 90°.
 *
 * @param card the card revealed when [revealed] becomes true.
 * @param revealed drives the flip.
 * @param markerColor marker dot, same contract as [PlayingCardView].
 * @param onClick tap handler for the revealed face.
 */
@Composable
fun FlipCardView(
    card: Card,
    revealed: Boolean,
    modifier: Modifier = Modifier,
    size: CardSize = CardSize.TABLE,
    highlighted: Boolean = false,
    markerColor: Color? = null,
    onClick: (() -> Unit)? = null,
) {
    // The face ends at 180°, and the inner 180° rotation cancels that out. Other targets would
    // leave the face mirrored or tilted.
    val angle by animateFloatAsState(
        targetValue = if (revealed) 180f else 0f,
        animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing),
        label = "card flip",
    )
    val density = LocalDensity.current.density
    Box(
        modifier = modifier.graphicsLayer {
            rotationY = angle
            // cameraDistance is in pixels. Scaling it by density keeps the same perspective on
            // every screen and limits distortion near 90°.
            cameraDistance = density * 14f
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // At exactly 90° the card is edge-on, so swapping content there is not visible. Running
        // the animation in reverse swaps back to the back at the same point.
        if (angle <= 90f) {
            CardBackView(cardSize = size)
        } else {
            // Mirror the face so text reads correctly after the Y-flip.
            Box(Modifier.graphicsLayer { rotationY = 180f }, contentAlignment = Alignment.TopStart) {
                // The face gets no outer modifier and no dimmed flag. Size and placement come from
                // the flipping Box.
                PlayingCardView(
                    card = card,
                    size = size,
                    highlighted = highlighted,
                    markerColor = markerColor,
                    onClick = onClick,
                )
            }
        }
    }
}
