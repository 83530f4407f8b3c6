/*
 * Renders the end-of-game summary for the app's card games: a headline chosen from the outcome,
 * the game's name, a card of statistics, an optional rewards card and two navigation buttons. The
 * caller passes the GameResult plus string resource ids for the game title and for the rounds and
 * cards labels, so each game can word those rows its own way. StatRow lays out each label and
 * value line, while resultTitle and difficultyLabel map the game enums to string resources. The
 * screen keeps no state beyond its scroll position, and both actions go back to the caller through
 * the onPlayAgain and onMenu callbacks.
 */
package com.pelrofen.cards_game.app.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.TableTextButton
import com.pelrofen.cards_game.core.ui.tableFelt
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Result screen: shows the outcome of a finished game, its statistics
 * and any rewards earned.
 */
@Composable
fun ResultsScreen(
    @StringRes gameTitleRes: Int,
    result: GameResult,
    showDifficulty: Boolean,
    @StringRes roundsLabelRes: Int,
    @StringRes cardsLabelRes: Int,
    rewardCoins: Int = 0,
    unlockedTitles: List<Int> = emptyList(),
    rankUpTitle: Int? = null,
    onPlayAgain: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once here and reused for every text colour and tinted background on this screen.
    val palette = tablePalette
    // Because padding comes after verticalScroll, the 24/28 dp inset sits inside the scrolled
    // content and moves with it, so long result lists stay reachable on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .tableFelt()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The headline string comes from resultTitle, which maps each of the three outcomes to its
        // own title.
        Text(
            text = stringResource(resultTitle(result.outcome)),
            color = palette.accent,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(gameTitleRes),
            color = palette.onFeltMuted,
            fontSize = 14.sp,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(palette.feltDark.copy(alpha = 0.45f))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Lets games without difficulty levels hide this row; result.difficulty is only looked
            // up when the flag is true.
            if (showDifficulty) {
                StatRow(
                    stringResource(R.string.results_difficulty),
                    stringResource(difficultyLabel(result.difficulty)),
                )
            }
            StatRow(stringResource(R.string.results_opponents), result.opponents.toString())
            StatRow(stringResource(roundsLabelRes), result.rounds.toString())
            StatRow(stringResource(cardsLabelRes), result.cardsTaken.toString())
            // Splits the duration with integer division and remainder. For example, seconds = 125
            // passes 125 / 60 = 2 and 125 % 60 = 5 as the two format arguments of
            // results_time_value.
            StatRow(
                stringResource(R.string.results_time),
                stringResource(R.string.results_time_value, result.seconds / 60, result.seconds % 60),
            )
        }

        // Draws the tinted rewards card only when at least one of its lines would appear, so a
        // game with no coins, no titles and no rank-up shows no empty box. A negative rewardCoins
        // counts the same as zero.
        if (rewardCoins > 0 || unlockedTitles.isNotEmpty() || rankUpTitle != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.accent.copy(alpha = 0.16f))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (rewardCoins > 0) {
                    Text(
                        text = stringResource(R.string.results_reward, rewardCoins),
                        color = palette.accent,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // rankUpTitle and each unlockedTitles entry are string resource ids. Each is
                // resolved first and then inserted into its wrapping sentence. The lines appear in
                // this order: coins, then rank-up, then each achievement.
                rankUpTitle?.let {
                    Text(
                        text = stringResource(R.string.results_rank_up, stringResource(it)),
                        color = palette.onFelt,
                        fontSize = 13.sp,
                    )
                }
                unlockedTitles.forEach {
                    Text(
                        text = stringResource(R.string.results_achievement_unlocked, stringResource(it)),
                        color = palette.onFelt,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // The top padding adds 8 dp on top of the column's 10 dp spacing, which sets the buttons
        // apart from the cards above.
        TableActionButton(
            text = stringResource(R.string.action_play_again),
            onClick = onPlayAgain,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            primary = true,
        )
        TableTextButton(text = stringResource(R.string.action_to_menu), onClick = onMenu)
    }
}

/**
 * SpaceBetween pushes the label to the left edge and the value to the right. Top alignment keeps
 * their first lines level if either one wraps.
 */
@Composable
private fun StatRow(label: String, value: String) {
    val palette = tablePalette
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = palette.onFeltMuted, fontSize = 13.sp)
        Text(value, color = palette.onFelt, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * This when is used as an expression over an enum, so it must be exhaustive. Adding a GameOutcome
 * value stops compilation until a title is mapped here.
 */
private fun resultTitle(outcome: GameOutcome): Int = when (outcome) {
    GameOutcome.WIN -> R.string.results_win_title
    GameOutcome.LOSE -> R.string.results_lose_title
    GameOutcome.DRAW -> R.string.results_draw_title
}

/**
 * Like resultTitle, this is exhaustive over Difficulty, so a new level needs its label added here
 * before the code compiles.
 */
private fun difficultyLabel(difficulty: Difficulty): Int = when (difficulty) {
    Difficulty.EASY -> R.string.difficulty_easy
    Difficulty.MEDIUM -> R.string.difficulty_medium
    Difficulty.HARD -> R.string.difficulty_hard
}
