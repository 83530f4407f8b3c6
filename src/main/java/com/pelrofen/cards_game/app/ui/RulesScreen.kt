/*
 * Shows a scrollable rules page for one game on the table-felt background: a back row, the game
 * title, an intro, goal and how-to-play sections, an optional bots section and a full-width start
 * button. RulesScreen turns the string resource ids held in GameRules into text and passes each
 * title and body pair to RuleSection, which splits the body into bulleted lines. Apart from the
 * remembered scroll position the screen holds no state, and leaving or starting is reported only
 * through onBack and onStart.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.app.catalog.GameRules
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.tableFelt
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Правила игры перед стартом партии, с кнопкой, которая запускает игру.
 * Тексты — строковые ресурсы.
 */
@Composable
fun RulesScreen(
    gameTitle: String,
    rules: GameRules,
    onStart: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    // Because padding comes after verticalScroll, the margins are part of the scrolled content and
    // move with it instead of staying fixed at the viewport edges.
    Column(
        modifier = modifier
            .fillMaxSize()
            .tableFelt()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.action_back),
                    tint = palette.onFelt,
                )
            }
            Text(
                text = stringResource(R.string.rules_title),
                color = palette.onFelt,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = gameTitle,
            color = palette.accent,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // The intro, goal and howToPlay fields of GameRules are resolved with stringResource, so
        // they must be string resource ids rather than ready text.
        Text(
            text = stringResource(rules.intro),
            color = palette.onFelt,
            fontSize = 14.sp,
        )

        RuleSection(stringResource(R.string.rules_goal_title), stringResource(rules.goal))
        RuleSection(stringResource(R.string.rules_how_title), stringResource(rules.howToPlay))

        // The bots section appears only when showsBots is true, and its title and body are shared
        // strings rather than per-game text.
        if (rules.showsBots) {
            RuleSection(stringResource(R.string.rules_bots_title), stringResource(R.string.rules_bots_body))
        }

        // This spacer sits between two 12dp spacedBy gaps, so the button ends up 12 + 4 + 12 =
        // 28dp below the last section.
        Spacer(Modifier.height(4.dp))
        TableActionButton(
            text = stringResource(R.string.rules_start),
            onClick = onStart,
            modifier = Modifier.fillMaxWidth(),
            primary = true,
        )
        // Below the button there are 12dp of spacing, this 12dp spacer and 12dp of bottom padding,
        // which adds up to 36dp.
        Spacer(Modifier.height(12.dp))
    }
}

/** Карточка-блок с заголовком и списком пунктов (каждая непустая строка тела — отдельный пункт с `•`). */
@Composable
private fun RuleSection(title: String, body: String) {
    val palette = tablePalette
    // The same shape is used for both clip and border, so the outline follows the rounded corners
    // of the clipped background.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.feltDark.copy(alpha = 0.45f))
            .border(1.dp, palette.onFeltMuted.copy(alpha = 0.2f), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = palette.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Each line is trimmed before the emptiness check. For example, the body "
        // First\n\nSecond\r" gives the bullets "First" and "Second", and an empty body shows only
        // the title.
        body.split('\n').map { it.trim() }.forEach { line ->
            if (line.isNotEmpty()) {
                Text("• $line", color = palette.onFelt, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}
