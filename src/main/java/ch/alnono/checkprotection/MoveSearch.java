/*
 * Searches both sides' king lines for entries, or runs of king-adjacent entry pairs, that an
 * opposing line piece could attack, then looks for exactly one piece able to stand between them;
 * the first protection found is written into the CheckProtectionPreRequest. searchMoves drives the
 * scan and also tests one castling case, tryCapture finds the attacking entry, and findRecapture
 * finds the single blocker, using the noMatch sentinel for ambiguous or failed squares. The
 * private timing helpers compare reach and leave windows of Spp entries with each other and with a
 * KingInterval. All methods read the shared board; searchMoves also writes position.row.
 */
package ch.alnono.checkprotection;

import ch.alnono.chess.movegen.SquareIndex;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.AttackTables;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.Blockers;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.baseline.collision.search.BaselineCollisionIndex;

import java.util.List;

/**
 * Search for moves and pieces that protect a king.
 */
public final class MoveSearch {

    /**
     * Sentinel from findRecapture meaning a square had two legal blockers or an entry below the
     * iffMax threshold; callers compare it by identity, so it differs from null, which means no
     * blocker at all.
     */
    private static Spp noMatch = new Spp();

    private final Position board;

    private final BaselineCollisionIndex rules;

    private final ch.alnono.encoder.search.Position position;

    /**
     * board is read by every search method, rules is handed to each CheckProtectionState, and
     * position receives the classification row at the start of searchMoves.
     */
    public MoveSearch(Position board, BaselineCollisionIndex rules, ch.alnono.encoder.search.Position position) {
        this.board = board;
        this.rules = rules;
        this.position = position;
    }

    /**
     * Determines whether there is an attacking piece in the direction of the artifact source line.
     *
     * @param artifact the check protection artifact
     * @return whether there could be an attacking piece
     */
    public final boolean hasAttackingPath(CheckProtectionArtifact artifact) {
        CheckProtectionRequest request = artifact.request;
        Spp slot = Move.findSpp(request.color, 0, request.kingStartPss, board);
        Spp oldSed = Move.findSpp(request.color, 0, request.otherStartPss, board);
        Spp source = Move.findSpp(artifact.interceptorRow, artifact.interceptorColumn, artifact.position, board);

        // The interval spans the king start and other start entries and is the window the source
        // is tested against.
        KingInterval kingInterval = CheckProtectionRules.computeInterval(board, slot, oldSed);

        // isBlocked is true when source neither shares a route with the entry nor falls wholly
        // outside the king interval, so the result is true if this holds for either entry.
        boolean attackSlot = isBlocked(slot, kingInterval, source);
        boolean attackOldSed = isBlocked(oldSed, kingInterval, source);

        if (attackSlot || attackOldSed) {
            return true;
        }

        return false;
    }

