package com.pelrofen.cards_game.durak.engine

import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.durak.model.DurakPhase
import com.pelrofen.cards_game.durak.model.DurakState

/** Durak move legality and card ordering. */
public object DurakRules {
    public const val HAND_SIZE: Int = 6
    public const val MAX_TABLE_ATTACKS: Int = 6

    // --- Beat predicate (pure) ---

    /** True if [defense] can beat [attack] given [trump]. */
    public fun canBeat(attack: Card, defense: Card, trump: Suit): Boolean = when {
        // A same-suit card wins only by higher pip, and this holds for trumps too. Trump rank
        // matters only against trump attacks.
        defense.suit == attack.suit -> defense.rank.pip > attack.rank.pip
        defense.suit == trump && attack.suit != trump -> true
        else -> false
    }

    // --- Table capacity ---

    /** Ranks already on the table (attack + defense). */
    public fun tableRanks(state: DurakState): Set<Rank> = state.tableCards.map { it.rank }.toSet()

    /** First attack card that is not yet beaten, or null. */
    public fun firstUnbeaten(state: DurakState): Card? = state.table.firstOrNull { !it.isBeaten }?.attack

    /** Can the attacking side add another attack card? Cap: max 6, and attacks < defender.cardCount + beaten pairs. */
    public fun canAddMore(state: DurakState): Boolean {
        // The cap of six attacks holds in every phase, including TAKE_PENDING.
        if (state.table.size >= MAX_TABLE_ATTACKS) return false
        // The defender is already taking, so their hand size no longer limits throw-ins.
        if (state.phase == DurakPhase.TAKE_PENDING) return true
        val beatenCount = state.table.count { it.isBeaten }
        // Beaten pairs add back capacity. For example, a defender holding 2 cards with 1 pair
        // beaten allows up to 3 attacks.
        val effectiveCapacity = state.defender.cardCount + beatenCount
        return state.table.size < effectiveCapacity
    }

    // --- Attack move legality ---

    /** Cards the player may play in ATTACK/PODKID/TAKE_PENDING. */
    public fun attackOptions(state: DurakState, playerId: Int): List<Card> {
        val isAttackerTurn = when (state.phase) {
            DurakPhase.ATTACK -> state.attackerIndex == playerId
            DurakPhase.PODKID, DurakPhase.TAKE_PENDING -> canThrowIn(state, playerId)
            else -> false
        }

        if (!isAttackerTurn) return emptyList()

        val baseHand = state.player(playerId).hand

        // An empty table means a fresh lead, so any card in hand may be played.
        if (state.table.isEmpty()) return baseHand.sortedWith(attackOrder(state.trumpSuit))

        if (!canAddMore(state)) return emptyList()

        // Both attack and defense cards count, so a beaten card's rank can also be thrown in.
        val allowedRanks = tableRanks(state)
        return baseHand
            .filter { it.rank in allowedRanks }
            .sortedWith(attackOrder(state.trumpSuit))
    }

    // --- Defense / transfer move legality ---

    /** In DEFEND: cards [playerId] can beat [attack] with. */
    public fun defenseOptions(state: DurakState, playerId: Int, attack: Card): List<Card> {
        if (state.defenderIndex != playerId) return emptyList()
        return state.player(playerId).hand
            .filter { canBeat(attack, it, state.trumpSuit) }
            .sortedWith(defenseOrder(state.trumpSuit))
    }

    /** All playable cards for [playerId] in [state], including defense and transfer. */
    public fun playableCards(state: DurakState, playerId: Int): List<Card> = when (state.phase) {
        DurakPhase.ATTACK, DurakPhase.PODKID, DurakPhase.TAKE_PENDING -> attackOptions(state, playerId)
        DurakPhase.DEFEND -> {
            if (state.defenderIndex == playerId) {
                val attack = firstUnbeaten(state)
                // If every attack is already beaten, the defender has nothing to play.
                if (attack == null) emptyList()
                else {
                    val beats = defenseOptions(state, playerId, attack)
                    val transfers = transferOptions(state, playerId)
                    (beats + transfers).distinct()
                }
            } else emptyList()
        }
        DurakPhase.GAME_OVER -> emptyList()
    }

    // --- Throw-in ---

