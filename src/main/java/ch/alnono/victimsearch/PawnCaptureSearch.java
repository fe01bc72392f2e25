/*
 * Tries to reroute a pawn's path through a candidate square before its capture. The capture comes
 * as a pending Move borrowed from the shared stats pool and is given back at the end of run. run
 * finds the path segment from the move's from-square to its to-square, then walks candidate
 * squares on both neighbouring sideways coordinates, one pawn step at a time. It prices each
 * candidate against the direct leg with the getSlot matrices, and where the detour is free or fits
 * the free move and capture budget it edits the path, places it, records the choice and flushes
 * the header. It then undoes every edit, so the pawn's path is unchanged when run returns.
 */
package ch.alnono.victimsearch;

import ch.alnono.chess.tactics.pawncapture.Move;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.lists.Link;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.search.node.CapturePathState;
import ch.alnono.pss.state.PssState;

public final class PawnCaptureSearch extends BaseEncoder {
   private int pawnSquare;
   private int fromSquare;
   /**
    * End square of the matched segment, read from its end link; in the en passant case it differs
    * from the move's to-square.
    */
   private int toSquare;
   private CapturePathState pawnMove;
   private Link startNode;
   private Link nextNode;
   /**
    * vMt of the segment's end link as found, written back after each trial that changes it.
    */
   private int savedFlag;
   private int midSquare;
   /**
    * viaSquare of the pending move; a negative value means there is no en passant square.
    */
   private int epSquare;
   /**
    * Zero-based count of candidates tried, shown by getProgressKey; it starts at -1.
    */
   private int index2;
   private int maxAttempts;

   public PawnCaptureSearch(SeekController controller, int side) {
      super(7, controller, side);
   }