    /**
     * Search for piece moves and paths that protect a king. Pieces that other check protection artifacts already use are
     * skipped during that search.
     *
     * @param preRequest artifacts are looked for to protect this check protection request
     * @param artifacts all existing artifacts
     * @return 1 if a protection was found, -1 to stop the search, otherwise 0
     */
    public final int searchMoves(CheckProtectionPreRequest preRequest, List artifacts) {
        // Reset first, so the request reads type 0 unless a protection is recorded below (type 1
        // for castling, or the state flags in tryCapture).
        preRequest.type = 0;

        // Set from both sides' counts before any king entry is examined.
        position.row = Classifier.classify(board.counts[0], board.counts[1]);

        for (int s = 0; s <= 1; s++) {
            // candidate1 and candidate2 hold a run of king entries that are one king move apart;
            // the pair is handed to tryCapture when the run breaks or the line ends.
            Link candidate1 = null;
            Link candidate2 = null;

            Line t = board.lines[s][0];
            Link cur = t.first();

            // A side is scanned only when its king line has at least two entries or
            // board.counts[s] is below 2; a single entry with a count of 2 or more skips the side.
            if (cur.next() != null || board.counts[s] < 2) {
         for (; cur != null; cur = cur.next()) {
             Spp kingSlot = (Spp) cur.value;
             long attacked = attackMask(kingSlot.square, artifacts);

             // Same threshold as 2147483647 - 100 in findRecapture; entries below it are neither
             // tried nor kept as candidates.
             if (kingSlot.iffMax >= 2147483547) {
                 // Passing the entry as both slot and oldSed makes tryCapture treat it as a single
                 // square, since slot == oldSed forces inLine to true.
                 int result = tryCapture(preRequest, kingSlot, kingSlot, attacked);

                 if (result == -1) {
                     return -1;
                 } else if (result == 1) {
                     return 1;
                 }

                 // this is a candidate
                 if (candidate1 == null) {
                     candidate1 = cur;
                 } else if (candidate2 == null) {
                     // The second candidate must be a king move away from candidate1; otherwise
                     // the new entry restarts the run on its own.
                     if ((BoardTables.kingMoves[((Spp) candidate1.value).square] & (1L << kingSlot.square)) != 0) {
                         candidate2 = cur;
                     } else {
                         candidate1 = cur;
                     }
                 } else {
                     // A later entry extends the run by replacing candidate2 when it is a king
                     // move from candidate2 and Blockers.aligned holds for candidate1, the entry
                     // and candidate2 in that index order; otherwise the current pair is tried and
                     // the run restarts.
                     if ((BoardTables.kingMoves[((Spp) candidate2.value).square] & (1L << kingSlot.square)) != 0
                             && Blockers.aligned[((Spp) candidate1.value).square][kingSlot.square][((Spp) candidate2.value).square]) {
                         candidate2 = cur;
                     } else {
                         // The mask covers checking entries that other artifacts already use for
                         // either square, so tryCapture skips them.
                         attacked = attackMask(((Spp) candidate1.value).square, artifacts)
                                 | attackMask(((Spp) candidate2.value).square, artifacts);

                         result = tryCapture(preRequest, (Spp) candidate1.value, (Spp) candidate2.value, attacked);

                         if (result == -1) {
                             return -1;
                         } else if (result == 1) {
                             return 1;
                         }

                         // The current entry opens a new run; it was already tried alone above.
                         candidate1 = cur;
                         candidate2 = null;
                     }
                 }
             }

             // The castling test needs the king entry on a fixed square, line piece code 24, cur
             // being the second entry of the line (its predecessor has no predecessor), and the
             // side's castle flag set in the rules flags.
             if (kingSlot.square == BoardTables.squares[Geometry.offset07[s]][2] && t.pieceCode() == 24
                     && cur.previous().previous() == null
                     && (board.context.rules.flags & SquareIndex.castleFlags[s]) != 0) {
                     // Given the previous check, this is the same entry as cur.
                     Spp captured = (Spp) board.lines[s][0].first().next().value;

                     int outerSquare;
                     int innerSquare;
                     int slot1Square;
                     int slot2Square;
                     int slot3Square;
                     // The five square indexes are fixed per side; s == 0 takes the first set.
                     if (s == 0) {
                         outerSquare = 25;
                         innerSquare = 18;
                         slot1Square = 11;
                         slot2Square = 34;
                         slot3Square = 9;
                     } else {
                         outerSquare = 30;
                         innerSquare = 21;
                         slot1Square = 12;
                         slot2Square = 37;
                         slot3Square = 14;
                     }

                     Line t2 = board.lines[s][6];

                     int pc = board.counts[s];

                     // Every failed precondition breaks out of this block, and the scan then
                     // continues with the next king entry with nothing recorded.
                     castle:
                     {
                         // Three cases follow on kindAt: both inner and outer squares occupied,
                         // inner empty, or inner occupied with outer empty.
                         if (board.context.context.board.kindAt[innerSquare] != 0
                                 && board.context.context.board.kindAt[outerSquare] != 0) {
                             Line t3 = board.lines[s][11];

                             if ((t3.first() != t3.last() || t3.captureIndex() >= 0)
                                     && (((Spp) t2.last().value).square != outerSquare || t2.first().next() != t2.last()
                                     || t2.captureIndex() >= 0 || pc > 1)) {
                                 break castle;
                             }

                             Line t4 = board.lines[s][10];
                             Spp cur4 = (Spp) t4.last().value;

                             if ((cur4.square != innerSquare || !cur4.leave.reachable.contains(captured.leave.node))
                                     && (((Spp) t2.last().value).square != innerSquare || t2.first().next() != t2.last()
                                     || t2.captureIndex() >= 0 || pc > 1)) {
                                 break castle;
                             }
                         } else if (board.context.context.board.kindAt[innerSquare] == 0) {
                             if (pc != 0 || t2.captureIndex() >= 0 || t2.first().next() != t2.last()
                                     || ((Spp) t2.first().value).square != ((Spp) t2.last().value).square) {
                                 break castle;
                             }

                             Line t3 = board.lines[s][2];
                             Line t4 = board.lines[s][3];

                             if ((t3.captureIndex() >= 0 || ((Spp) t3.last().value).square != slot3Square || t3.depth > 2)
                                     && (t4.captureIndex() >= 0 || ((Spp) t4.last().value).square != slot3Square
                                     || t4.depth > 2)) {
                                 break castle;
                             }

                             Line t5 = board.lines[s][4];

                             if ((SquareIndex.sideMasks[s] & (1L << ((Spp) t5.last().value).square)) != 0L) {
                                 break castle;
                             }

                             Line t6 = board.lines[s][0];

                             if ((SquareIndex.sideMasks[s] & (1L << ((Spp) t6.last().value).square)) == 0L
                                     || t6.first().next().next() != t6.last()) {
                                 break castle;
                             }
                         } else {
                             if (pc > 1 || t2.captureIndex() >= 0 || t2.first().next() != t2.last()
                                     || ((Spp) t2.first().value).square != ((Spp) t2.last().value).square) {
                                 break castle;
                             }

                             Spp cur4 = (Spp) board.lines[s][10].last().value;

                             if (cur4.square != innerSquare || !cur4.leave.reachable.contains(captured.leave.node)) {
                                 break castle;
                             }

                             Line t5 = board.lines[s][12];
                             Arc2 arc = ((Spp) board.lines[s][11].first().value).reach;
                             Spp extra = (Spp) t5.last().value;

                             if (extra.square != slot2Square) {
                                 break castle;
                             }

                             // extra must be able to reach the king entry's leave node, or the
                             // arc's node when it has one.
                             if (!extra.leave.reachable.contains(captured.leave.node)
                                     && (arc.node == -1 || !extra.leave.reachable.contains(arc.node))) {
                                 break castle;
                             }
                         }

                         Spp slot1 = (Spp) board.lines[s][9].last().value;

                         if (slot1.square != slot1Square || !slot1.leave.reachable.contains(captured.leave.node)) {
                             break castle;
                         }

                         // slot and cur2 are the same entry, so the interval covers one square; dm
                         // is the target square handed to findRecapture, and the castle flag
                         // enables its castle-out skip.
                         Spp slot = captured;
                         Spp cur2 = captured;
                         boolean pty = false;
                         int dm = s == 0 ? 2 : 5;
                         KingInterval k = CheckProtectionRules.computeInterval(board, slot, cur2);
                         Spp recapture = findRecapture(slot, cur2, pty, null, dm, k, SquareIndex.castleFlags[s]);

                         // null means no blocker stands anywhere between; a single blocker or
                         // noMatch leaves the castling case unrecorded.
                         if (recapture == null) {
                             boolean covered = (SquareIndex.sideMasks[s]
                                     & (1L << ((Spp) board.lines[Indexes.opponent[s]][5].last().value).square)) != 0;

                             if (!covered) {
                                 for (int ix = 8; ix <= 15; ix++) {
                                     Line t5 = board.lines[Indexes.opponent[s]][ix];

                                     if (Encoding.typeOfCode[t5.pieceCode()] == 4) {
                                         if ((SquareIndex.sideMasks[s] & (1L << ((Spp) t5.last().value).square)) != 0
                                                 && t5.captureIndex() < 0) {
                                             preRequest.manType = ix;

                                             break;
                                         }
                                     }
                                 }
                             } else {
                                 preRequest.manType = 5;
                             }

                             // Records a castling protection: king and other both point to the
                             // king entry, and checking, pss and spp are cleared.
                             preRequest.cage = SquareIndex.castleFlags[s];
                             preRequest.type = 1;
                             preRequest.kingSpp = captured;
                             preRequest.otherSpp = captured;
                             preRequest.checkingSpp = null;
                             preRequest.pss = null;
                             preRequest.spp = null;

                             return 1;
                         }
                     }
             }
         }

           // A pending pair is flushed once the line ends; a lone candidate1 was already tried by
           // itself.
           if (candidate1 != null && candidate2 != null) {
               long attacked = attackMask(((Spp) candidate1.value).square, artifacts)
                       | attackMask(((Spp) candidate2.value).square, artifacts);

               int result = tryCapture(preRequest, (Spp) candidate1.value, (Spp) candidate2.value, attacked);

               if (result == -1) {
                 return -1;
               } else if (result == 1) {
                 return 1;
               }
           }
         }
        }

        return 0;
    }

