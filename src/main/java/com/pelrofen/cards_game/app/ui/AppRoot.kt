/*
 * Top-level composable that hosts one NavHost routing between the menu, progress, rules, settings,
 * setup, game and results screens. Settings and progress come from the caller, and every change
 * goes back out through the callbacks, so nothing here keeps its own copy. A game starts either
 * through the setup screen or directly, depending on the module's usesDifficulty flag. When a game
 * finishes, its result is recorded and the reward is packed into the results route. The results
 * destination then unpacks those arguments by the names declared below, so the Routes builders
 * must supply the same names.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pelrofen.cards_game.app.catalog.GamesCatalog
import com.pelrofen.cards_game.app.catalog.RulesCatalog
import com.pelrofen.cards_game.app.progress.Achievements
import com.pelrofen.cards_game.app.progress.GameReward
import com.pelrofen.cards_game.app.progress.PlayerProgress
import com.pelrofen.cards_game.app.progress.Ranks
import com.pelrofen.cards_game.app.settings.AppSettings
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult

@Composable
fun AppRoot(
    settings: AppSettings,
    onSettingsChange: (AppSettings) -> Unit,
    progress: PlayerProgress,
    onRecordResult: (gameId: String, result: GameResult) -> GameReward,
    onResetProgress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberNavController keeps the back stack across recompositions, and every navigate and pop
    // below goes through this single controller.
    val nav = rememberNavController()

    // Games with a difficulty go through the setup screen first; the others
    // start straight away with the saved difficulty and player count.
    val startGame: (String) -> Unit = { gameId ->
        val module = GamesCatalog.module(gameId)
        if (module.usesDifficulty) {
            // Only the game id travels in this route; the difficulty and player count are chosen
            // on the setup screen.
            nav.navigate(Routes.setup(gameId))
        } else {
            // The saved player count may not fit this module, but the game destination clamps it
            // to module.playerCounts.
            nav.navigate(Routes.game(gameId, settings.difficulty, settings.playerCount))
        }
    }

    // Record the result on the way to the results screen; the returned
    // reward is shown there.
    val recordAndShowResult: (String, GameResult) -> Unit = { gameId, result ->
        val reward = onRecordResult(gameId, result)
        nav.navigate(Routes.results(gameId, result, reward)) {
            // Without inclusive, popUpTo keeps the menu and removes everything above it, such as
            // setup, rules and the finished game. Back from results therefore lands on the menu,
            // not in the ended game.
            popUpTo(Routes.MENU)
        }
    }

    // The popUpTo and popBackStack calls name Routes.MENU as well, so those pops find this
    // destination.
    NavHost(navController = nav, startDestination = Routes.MENU, modifier = modifier) {
        // The menu is the start destination and takes no arguments.
        composable(Routes.MENU) {
            MainMenuScreen(
                modules = GamesCatalog.modules,
                progress = progress,
                onOpenGame = { startGame(it.id) },
                onOpenRules = { nav.navigate(Routes.rules(it.id)) },
                onOpenProgress = { nav.navigate(Routes.PROGRESS) },
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                modifier = Modifier.safeDrawingPadding(),
            )
        }
        // Reset only calls onResetProgress, and this screen shows whatever progress the caller
        // passes in on the next recomposition.
        composable(Routes.PROGRESS) {
            ProgressScreen(
                progress = progress,
                onBack = { nav.popBackStack() },
                onReset = onResetProgress,
                modifier = Modifier.safeDrawingPadding(),
            )
        }
        // The game id is read back under the name "game"; a missing argument becomes an empty
        // string before the catalog lookup.
        composable(
            route = Routes.RULES,
            arguments = listOf(navArgument("game") { type = NavType.StringType }),
        ) { entry ->
            val module = GamesCatalog.module(entry.arguments?.getString("game") ?: "")
            // Starting from rules goes through startGame, so the game is pushed on top of the
            // rules entry. The popUpTo(MENU) on finishing later clears both.
            RulesScreen(
                gameTitle = stringResource(module.titleRes),
                rules = RulesCatalog.rules(module.id),
                onStart = { startGame(module.id) },
                onBack = { nav.popBackStack() },
                modifier = Modifier.safeDrawingPadding(),
            )
        }
        composable(Routes.SETTINGS) {
            // Each edit goes straight to onSettingsChange; the screen receives the updated
            // settings on the next recomposition.
            SettingsScreen(
                settings = settings,
                onChange = onSettingsChange,
                onBack = { nav.popBackStack() },
                modifier = Modifier.safeDrawingPadding(),
            )
        }
        composable(
            route = Routes.SETUP,
            arguments = listOf(navArgument("game") { type = NavType.StringType }),
        ) { entry ->
            val module = GamesCatalog.module(entry.arguments?.getString("game") ?: "")
            // The table layout is saved as soon as it changes. onStart saves the chosen difficulty
            // and player count before navigating, so later direct starts and setups reuse them.
            SetupScreen(
                title = stringResource(module.titleRes),
                showDifficulty = module.usesDifficulty,
                initialDifficulty = settings.difficulty,
                initialPlayerCount = closestPlayerCount(settings.playerCount, module.playerCounts),
                playerCounts = module.playerCounts,
                tableLayout = settings.tableLayout,
                onTableLayoutChange = {
                    onSettingsChange(settings.copy(tableLayout = it))
                },
                onStart = { difficulty, players ->
                    onSettingsChange(settings.copy(difficulty = difficulty, playerCount = players))
                    nav.navigate(Routes.game(module.id, difficulty, players))
                },
                onBack = { nav.popBackStack() },
                modifier = Modifier.safeDrawingPadding(),
            )
        }
        // Difficulty travels as its ordinal Int, and players as a plain Int.
        composable(
            route = Routes.GAME,
            arguments = listOf(
                navArgument("game") { type = NavType.StringType },
                navArgument("difficulty") { type = NavType.IntType },
                navArgument("players") { type = NavType.IntType },
            ),
        ) { entry ->
            val gameId = entry.arguments?.getString("game") ?: ""
            val module = GamesCatalog.module(gameId)
            // Missing arguments fall back to the saved settings; the player
            // count is clamped to the counts the module allows.
            val difficulty = Difficulty.fromOrdinal(
                entry.arguments?.getInt("difficulty") ?: settings.difficulty.ordinal,
            )
            // Clamping picks the nearest allowed count: saved 5 with allowed [2, 3, 4] gives 4. On
            // a tie minByOrNull keeps the first match, so 3 with [2, 4] gives 2. An empty allowed
            // list returns the value unchanged.
            val players = closestPlayerCount(
                entry.arguments?.getInt("players") ?: settings.playerCount,
                module.playerCounts,
            )
            // onExit pops back to the menu without removing it, because the second argument is
            // false. onShowRules pushes rules above the game entry, which stays on the back stack.
            GameDestination(
                module = module,
                difficulty = difficulty,
                players = players,
                settings = settings,
                onExit = { nav.popBackStack(Routes.MENU, false) },
                onFinished = { result ->
                    recordAndShowResult(gameId, result)
                },
                onShowRules = { nav.navigate(Routes.rules(gameId)) },
            )
        }
        // The whole result and reward are carried as flat route arguments, and the GameResult is
        // rebuilt from them below. "bouts" maps to rounds and "taken" to cardsTaken.
        composable(
            route = Routes.RESULTS,
            arguments = listOf(
                navArgument("game") { type = NavType.StringType },
                navArgument("difficulty") { type = NavType.IntType },
                navArgument("outcome") { type = NavType.IntType },
                navArgument("opponents") { type = NavType.IntType },
                navArgument("bouts") { type = NavType.IntType },
                navArgument("taken") { type = NavType.IntType },
                navArgument("seconds") { type = NavType.IntType },
                navArgument("coins") { type = NavType.IntType },
                navArgument("unlocked") { type = NavType.StringType },
                navArgument("rankUp") { type = NavType.IntType },
            ),
        ) { entry ->
            val args = entry.arguments
            val gameId = args?.getString("game") ?: ""
            val module = GamesCatalog.module(gameId)
            // An outcome index outside GameOutcome.entries falls back to WIN. A missing opponents
            // count defaults to playerCount minus one, so 4 saved players gives 3.
            val result = GameResult(
                outcome = GameOutcome.entries.getOrElse(args?.getInt("outcome") ?: 0) {
                    GameOutcome.WIN
                },
                difficulty = Difficulty.fromOrdinal(
                    args?.getInt("difficulty") ?: settings.difficulty.ordinal,
                ),
                opponents = args?.getInt("opponents") ?: (settings.playerCount - 1),
                rounds = args?.getInt("bouts") ?: 0,
                cardsTaken = args?.getInt("taken") ?: 0,
                seconds = args?.getInt("seconds") ?: 0,
            )
            val coinsEarned = args?.getInt("coins") ?: 0
            val unlocked = args?.getString("unlocked") ?: ""
            // unlocked is a comma-separated list of achievement ids, where empty or "-" means
            // none. Ids that Achievements.byId does not know are dropped by mapNotNull: "a,b" with
            // only "a" known yields one title.
            val earned = if (unlocked.isEmpty() || unlocked == "-") {
                emptyList()
            } else {
                unlocked.split(',').mapNotNull { Achievements.byId(it)?.title }
            }
            // rankUp is a 0/1 flag. The title shown is the one Ranks.current computes from the
            // progress passed in now; the route does not carry a title.
            val rankUp = (args?.getInt("rankUp") ?: 0) == 1
            // Play again goes through startGame, so games that use difficulty return to setup
            // instead of restarting directly.
            ResultsScreen(
                gameTitleRes = module.titleRes,
                result = result,
                showDifficulty = module.usesDifficulty,
                roundsLabelRes = ResultLabels.rounds(gameId),
                cardsLabelRes = ResultLabels.cards(gameId),
                rewardCoins = coinsEarned,
                unlockedTitles = earned,
                rankUpTitle = Ranks.current(progress).title.takeIf { rankUp },
                onPlayAgain = { startGame(gameId) },
                onMenu = { nav.popBackStack(Routes.MENU, false) },
                modifier = Modifier.safeDrawingPadding(),
            )
        }
    }
}

/** Keeps a stored player count valid for a module's allowed set. */
private fun closestPlayerCount(value: Int, allowed: List<Int>): Int =
    allowed.minByOrNull { kotlin.math.abs(it - value) } ?: value