   @Override
   public final void run() {
      Link pending = this.stats.pendingPmtWicpl.take();
      this.epSquare = ((Move)pending.value).viaSquare;
      this.pawnSquare = ((Move)pending.value).square;
      this.fromSquare = ((Move)pending.value).fromSquare;
      this.pawnMove = (CapturePathState)this.context.nodes[this.index][this.pawnSquare];
      this.startNode = null;

      // Scans consecutive link pairs for the segment from fromSquare to the move's to-square; with
      // an en passant square the end link may instead hold the to-square plus
      // Geometry.pawnSteps[index]. Only the first match is used.
      for(Link link = this.pawnMove.chain.head; link.next() != null; link = link.next()) {
         if (((PssState)link.value).sequence == this.fromSquare && (((PssState)link.next().value).sequence == ((Move)pending.value).toSquare || this.epSquare >= 0 && ((PssState)link.next().value).sequence - Geometry.pawnSteps[this.index] == ((Move)pending.value).toSquare)) {
            this.startNode = link;
            this.nextNode = link.next();
            this.toSquare = ((PssState)this.nextNode.value).sequence;
            this.savedFlag = ((PssState)this.nextNode.value).vMt;
            break;
         }
      }

      if (this.startNode != null) {
         // spare is set to 1 on the start link for the duration of the trials, so a start link
         // already at 1 is not tried again.
         if (((PssState)this.startNode.value).spare != 1) {
            // This search names the file (sideways, the capture direction) "rank" and the rank "file".
            int fromRank = BoardTables.files[this.fromSquare];
            int toRank = BoardTables.files[this.toSquare];
            int fromFile = BoardTables.ranks[this.fromSquare];
            int toFile = BoardTables.ranks[this.toSquare];
            int rankDelta = toRank - fromRank;
            int spare = ((PssState)this.startNode.value).spare;
            this.index2 = -1;
            if (rankDelta == 0) {
               // Worked numbers: a straight segment from forward coordinate 1 to 6 allows 2 * (5 -
               // 1) = 8 candidates with spare 0, or 4 otherwise; a segment from 1 to 6 that shifts
               // one sideways allows 5 - 1 + 1 = 5.
               this.maxAttempts = (((PssState)this.startNode.value).spare != 0 ? 1 : 2) * (Math.abs(toFile - fromFile) - 1);
            } else {
               this.maxAttempts = Math.abs(toFile - fromFile) - Math.abs(rankDelta) + 1;
            }

            // Tries the sideways neighbour at -1 and then at +1; spare is reset to its saved value
            // first so both passes start from the same state.
            for(int offset = -1; offset <= 1; offset += 2) {
               ((PssState)this.startNode.value).spare = spare;
               if (((PssState)this.startNode.value).spare != 1) {
                  ((PssState)this.startNode.value).spare = 1;
                  int rank;
                  if ((rank = fromRank + offset) >= 0 && rank <= 7) {
                     int rankDistance = Math.abs(rank - toRank);
                     Matrix matrix = this.getSlot();
                     int distance = 1;

                     while(true) {
                        int file;
                        // Walks forward from the from-square; the walk ends when it leaves the
                        // board or when the forward distance left to the target is less than the
                        // sideways distance still to cover.
                        int fileDistance = Math.abs((file = fromFile + distance * Geometry.pawnSteps[this.index]) - toFile);
                        if (file < 0 || file > 7 || fileDistance < rankDistance) {
                           break;
                        }

                        // With an en passant square, candidates on the target's sideways
                        // coordinate are skipped when their forward coordinate is at or before the
                        // en passant square's for index 0, or at or beyond it for index 1.
                        if (this.epSquare < 0 || rank != BoardTables.files[this.toSquare] || (this.index != 0 || file > BoardTables.ranks[this.epSquare]) && (this.index != 1 || file < BoardTables.ranks[this.epSquare])) {
                           // The counter grows before the candidate is priced, so candidates that
                           // fail the cost checks still count.
                           ++this.index2;
                           this.midSquare = BoardTables.squareAt[file][rank];
                           byte directExtra;
                           byte directCost;
                           int cost;
                           int extra;
                           // For saved flags below zero other than -2, the leg into the target is
                           // priced with costs and pathCost; otherwise every leg uses pawnDistance
                           // and tables. directCost and directExtra are the segment's current
                           // price, cost and extra the price through midSquare.
                           if (this.savedFlag != -2 && this.savedFlag < 0) {
                              if (this.midSquare != this.toSquare) {
                                 directExtra = matrix.pathCost[this.fromSquare][this.toSquare];
                                 directCost = matrix.costs[this.fromSquare][this.toSquare];
                                 cost = matrix.pawnDistance[this.fromSquare][this.midSquare] + matrix.costs[this.midSquare][this.toSquare];
                                 extra = matrix.tables[this.fromSquare][this.midSquare] + matrix.pathCost[this.midSquare][this.toSquare];
                              } else {
                                 // When the candidate is the target itself, only flag -3 is
                                 // priced; any other such flag ends the forward walk for this
                                 // neighbour.
                                 if (this.savedFlag != -3) {
                                    break;
                                 }

                                 directExtra = matrix.pathCost[this.fromSquare][this.toSquare];
                                 directCost = matrix.costs[this.fromSquare][this.toSquare];
                                 cost = matrix.pawnDistance[this.fromSquare][this.toSquare];
                                 extra = matrix.tables[this.fromSquare][this.toSquare];
                              }
                           } else {
                              directExtra = matrix.tables[this.fromSquare][this.toSquare];
                              directCost = matrix.pawnDistance[this.fromSquare][this.toSquare];
                              cost = matrix.pawnDistance[this.fromSquare][this.midSquare];
                              extra = matrix.tables[this.fromSquare][this.midSquare];
                              if (this.midSquare != this.toSquare) {
                                 cost += matrix.pawnDistance[this.midSquare][this.toSquare];
                                 extra += matrix.tables[this.midSquare][this.toSquare];
                              }
                           }

                           if (cost < 62 && extra < 16) {
                              // The deltas are what the detour adds over the direct leg; when both
                              // are zero it is free, and no budget check or state.applyMove call
                              // is made.
                              int costDelta = cost - directCost;
                              int extraDelta = extra - directExtra;
                              if (costDelta == 0 && extraDelta == 0) {
                                 if (this.midSquare == this.toSquare) {
                                    // The target as candidate is placed only when its end link's
                                    // vMt is zero or negative other than -2; the link is marked -2
                                    // for the placement.
                                    if (((PssState)this.nextNode.value).vMt != -2 && ((PssState)this.nextNode.value).vMt <= 0) {
                                       this.writer.begin();
                                       // takeMask and restoreMask bracket the edits to the pawn
                                       // node, and the state changes begun on the writer are
                                       // returned with state.restore followed by state.apply.
                                       long mask = this.pawnMove.takeMask();
                                       ((PssState)this.nextNode.value).vMt = -2;
                                       this.session.placeOnPath(this.pawnMove, this.startNode, (PssState)this.nextNode.value, this.cursor, -1);
                                       this.header.flush();
                                       this.state.restore(this.writer);
                                       // If links now lie between the start and end links, that
                                       // range is passed to applyLink with zero cost.
                                       if (this.startNode.next() != this.nextNode) {
                                          this.pawnMove.applyLink(this.startNode.next(), this.nextNode.previous(), 0, 0);
                                       }

                                       this.state.apply(this.writer);
                                       this.pawnMove.restoreMask(mask);
                                    }
                                 } else {
                                    this.writer.begin();
                                    // Inserts the candidate as a new link flagged -2 between start
                                    // and end and places the path from it; when it shares the
                                    // target's sideways coordinate, placeUnion is also called for
                                    // the pawn.
                                    Link inserted = this.pawnMove.insertAfter(this.startNode, this.midSquare, -2, 0, 0);
                                    this.session.placeOnPath(this.pawnMove, inserted, (PssState)this.nextNode.value, this.cursor, -1);
                                    if (BoardTables.files[this.midSquare] == BoardTables.files[this.toSquare]) {
                                       this.session.placeUnion(this.pawnSquare, this.index, this.writer, this.context, this.state.freeMoves, this.state.parent.freeMoves);
                                    }

                                    this.cursor.record(this.pawnMove.label, new int[]{this.midSquare});
                                    this.header.flush();
                                    this.state.restore(this.writer);
                                    // The range from startNode.next() to nextNode.previous() holds
                                    // the inserted link and goes to applyLink with the cost it was
                                    // inserted with: zero here, the deltas in the branch below.
                                    this.pawnMove.applyLink(this.startNode.next(), this.nextNode.previous(), 0, 0);
                                    this.state.apply(this.writer);
                                 }

                                 ((PssState)this.nextNode.value).vMt = this.savedFlag;
                              } else if (costDelta <= this.state.freeMoves && extraDelta <= this.state.freeCaptures) {
                                 this.writer.begin();
                                 if (this.midSquare == this.toSquare) {
                                    long mask = this.pawnMove.takeMask();
                                    ((PssState)this.nextNode.value).vMt = -2;
                                    // The deltas are charged to the pawn node directly; the choice
                                    // is recorded and flushed only if state.applyMove accepts it,
                                    // and the charge is reversed with the negated deltas.
                                    this.pawnMove.addCost(costDelta, extraDelta);
                                    if (this.state.applyMove(this.writer, this.pawnMove, 256, false)) {
                                       this.cursor.record(this.pawnMove.label, new int[]{this.midSquare});
                                       this.header.flush();
                                    }

                                    this.state.restore(this.writer);
                                    this.pawnMove.addCost(-costDelta, -extraDelta);
                                    ((PssState)this.nextNode.value).vMt = this.savedFlag;
                                    this.state.apply(this.writer);
                                    this.pawnMove.restoreMask(mask);
                                 } else {
                                    // Same as the free insert, but the new link carries the deltas
                                    // and the placement runs only after state.applyMove accepts
                                    // the move.
                                    Link inserted = this.pawnMove.insertAfter(this.startNode, this.midSquare, -2, costDelta, extraDelta);
                                    if (this.state.applyMove(this.writer, this.pawnMove, 256, false)) {
                                       this.session.placeOnPath(this.pawnMove, inserted, (PssState)this.nextNode.value, this.cursor, -1);
                                       if (BoardTables.files[this.midSquare] == BoardTables.files[this.toSquare]) {
                                          this.session.placeUnion(this.pawnSquare, this.index, this.writer, this.context, this.state.freeMoves, this.state.parent.freeMoves);
                                       }

                                       this.cursor.record(this.pawnMove.label, new int[]{this.midSquare});
                                       this.header.flush();
                                    }

                                    this.state.restore(this.writer);
                                    this.pawnMove.applyLink(this.startNode.next(), this.nextNode.previous(), costDelta, extraDelta);
                                    ((PssState)this.nextNode.value).vMt = this.savedFlag;
                                    this.state.apply(this.writer);
                                 }
                              }
                           }
                        }

                        ++distance;
                     }
                  }
               }
            }

            ((PssState)this.startNode.value).spare = spare;
         }
      } else {
         // With no matching segment, pawnMove is cleared so the progress key reads UNUSED, and the
         // header is flushed without any trial.
         this.pawnMove = null;
         this.header.flush();
      }

      this.stats.pendingPmtWicpl.give(pending);
   }

   @Override
   public final String getName() {
      return "Pawn capture square";
   }

   @Override
   public final String getProgressKey() {
      // Shows the number of candidates tried (index2 + 1) over maxAttempts.
      return this.pawnMove == null ? "UNUSED" : "(" + (this.index2 + 1) + "/" + this.maxAttempts + ")";
   }

   @Override
   public final String getChoiceKey() {
      // Builds the label from the pawn's name, the fixed x[??] marker and the current candidate
      // square.
      StringBuilder builder = new StringBuilder();
      Encoding name = NameTable.names[this.index][this.pawnSquare];
      builder.append(name.text());
      builder.append(" -> ");
      builder.append(name.text());
      builder.append("x[??]");
      builder.append(BoardTables.squareName(this.midSquare));
      return builder.toString();
   }

   @Override
   public final String toString() {
      return "PMtWithICPSP [pP=" + this.pawnMove + "]";
   }
}