    /**
     * For each artifact whose king or other start has sequence g and a checking entry, sets bit
     * checkingPss.sequence; tryCapture tests these bits against capturer squares. Example: matches
     * with checking sequences 5 and 12 give (1L << 5) | (1L << 12); an empty list gives 0.
     */
    private static long attackMask(int g, List artifacts) {
        long attacked = 0;

        for (int i = 0; i < artifacts.size(); i++) {
            CheckProtectionArtifact artifact = (CheckProtectionArtifact) artifacts.get(i);

            if (artifact.request.kingStartPss.sequence == g || artifact.request.otherStartPss.sequence == g) {
                if (artifact.request.checkingPss != null) {
                    attacked |= 1L << artifact.request.checkingPss.sequence;
                }
            }
        }

        return attacked;
    }

    /**
     * Returns -1 when one capturer's piece type attacks both squares (the caller stops the whole
     * search), 1 after filling preRequest with the first capturer that has a usable blocker
     * result, otherwise 0.
     */
    private int tryCapture(CheckProtectionPreRequest preRequest, Spp slot, Spp oldSed, long attacked) {
        int s = slot.side;
        int slotSquare = slot.square;
        int oldSedSquare = oldSed.square;
        int opponent = Indexes.opponent[s];
        CheckProtectionState state = new CheckProtectionState(slot, oldSed, rules, board, position);
        int slotVar;

        for (slotVar = 1; slotVar <= 15; slotVar++) {
            Line t = board.lines[opponent][slotVar];

            Link cur = t.first();
            int startPieceId = Encoding.typeOfIndex[slotVar];

            for (; cur != null; cur = cur.next()) {
         Spp capturer = (Spp) cur.value;

         // skip pieces that other artifacts already use
         if ((attacked & (1L << capturer.square)) != 0) {
                 // Even a skipped entry of kind 2 updates startPieceId, so later entries on the
                 // same line use the new piece type.
                 if (capturer.kind == 2) {
                     startPieceId = Encoding.typeOfCode[t.pieceCode()];
                 }
             } else {
                // An entry is skipped below the iffMax threshold, or when its reach has no node
                // and the line has a capture, or has no capture but its square is occupied in the
                // position's occupancy.
                if (capturer.iffMax < 2147483547
                    || (capturer.reach.node == -1 && t.captureIndex() >= 0)
                    || (capturer.reach.node == -1 && t.captureIndex() < 0
                        && (board.context.context.board.occupancy & (1L << capturer.square)) != 0)) {
                    continue;
                }

                if (capturer.kind == 2) {
                    startPieceId = Encoding.typeOfCode[t.pieceCode()];
                }

                // The lines are measured from the slot square unless the capturer stands on it, in
                // which case oldSed's square is used.
                int target = capturer.square != slotSquare ? slotSquare : oldSedSquare;
                boolean straight = (LineMasks.rankAndFileMasks[target] & (1L << capturer.square)) != 0;
                boolean diagonal = (LineMasks.diagonalMasks[target] & (1L << capturer.square)) != 0;

                // inLine is true when slot and oldSed are the same entry, when the capturer stands
                // on either square, or when Blockers.aligned holds in either order.
                boolean inLine = !(slot != oldSed
                        && !Blockers.aligned[slotSquare][capturer.square][oldSedSquare]
                        && !Blockers.aligned[oldSedSquare][capturer.square][slotSquare]
                        && slotSquare != capturer.square
                        && oldSedSquare != capturer.square);

                // Type ids 3 or 2 qualify on a rank or file and 4 or 2 on a diagonal; the squares
                // between the capturer and both king squares must also be empty.
                if ((straight && (startPieceId == 3 || startPieceId == 2))
                       || (diagonal && (startPieceId == 4 || startPieceId == 2))) {
                   if (inLine && (BetweenMasks.betweenMasks[oldSedSquare][capturer.square] & board.context.occupied) == 0
                            && (BetweenMasks.betweenMasks[slotSquare][capturer.square] & board.context.occupied) == 0) {
                        // The state judges this entry; toFlags returns a positive protection type
                        // or 0 or less to move on.
                        state.evaluate(cur);

                        int result = state.toFlags();

                        if (result > 0) {
                            // If the capturer's type attacks both king squares from its square, no
                            // single blocker can help, so the search is stopped.
                            if (AttackTables.attacks[slotSquare][opponent][startPieceId][capturer.square]
                                    && AttackTables.attacks[oldSedSquare][opponent][startPieceId][capturer.square]) {
                                return -1;
                            }

                            // Passing straight as pty makes findRecapture skip blockers that move
                            // along that same kind of line.
                            boolean pty = straight;

                            // The capturer's square is the far end of the between-squares scan,
                            // and 0 is passed as the castle flag.
                            Spp recapture = findRecapture(slot, oldSed, pty, capturer, capturer.square, state.interval, 0);

                            // Both a single blocker and null (nothing between) are accepted;
                            // noMatch rejects this capturer and the scan goes on.
                            if (recapture != noMatch) {
                    preRequest.kingSpp = slot;
                    preRequest.otherSpp = oldSed;
                    preRequest.checkingSpp = capturer;
                    preRequest.manType = capturer.fIndex;
                    preRequest.type = result;
                    preRequest.cage = 0;
                    preRequest.spp = recapture;

                    // pss is only looked up for a blocker without a chain; otherwise it keeps
                    // whatever value it held.
                    if (recapture != null && recapture.chain == null) {
                        preRequest.pss = Move.findNextPss(board.lines[recapture.side][recapture.fIndex], recapture,
                                board.state.cells);
                    }

                                return 1;
                            }
                        }
                    }
                }
            }
        }

     }

     return 0;
    }

