package com.pelrofen.cards_game.core.ui

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.pelrofen.cards_game.ui.theme.tablePalette
import kotlin.random.Random

/**
 * Felt table surface: the palette's felt brush, with soft light, weave, fibres and a
 * vignette layered behind the content.
 */
@Composable
fun Modifier.tableFelt(): Modifier {
    val palette = tablePalette
    // Fixed seed so the fibre pattern is the same every time.
    val fibres = remember {
        val rng = Random(19)
        // Offsets are fractions in 0..1 and are scaled to the current size when drawn, so the
        // pattern stretches with the surface.
        List(FIBRE_COUNT) { Offset(rng.nextFloat(), rng.nextFloat()) }
    }
    return remember(this, palette, fibres) {
        // Layers stack in call order above the felt brush, so the vignette also darkens the weave
        // and fibres.
        background(palette.feltBrush).drawBehind {
            drawSoftLight()
            drawWeave()
            drawFibres(fibres)
            drawVignette()
        }
    }
}

private const val FIBRE_COUNT = 380

/** Soft radial highlight centred toward the top. */
private fun DrawScope.drawSoftLight() {
    drawRect(
        Brush.radialGradient(
            colors = listOf(Color.White.copy(alpha = 0.055f), Color.Transparent),
            center = Offset(size.width / 2f, size.height * 0.32f),
            radius = size.maxDimension * 0.85f,
        )
    )
}

/**
 * Cross-hatched woven lines: two families of diagonal hairlines (one light, one dark).
 */
private fun DrawScope.drawWeave() {
    val step = 7.dp.toPx()
    val w = 0.7.dp.toPx()
    // A down-right line from k ends at k + height, so starting at -height covers the bottom-left
    // corner.
    var k = -size.height
    while (k < size.width) {
        drawLine(
            Color.White.copy(alpha = 0.014f),
            Offset(k, 0f), Offset(k + size.height, size.height), strokeWidth = w,
        )
        k += step
    }
    k = 0f
    // A down-left line from k ends at k - height, so k must run to width + height to reach the
    // bottom-right corner.
    while (k < size.width + size.height) {
        drawLine(
            Color.Black.copy(alpha = 0.018f),
            Offset(k, 0f), Offset(k - size.height, size.height), strokeWidth = w,
        )
        k += step
    }
}

private fun DrawScope.drawFibres(fibres: List<Offset>) {
    val r = 0.8.dp.toPx()
    val color = Color.White.copy(alpha = 0.05f)
    for (p in fibres) {
        drawCircle(color, radius = r, center = Offset(p.x * size.width, p.y * size.height))
    }
}

/** Vignette darkening toward the edges. */
private fun DrawScope.drawVignette() {
    drawRect(
        Brush.radialGradient(
            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.16f)),
            center = Offset(size.width / 2f, size.height / 2f),
            radius = Math.hypot(size.width.toDouble(), size.height.toDouble()).toFloat() / 2f,
        )
    )
}
