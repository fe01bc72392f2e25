/*
 * Counts pairs of slots (8 to 15) for each side that still has a count of 0 or 1, and tries to add
 * one propagator edge for each pair that passes a chain-shape test. ConflictMasks supplies the
 * per-side masks. The Position table supplies the row passed to addEdge. The board supplies slots,
 * counts and the link checker. setBoard must be called before countForcing, because the board
 * field starts null and is read on every pass.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Sides;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.encoder.search.EdgeConstraintPropagator;

public final class ForcingCounter {

   private Position board;
   private final ConflictMasks stats;
   private final EdgeConstraintPropagator evaluator;
   private final ch.alnono.encoder.search.Position table;

   public ForcingCounter(ConflictMasks stats, EdgeConstraintPropagator evaluator, ch.alnono.encoder.search.Position table) {
      this.stats = stats;
      this.evaluator = evaluator;
      this.table = table;
   }

   public final void setBoard(Position board) {
      this.board = board;
   }

   /**
    * Returns -1 as soon as any addEdge call returns -1. Otherwise it returns 1 if at least one
    * pair gained an edge, and 0 if none did.
    */
   public final int countForcing() {
      int forcing = 0;
      for (int s = 0; s <= 1; ++s) {
         // fillMasks(s) runs before that side's deferred and active masks are read. Their
         // intersection is the set of token bits that may be paired.
         if (board.counts[s] <= 1) {
            stats.fillMasks(s);
            int objective;
            if ((objective = stats.deferredMasks[s] & stats.activeMasks[s]) != 0) {
               // removed and changed hold the token and slot index of the last qualifying slot
               // whose token is in objective. -1 means no slot is waiting for a partner.
               int removed = -1;
               int changed = -1;
               for (int ix = 8; ix <= 15; ++ix) {
                  Line slot = board.slots[s][ix];
                  // Only slots whose low end has kind 2 or 3 take part. Other slots are skipped
                  // without clearing removed, so a pair can straddle them. Example: slot 9 has
                  // token 5 in objective, slot 10 has kind 1, slot 11 has token 5; slots 11 and 9
                  // are paired.
                  if (Encoding.kinds[slot.getLow()] == 3
                     || Encoding.kinds[slot.getLow()] == 2) {
                     int token;
                     if ((token = BoardTables.bitIndex[((Spp) slot.marker.value).gIndex]) == removed) {
                        Line anchor = board.slots[s][ix];
                        Line anchor2 = board.slots[s][changed];
                        Line lead = null;
                        Line partner = null;
                        int gain = 0;
                        // A slot can lead only if its first link, second link and every link after
                        // the first carry the token, and its high end is -1. The later slot is
                        // tried first; if it fails, the earlier slot leads and the later one
                        // becomes the partner.
                        if (BoardTables.bitIndex[((Spp) anchor.getFirst().value).gIndex] == token
                           && BoardTables.bitIndex[((Spp) anchor.getSecond().value).gIndex] == token) {
                           Link link;
                           for (link = anchor.getFirst().getNext(); link != null
                              && BoardTables.bitIndex[((Spp) link.value).gIndex] == token; link = link.getNext()) {
                           }
                           if (link == null && anchor.getHigh() == -1) {
                              lead = anchor;
                              partner = anchor2;
                           }
                        }
                        if (lead == null && anchor2.getHigh() == -1
                           && BoardTables.bitIndex[((Spp) anchor2.getFirst().value).gIndex] == token
                           && BoardTables.bitIndex[((Spp) anchor2.getSecond().value).gIndex] == token) {
                           Link link;
                           for (link = anchor2.getFirst().getNext(); link != null
                              && BoardTables.bitIndex[((Spp) link.value).gIndex] == token; link = link.getNext()) {
                           }
                           if (link == null) {
                              lead = anchor2;
                              partner = anchor;
                           }
                        }
                        // -1 aborts the count, otherwise 1 when an edge was added
                        int result;
                        evaluate: {
                           if (lead != null) {
                              // The lead's first square selects the opponent's slot. The pair goes
                              // on only if that slot's high end is the partner's first square and
                              // the opponent's link attempt from the square yields a cell with
                              // count 0.
                              int square = ((Spp) lead.getFirst().value).fIndex;
                              Line opposing = board.slots[Sides.opponent(s)][square];
                              int partnerSquare = ((Spp) partner.getFirst().value).fIndex;
                              if (opposing.getHigh() == partnerSquare
                                 && board.state.linkChecker.tryLink(Sides.opponent(s), square).getCount() == 0) {
                                 // Walks back from the partner's marker until a link's hIndex is
                                 // the lead square. Any link passed on the way with an hIndex
                                 // other than -1 scores the pair 0.
                                 for (Link back = partner.marker; ((Spp) back.value).hIndex
                                    != square; back = back.getPrevious()) {
                                    if (((Spp) back.value).hIndex != -1) {
                                       result = 0;
                                       break evaluate;
                                    }
                                 }
                                 Link link;
                                 // The link after the partner's marker must not be the last link,
                                 // must carry the token, and must have an iffMax of at least the
                                 // side's count.
                                 if ((link = partner.marker.getNext()) != null && link.getNext() != null
                                    && BoardTables.bitIndex[((Spp) link.value).gIndex] == token
                                    && ((Spp) link.value).iffMax >= board.counts[s]) {
                                    int rank = BoardTables.order[((Spp) link.value).gIndex];
                                    // Picks the first lead link at or past the rank in the side's
                                    // direction: order at least rank for side 0, at most rank for
                                    // side 1. Only that one link gets an edge.
                                    for (Link cursor = lead.getFirst(); cursor != null; cursor = cursor.getNext()) {
                                       if (s == 0
                                          && BoardTables.order[((Spp) cursor.value).gIndex] >= rank
                                          || s == 1
                                          && BoardTables.order[((Spp) cursor.value).gIndex] <= rank) {
                                          int edge;
                                          if ((edge = evaluator.addEdge(((Spp) link.value).backwardArcs,
                                                ((Spp) cursor.value).forwardArcs, 1, table.row, 4, null)) == -1) {
                                             result = -1;
                                             break evaluate;
                                          }
                                          gain += edge;
                                          break;
                                       }
                                    }
                                 }
                              }
                           }
                           result = gain == 0 ? 0 : 1;
                        }
                        if (result == -1) {
                           return -1;
                        }
                        forcing += result;
                     } else if ((objective & (1 << token)) != 0) {
                        removed = token;
                        changed = ix;
                        continue;
                     }
                     // Reached after a pair is scored, or when the token is outside objective. So
                     // each waiting slot pairs at most once, and a non-matching qualifying slot
                     // breaks the chain.
                     removed = -1;
                  }
               }
            }
         }
      }
      return forcing == 0 ? 0 : 1;
   }

}