    /**
     * Returns the only entry on a between square that passes isLegalPair, null if none does, or
     * noMatch as soon as a second legal entry appears or any entry there is below the iffMax
     * threshold.
     */
    private Spp findRecapture(
            Spp initiator1, Spp initiator2, boolean rook, Spp capturer, int to, KingInterval kingInterval, int s) {
        int square1 = initiator1.square;
        int square2 = initiator2.square;
        int side = initiator1.side;
        // The longer of the two between-square arrays is used. Example: if square1 has 3 squares
        // before to and square2 has 4, square2's array is scanned.
        int[] squares = BetweenMasks.betweenSquares[square1][to].length > BetweenMasks.betweenSquares[square2][to].length
                ? BetweenMasks.betweenSquares[square1][to] : BetweenMasks.betweenSquares[square2][to];

        Spp slot = null;

        // check squares between the initiators and the target square
        for (int i = 0; i < squares.length; i++) {
            int square = squares[i];

            // check friendly piece moves
            for (int q = 1; q <= 15; q++) {
                // check castle out
                if (s == SquareIndex.castleFlags[side] && q == 4
                        && board.context.context.board.kindAt[side == 1 ? 21 : 18] == 0) {
                    continue;
                }

                for (Link cur = board.lines[side][q].first(); cur != null; cur = cur.next()) {
                    Spp slot2 = (Spp) cur.value;

                    if (slot2.square == square) {
                        if (slot2.iffMax >= 2147483547) {
                            if (isLegalPair(initiator1, initiator2, kingInterval, capturer, slot2)) {
                                if (slot != null) {
                                    return noMatch;
                                }

                                slot = slot2;

                                continue;
                            }
                        } else {
                            return noMatch;
                        }
                    }
                }
            }

            int opponent = Indexes.opponent[side];

            // check enemy piece moves
            for (int q = 0; q <= 15; q++) {
                if (q == 1) {
                    continue;
                }

                if (q == 0) {
                    // The opponent king entry is skipped on a square that is on or next to both
                    // initiator squares.
                    if (square == square1 || (BoardTables.kingMoves[square1] & (1L << square)) != 0) {
                        boolean nearBoth = false;

                        if (square == square2 || (BoardTables.kingMoves[square2] & (1L << square)) != 0) {
                            nearBoth = true;
                        }

                        if (nearBoth) {
                            continue;
                        }
                    }
                }

                int type = Encoding.typeOfIndex[q];

                // Pieces that move along this kind of line are skipped: standing on it they would
                // check, not block.
                if (rook && type == 3) {
                    continue;
                } else if (!rook && type == 4) {
                    continue;
                }

                Line t = board.lines[opponent][q];
                Link cur = t.first();

                // The loop also ends at the first promoted entry (kind 2) whose new type is 2 or
                // fits the line kind; type is reassigned by that test, and later entries of the
                // line are not checked.
                do {
                    if (cur == null) {
                        break;
                    }

                    Spp attacker = (Spp) cur.value;

                    // skip an enemy pawn one rank off a single initiator when not on a straight line
                    if (attacker.square == square
                            && (type != 6 || rook
                            || BoardTables.ranks[square] + Geometry.offset1m1[opponent] != BoardTables.ranks[square1]
                            || square1 != square2)) {
                        // Same threshold as 2147483547 in searchMoves and tryCapture.
                        if (attacker.iffMax >= 2147483647 - 100) {
                            if (isLegalPair(initiator1, initiator2, kingInterval, capturer, attacker)) {
                                if (slot != null) {
                                    return noMatch;
                                }

                                slot = attacker;
                            }
                        } else {
                            return noMatch;
                        }
                    }

                    // stop at a promoted piece whose new type is 2 or fits the line
                } while ((cur = cur.next()) == null || ((Spp) cur.value).kind != 2
                        || (type = Encoding.typeOfCode[t.pieceCode()]) != 2 && (!rook || type != 3) && (rook || type != 4));
            }
        }

        return slot;
    }

