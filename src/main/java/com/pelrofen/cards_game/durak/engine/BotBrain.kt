/*
 * Chooses a Durak bot's move from the game state, the bot's seat and a random source. decide
 * dispatches on the phase: attack handles the opening move, throwing extra cards and the phase
 * where the defender is already taking, while defend handles beating, transferring or taking. Each
 * difficulty level turns the legal options from DurakRules into a single BotAction through its own
 * heuristics. All randomness goes through the passed Random, so a seeded generator repeats the
 * same decisions.
 */
package com.pelrofen.cards_game.durak.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.durak.model.DurakPhase
import com.pelrofen.cards_game.durak.model.DurakState
import kotlin.random.Random

/**
 * Мозг бота для дурака: выбирает ход по состоянию игры [DurakState]
 * и уровню сложности.
 */
object BotBrain {

    /**
     * PODKID and TAKE_PENDING reuse attack with opening = false, so the bot may pass with Beat;
     * GAME_OVER simply yields Beat.
     */
    fun decide(state: DurakState, playerId: Int, random: Random): BotAction =
        when (state.phase) {
            DurakPhase.ATTACK -> attack(state, playerId, random, opening = true)
            DurakPhase.PODKID, DurakPhase.TAKE_PENDING -> attack(state, playerId, random, opening = false)
            DurakPhase.DEFEND -> defend(state, playerId, random)
            DurakPhase.GAME_OVER -> BotAction.Beat
        }

    private fun attack(state: DurakState, botId: Int, rng: Random, opening: Boolean): BotAction {
        val options = DurakRules.attackOptions(state, botId)
        // With no legal card, even an opening attack turns into Beat.
        if (options.isEmpty()) return BotAction.Beat
        val trump: Suit = state.trumpSuit
        val trumpsHeld = state.player(botId).hand.count { it.suit == trump }
        val deckEmpty = state.deck.isEmpty()
        val bestNonTrump = options.firstOrNull { it.suit != trump }
        val defenderLeft = state.player(state.defenderIndex).cardCount
        // In TAKE_PENDING every level first throws a non-trump card if it has one, before any
        // other rule.
        val forcedTake = state.phase == DurakPhase.TAKE_PENDING

        // A null choice means passing; an opening null is replaced below by the first option.
        val choice = when (state.difficulty) {
            Difficulty.EASY -> {
                // С вероятностью 55% подкидывает случайную карту.
                val wantThrow = rng.nextFloat() < 0.55f
                when {
                    forcedTake && bestNonTrump != null -> bestNonTrump
                    !opening && !wantThrow -> null
                    else -> options.random(rng)
                }
            }
            Difficulty.MEDIUM -> {
                when {
                    forcedTake && bestNonTrump != null -> bestNonTrump
                    opening -> options.first()
                    // MEDIUM throws a non-trump of queen rank or lower only while the defender
                    // holds at least two cards, so a defender with one card gets nothing this way.
                    bestNonTrump != null && bestNonTrump.rank.pip <= Rank.QUEEN.pip && defenderLeft >= 2 -> bestNonTrump
                    deckEmpty && bestNonTrump != null -> bestNonTrump
                    else -> null
                }
            }
            Difficulty.HARD -> {
                when {
                    forcedTake && bestNonTrump != null -> bestNonTrump
                    // HARD switches to endgameChoice when the deck is empty and the defender holds
                    // two cards or fewer.
                    deckEmpty && defenderLeft <= 2 -> endgameChoice(state, botId, options)
                    // Подкидываем только некозырную карту; старше десятки — лишь
                    // при запасе козырей или почти пустой колоде.
                    !opening && (bestNonTrump == null ||
                        bestNonTrump.rank.pip > Rank.TEN.pip && trumpsHeld <= 2 && state.deck.size > 4) -> null
                    else -> bestNonTrump ?: options.first()
                }
            }
        }

        // At the opening the bot always plays a card, because options is non-empty past the early
        // return.
        val card = choice ?: if (opening) options.first() else null
        return if (card != null) BotAction.Attack(card) else BotAction.Beat
    }

    /**
     * Эндшпиль: выбираем карту, для которой [DurakRules.canBeat] срабатывает
     * на наименьшем числе ещё не увиденных карт.
     */
    private fun endgameChoice(state: DurakState, botId: Int, options: List<Card>): Card {
        val pool = DurakRules.unseenPool(state, botId)
        // If one card can be beaten by three unseen cards and another by only one, the second is
        // chosen; the options.last() fallback applies only to an empty list, which attack never
        // passes.
        return options.minByOrNull { card ->
            pool.count { DurakRules.canBeat(card, it, state.trumpSuit) }
        } ?: options.last()
    }