    /** Order in which eligible players may add attack cards during PODKID.
     *  FromAllSeats: all non-defenders, starting from the attacker;
     *  otherwise: the attacker only, if not the defender. */
    public fun podkidOrder(state: DurakState): List<Int> {
        if (!state.variant.throwInFromAllSeats) {
            // This yields an empty list when the attacker is also the defender.
            return listOf(state.attackerIndex).filter { it != state.defenderIndex }
        }
        val defId = state.defenderIndex
        val order = state.players.map { it.id }.filter { it != defId }
        // The order is rotated to start at the attacker, or at the first seat if the attacker is
        // absent. With ids 0 to 3, defender 1 and attacker 2, the order is 2, 3, 0.
        val attackerPos = order.indexOf(state.attackerIndex).takeIf { it >= 0 } ?: 0
        return List(order.size) { order[(attackerPos + it) % order.size] }
    }

    /** True if [playerId] may throw in an attack card in the current state.
     *  The latched [DurakState.podkidderIndex] takes precedence; otherwise the first
     *  player in [podkidOrder] may throw in. */
    public fun canThrowIn(state: DurakState, playerId: Int): Boolean {
        if (state.phase != DurakPhase.PODKID && state.phase != DurakPhase.TAKE_PENDING) return false
        val latched = state.podkidderIndex
        // A latched player overrides the seat order entirely.
        if (latched != null) return latched == playerId
        val next = podkidOrder(state).firstOrNull() ?: return false
        return next == playerId
    }

    /** Cards the defender may transfer instead of defending, when the variant allows it. */
    public fun transferOptions(state: DurakState, playerId: Int): List<Card> {
        if (!state.variant.transferAllowed) return emptyList()
        if (state.phase != DurakPhase.DEFEND || state.defenderIndex != playerId) return emptyList()
        if (state.table.isEmpty()) return emptyList()
        // Transfer is only possible before any card has been beaten.
        if (state.table.any { it.isBeaten }) return emptyList()
        if (state.table.size + 1 > MAX_TABLE_ATTACKS) return emptyList()
        val nextPid = transferTarget(state) ?: return emptyList()
        // The receiver must hold at least as many cards as the enlarged table.
        if (state.table.size + 1 > state.player(nextPid).cardCount) return emptyList()
        // Only attack ranks count here, not defense ranks.
        val pendingRanks = state.table.map { it.attack.rank }.toSet()
        return state.player(playerId).hand
            .filter { it.rank in pendingRanks }
            .sortedWith(attackOrder(state.trumpSuit))
    }

    /** True if [card] may be played in DEFEND (defense or transfer) against [state]. */
    public fun canDefendOrTransfer(state: DurakState, playerId: Int, card: Card): Boolean {
        val target = firstUnbeaten(state) ?: return false
        return card in transferOptions(state, playerId) ||
            card in defenseOptions(state, playerId, target)
    }

    /** Target player id who takes the transferred card. Next non-attacker with cards, clockwise. */
    public fun transferTarget(state: DurakState): Int? {
        if (!state.variant.transferAllowed) return null
        // Seats are scanned clockwise from the defender, skipping the attacker and empty hands.
        // The result is null when no seat qualifies.
        return (1 until state.players.size)
            .map { (state.defenderIndex + it) % state.players.size }
            .firstOrNull { it != state.attackerIndex && state.players[it].hand.isNotEmpty() }
    }

    // --- Ordering helpers ---

    /** Sort for attack play: non-trump ranks ascending, then trump suit. */
    public fun attackOrder(trump: Suit): Comparator<Card> = compareBy(
        { it.suit == trump },
        { it.rank.pip },
        { it.suit.ordinal },
    )

    /** Sort for defense play: non-trump ranks ascending, then trump suit. */
    public fun defenseOrder(trump: Suit): Comparator<Card> = compareBy(
        { it.suit == trump },
        { it.rank.pip },
    )

    /** Cards of the 36-card deck not known to [playerId]: not in hand, discard, on the table or the visible trump. */
    public fun unseenPool(state: DurakState, playerId: Int): List<Card> {
        val seen = mutableSetOf<Card>()
        seen.addAll(state.player(playerId).hand)
        // Once the trump is taken, it is no longer counted as seen here.
        if (!state.trumpTaken) seen.add(state.trumpCard)
        seen.addAll(state.discard)
        seen.addAll(state.tableCards)
        return CardDeck.full36.filter { it !in seen }
    }
}