    /**
     * A blocker is legal when isBlocked holds for at least one initiator and, if there is a
     * capturer, it passes both isNotBefore and isNotAfter against that capturer.
     */
    private boolean isLegalPair(Spp initiator1, Spp initiator2, KingInterval king, Spp capturer, Spp slot) {
        if (!isBlocked(initiator1, king, slot) && !isBlocked(initiator2, king, slot)) {
            return false;
        }

        if (capturer != null && (!isNotBefore(capturer, slot) || !isNotAfter(capturer, slot))) {
            return false;
        }

        return true;
    }

    /**
     * Tests, whether "toSlot" is no later than "initSlot" on a track that ends on "toSlot".
     *
     * @return whether "toSlot" is no later than "initSlot" on any route
     */
    private boolean isNotAfter(Spp initSlot, Spp toSlot) {
        // The negation of isStrictlyBefore with the arguments swapped.
        return !isStrictlyBefore(toSlot, initSlot);
    }

    /**
     * Tests, whether "initSlot" is no later than "toSlot" on a track that ends on "toSlot".
     *
     * @return whether "initSlot" is no later than "toSlot" on any route
     */
    private boolean isNotBefore(Spp initSlot, Spp toSlot) {
        // The negation of sharesRoute with the arguments swapped.
        return !sharesRoute(toSlot, initSlot);
    }