    private fun defend(state: DurakState, botId: Int, rng: Random): BotAction {
        // When every table card is already beaten, there is nothing to defend against, so the bot
        // answers Beat.
        val target = DurakRules.firstUnbeaten(state) ?: return BotAction.Beat
        val options = DurakRules.defenseOptions(state, botId, target)
        val transfers = DurakRules.transferOptions(state, botId)
        if (options.isEmpty() && transfers.isEmpty()) return BotAction.Take

        // A transfer is weighed before defending; wantsTransfer returns true when no defense card
        // exists.
        if (transfers.isNotEmpty() && wantsTransfer(state, botId, options, rng)) {
            return BotAction.Transfer(transfers.first())
        }
        if (options.isEmpty()) return BotAction.Take

        val cheapest = options.first()
        val deckEmpty = state.deck.isEmpty()
        // With an empty deck every level defends with the first option and skips the take
        // heuristics.
        if (deckEmpty) return BotAction.Defend(cheapest)
        return when (state.difficulty) {
            Difficulty.EASY -> {
                // EASY defends with a random legal card 70% of the time and otherwise takes.
                if (rng.nextFloat() < 0.7f) BotAction.Defend(options.random(rng)) else BotAction.Take
            }
            Difficulty.MEDIUM -> {
                // MEDIUM takes instead of spending a trump on a non-trump attack only while more
                // than eight cards remain, and then with 30% chance.
                if (cheapest.suit == state.trumpSuit && target.suit != state.trumpSuit &&
                    state.deck.size > 8 && rng.nextFloat() < 0.3f
                ) {
                    BotAction.Take // бережём козырь
                } else BotAction.Defend(cheapest)
            }
            Difficulty.HARD -> hardDefense(state, botId, target, options)
        }
    }

    /** Хочет ли бот перевести атаку, когда ему доступен перевод. */
    private fun wantsTransfer(
        state: DurakState,
        botId: Int,
        defenseOptions: List<Card>,
        rng: Random,
    ): Boolean {
        if (defenseOptions.isEmpty()) return true
        val trump = state.trumpSuit
        val target = DurakRules.firstUnbeaten(state) ?: return false
        // Ориентируемся на самую дешёвую карту защиты.
        val cheapest = defenseOptions.first()
        // A trump defense against a non-trump attack makes the transfer depend on the level; in
        // any other case MEDIUM and HARD always transfer and EASY never does.
        if (cheapest.suit == trump && target.suit != trump) {
            return when (state.difficulty) {
                Difficulty.EASY -> rng.nextFloat() < 0.5f
                Difficulty.MEDIUM -> state.deck.size > 8
                Difficulty.HARD -> {
                    val trumps = state.player(botId).hand.count { it.suit == trump }
                    // Переводим только при двух или меньше козырях на руках.
                    trumps <= 2
                }
            }
        }
        return state.difficulty != Difficulty.EASY
    }

    /** Защита на сложном уровне: где биться, а где лучше взять. */
    private fun hardDefense(
        state: DurakState,
        botId: Int,
        attack: Card,
        options: List<Card>,
    ): BotAction {
        val trump = state.trumpSuit
        val hand = state.player(botId).hand
        val cheapest = options.first()
        val trumpsLeft = hand.count { it.suit == trump }
        val usesTrump = cheapest.suit == trump && attack.suit != trump
        // Overkill is the pip gap, for example pip 13 against pip 6 gives 7, which triggers rule
        // 4.
        val overkill = cheapest.rank.pip - attack.rank.pip

        // 1) Много карт уже на столе — отбиваемся.
        if (state.tableCards.size >= 4) return BotAction.Defend(cheapest)
        // 2) Последний козырь на некозырную атаку не тратим — берём.
        if (usesTrump && trumpsLeft <= 1) return BotAction.Take
        // 3) Атаку ниже десятки при малом запасе козырей и большой колоде
        //    козырем не бьём — берём.
        if (usesTrump && attack.rank.pip < Rank.TEN.pip &&
            trumpsLeft <= 3 && state.deck.size > 8
        ) return BotAction.Take
        // 4) Слишком старшей некозырной картой при большой колоде не бьёмся — берём.
        if (!usesTrump && overkill >= 7 && state.deck.size > 6) return BotAction.Take
        // When no rule asks to take, the bot beats the attack with the first option.
        return BotAction.Defend(cheapest)
    }
}
