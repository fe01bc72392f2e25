/*
 * Decides whether side s is threatened by adding up weights for matched pairs of slots and
 * comparing the sum with the side's count. The type of slot 0's low end picks one of two layouts.
 * Type 1 matches slots 0, 1, 2 and 3 against entries of the rule adjacency table. Any other type
 * pairs slot 0 with the slot given by Encoding.slotOffsets. countOnLine supplies the 0-or-1 weight
 * for slot 1 paired with slot 2 or 3. The result is true only when the sum exceeds
 * board.counts[s].
 */
package ch.alnono.trellis;

import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.Line;

public final class ThreatDetector {

    private final Position board;

    public ThreatDetector(Position board) {
        this.board = board;
    }

    public final boolean isThreatened(int s) {
        int threats;
        Line chain1;
        Line chain2;
        int key;
        // Type 1: slots 0 and 1 must each have their second link directly after the first, with
        // sppCount 1 on the first. Their second gIndex values must be adjacency entries 1 and 0.
        // The match weighs 2 when spare holds both adjacency bits 11 and 12, else 1.
        if ((key = Encoding.types[(chain1 = board.slots[s][0]).getLow()]) == 1) {
            chain2 = board.slots[s][1];
            threats = ((Spp) chain1.getSecond().value).gIndex == RuleSet.rules.adjacency[s][1]
                    && ((Spp) chain2.getSecond().value).gIndex == RuleSet.rules.adjacency[s][0]
                    && chain1.getFirst().getNext() == chain1.getSecond()
                    && chain2.getFirst().getNext() == chain2.getSecond()
                    && ((Spp) chain1.getFirst().value).sppCount == 1
                    && ((Spp) chain2.getFirst().value).sppCount == 1
                    ? ((board.context.spare & ((1L << RuleSet.rules.adjacency[s][11])
                            | (1L << RuleSet.rules.adjacency[s][12]))) == ((1L << RuleSet.rules.adjacency[s][11])
                                    | (1L << RuleSet.rules.adjacency[s][12])) ? 2 : 1)
                    : 0;
            chain1 = board.slots[s][2];
            chain2 = board.slots[s][3];
            int pair = ((Spp) chain1.getSecond().value).gIndex == RuleSet.rules.adjacency[s][3]
                    && ((Spp) chain2.getSecond().value).gIndex == RuleSet.rules.adjacency[s][2]
                    && chain1.getFirst().getNext() == chain1.getSecond()
                    && chain2.getFirst().getNext() == chain2.getSecond()
                    && ((Spp) chain1.getFirst().value).sppCount == 1
                    && ((Spp) chain2.getFirst().value).sppCount == 1 ? 2 : 0;
            // Slots 2 and 3 as a pair weigh 2. Only without that pair is slot 1 tried against slot
            // 2, then against slot 3, adding at most 1. Example: slots 0 and 1 match with one
            // spare bit (1), no 2/3 pair, slot 2 matches slot 1 (1); threats is 2, so a count of 1
            // is threatened.
            if (pair > 0) {
                threats += pair;
            } else {
                int single;
                if ((single = countOnLine(s, 2)) > 0) {
                    threats += single;
                } else {
                    threats += countOnLine(s, 3);
                }
            }
        } else {
            // For other types, each chain has exactly one link between first and second. The
            // comparisons and sppCount checks use that middle link instead of the first.
            int index0 = key == 2 ? 2 : 3;
            int offset = Encoding.slotOffsets[key];
            chain1 = board.slots[s][offset];
            chain2 = board.slots[s][0];
            if (((Spp) chain1.getSecond().value).gIndex == ((Spp) chain2.getFirst().getNext().value).gIndex
                    && ((Spp) chain2.getSecond().value).gIndex == ((Spp) chain1.getFirst().getNext().value).gIndex
                    && chain1.getFirst().getNext().getNext() == chain1.getSecond()
                    && chain2.getFirst().getNext().getNext() == chain2.getSecond()
                    && ((Spp) chain1.getFirst().getNext().value).sppCount == 1
                    && ((Spp) chain2.getFirst().getNext().value).sppCount == 1) {
                long mask;
                // The spare bits that raise the slot-0 match from 1 to 2 depend on the type:
                // adjacency entries 13 and 14 for type 2, and 10 and 11 otherwise.
                if (key == 2) {
                    mask = (1L << RuleSet.rules.adjacency[s][13]) | (1L << RuleSet.rules.adjacency[s][14]);
                } else {
                    mask = (1L << RuleSet.rules.adjacency[s][10]) | (1L << RuleSet.rules.adjacency[s][11]);
                }
                threats = (board.context.spare & mask) == mask ? 2 : 1;
            } else {
                threats = 0;
            }
            threats += countOnLine(s, index0);
            // The slot-1 check and the check against the remaining slot 2 or 3 are fallbacks. Each
            // is tried only while nothing has scored.
            if (threats == 0) {
                chain1 = board.slots[s][offset];
                chain2 = board.slots[s][1];
                threats += ((Spp) chain1.getSecond().value).gIndex == RuleSet.rules.adjacency[s][1]
                        && ((Spp) chain2.getSecond().value).gIndex == ((Spp) chain1.getFirst().getNext().value).gIndex
                        && chain1.getFirst().getNext().getNext() == chain1.getSecond()
                        && chain2.getFirst().getNext() == chain2.getSecond()
                        && ((Spp) chain1.getFirst().getNext().value).sppCount == 1
                        && ((Spp) chain2.getFirst().value).sppCount == 1 ? 1 : 0;
            }
            if (threats == 0) {
                // other is 3 when offset is 2, and 2 for any other offset.
                int other = offset == 2 ? 3 : 2;
                chain1 = board.slots[s][offset];
                chain2 = board.slots[s][other];
                threats += ((Spp) chain1.getSecond().value).gIndex == RuleSet.rules.adjacency[s][other]
                        && ((Spp) chain2.getSecond().value).gIndex == ((Spp) chain1.getFirst().getNext().value).gIndex
                        && chain1.getFirst().getNext().getNext() == chain1.getSecond()
                        && chain2.getFirst().getNext() == chain2.getSecond()
                        && ((Spp) chain1.getFirst().getNext().value).sppCount == 1
                        && ((Spp) chain2.getFirst().value).sppCount == 1 ? 2 : 0;
            }
        }
        return threats > board.counts[s];
    }

    /**
     * Returns 1 when slot lineKey and slot 1 each have their second link right after the first,
     * with sppCount 1 on the first. Each slot's second gIndex must also be the adjacency entry of
     * the other slot's index. Otherwise it returns 0.
     */
    private int countOnLine(int s, int lineKey) {
        Line chain1 = board.slots[s][lineKey];
        Line chain2 = board.slots[s][1];
        if (((Spp) chain1.getSecond().value).gIndex == RuleSet.rules.adjacency[s][1]
                && ((Spp) chain2.getSecond().value).gIndex == RuleSet.rules.adjacency[s][lineKey]
                && chain1.getFirst().getNext() == chain1.getSecond()
                && chain2.getFirst().getNext() == chain2.getSecond()
                && ((Spp) chain1.getFirst().value).sppCount == 1
                && ((Spp) chain2.getFirst().value).sppCount == 1) {
            return 1;
        }
        return 0;
    }

}