    /**
     * Tests, whether "toSlot" neither shares a route with "fromSlot" nor lies outside the king interval.
     */
    private boolean isBlocked(Spp fromSlot, KingInterval kingInterval, Spp toSlot) {
        // The negation of isOverlapping, so all three of its conditions must fail.
        return !isOverlapping(fromSlot, toSlot, kingInterval);
    }

    /**
     * Determines whether one of the two slots is reached strictly before the other one is left.
     */
    private static boolean isStrictlyBefore(Spp fromLeave, Spp thanLeave) {
        // A node of -1 counts as absent. With no leave and no reach on thanLeave the answer is
        // false; with only one of them, the single applicable comparison decides.
        boolean thanLeaveNone = thanLeave.leave.node == -1;
        boolean thanReachNone = thanLeave.reach.node == -1;
        boolean fromLeaveNone = fromLeave.leave.node == -1;
        boolean fromReachNone = fromLeave.reach.node == -1;

        if (thanLeaveNone) {
            if (thanReachNone) {
                return false;
            } else if (!fromLeaveNone && (thanLeave.reach.latest) < (fromLeave.leave.earliest)) {
                return true;
            }
        } else if (thanReachNone) {
            if (!fromReachNone && (fromLeave.reach.latest) < (thanLeave.leave.earliest)) {
                return true;
            }
        } else {
            // With both present, a strict gap on either side makes it true. Example:
            // thanLeave.reach.latest 4 and fromLeave.leave.earliest 6 give 4 < 6, so true.
            if ((fromLeaveNone || (thanLeave.reach.latest) >= ((fromLeave.leave.earliest)))
                    && (fromReachNone || (fromLeave.reach.latest) >= ((thanLeave.leave.earliest)))) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether "toSlot" shares a route with "fromSlot" or lies outside the king interval.
     */
    private boolean isOverlapping(Spp fromSlot, Spp toSlot, KingInterval kingInterval) {
        if (sharesRoute(fromSlot, toSlot)) {
            return true;
        }

        // Outside the interval means toSlot's reach ends before start or its leave begins after
        // end. Example: start 3 and end 12 make reach.latest 2 or leave.earliest 13 count as
        // overlapping.
        if (toSlot.reach.node != -1 && toSlot.reach.latest < kingInterval.start) {
            return true;
        }

        if (toSlot.leave.node != -1 && kingInterval.end < toSlot.leave.earliest) {
            return true;
        }

        return false;
    }

    /**
     * Whether "fromSlot" and "toSlot" can travel over a common square.
     */
    private static boolean sharesRoute(Spp fromSlot, Spp toSlot) {
        // The two checks are not symmetric: toSlot's reach set is tested for fromSlot's leave
        // node, and fromSlot's reach set for toSlot's leave node; a node of -1 skips that test.
        if (toSlot.reach.node != -1 && fromSlot.leave.node != -1 && toSlot.reach.reachable.contains(fromSlot.leave.node)) {
            return true;
        }

        if (toSlot.leave.node != -1 && fromSlot.reach.node != -1 && fromSlot.reach.reachable.contains(toSlot.leave.node)) {
            return true;
        }

        return false;
    }
}
