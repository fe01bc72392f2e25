/*
 * Finds, for both sides, cases where a side would need more spare moves than it has, by walking
 * the per-piece lines of a game-state and their linked vectors. Each public scan stops at its
 * first decisive case and returns it: -1 when spareMoves falls short, -2 after a ChangeRecord or
 * landmark request was queued in the pool, and 0 when nothing was found. The scans share the
 * state's lines, the attack map, the classification tables and small per-instance arrays. scan()
 * must run before scanFourth, because only scan() fills the king files that scanPacketThreats
 * reads. scanEnders rebuilds its per-side piece arrays on each call before it reads them.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.chess.moves.StateFlags;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Arc2.Arc;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.encoder.search.Position;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;

/**
 * Holds only references plus scratch arrays (kingFiles and the three per-side piece arrays), which
 * the scans overwrite, so one instance's scans share that scratch state.
 */
public final class ThreatScanner
{
   private final ch.alnono.trellis.Position state;                                                                         // the game-state being analyzed
   private final Classifier      tables;                                                                        // the move-classification tables
   private final ConflictMasks   attackMap;                                                                     // the attack map
   private final Frame           pool;                                                                          // the pool in which new constraints are recorded
   /**
    * The second dimension is 9 so that up to eight lines from slots 8 to 15 fit, plus the null
    * entry that scanEnders writes after the last one.
    */
   private final Line[][]        sideAPieces;                                                                   // per side, the pieces of capture kind 2 or 3
   private final Line[][]        sideBPieces;                                                                   // per side, the pieces of capture kind 2 or 4
   private final Line[][]        sideCPieces;                                                                   // per side, the pieces of capture kind 5
   private final Position        cache;                                                                         // holds the mask that selects the packets to follow
   /**
    * Indexed by side and filled by initKingFiles; scanPacketThreats compares each entry against 1
    * and maps it through Encoding.fileKind.
    */
   private final int[]           kingFiles  = new int[2];
   /**
    * Built once in the constructor and tested in scanEnders against
    * StateFlags.cellMasks[side][piece] to decide whether aRookEnderCheck runs.
    */
   private final StateFlags      rights;                                                                        // the trapped-piece flags of the final position                                                       // the king file for each side

   /**
    * Each of the five mask arrays is indexed by side; neededDefence returns 2 only when every bit
    * of the chosen mask is set in the position's occupancy.
    */
   private static long[] castleMaskA = new long[] {8623489024L, 275951648768L};      // occupancy patterns
   private static long[] castleMaskB = new long[] {2207613190144L, 70643622084608L}; // per side, checked
   private static long[] castleMaskC = new long[] {8606711808L, 277025390592L};      // in neededDefence
   private static long[] castleMaskD = new long[] {3298585214976L, 211109453758464L};
   private static long[] castleMaskE = new long[] {1108101562368L, 141012366262272L};
   /**
    * Only the eight entries set in the first static block are non-zero, so for any other square
    * closureThreat's occupancy test fails and no extra square is added.
    */
   private static long[] squareBits  = new long[64];                                 // per-square occupancy masks used in closureThreat
   /**
    * The eight entries set in the second static block are line slots (4 or 5) of the opposing
    * side, read only when the matching squareBits entry has a bit set in the occupancy.
    */
   private static int[]  squareShifts = new int[64];                                 // per-square piece index used together with squareBits

   /**
    * Constructs a new ThreatScanner.
    * 
    * @param state the GameState to analyze
    * @param tables the move classification tables
    * @param attackMap the search-side attack-map
    * @param pool the pool in which new constraints are recorded
    * @param cache holds the mask that selects the packets to follow
    */
   public ThreatScanner(final ch.alnono.trellis.Position state, final Classifier tables, final ConflictMasks attackMap,
           final Frame pool, final Position cache)
   {
      // The constructor only stores references and allocates arrays; it runs no scan, so kingFiles
      // stays zero until scan() is called.
      this.state = state;
      this.tables = tables;
      this.attackMap = attackMap;
      this.pool = pool;
      this.cache = cache;
      // The flags are built from the state's nested context at construction time, so later changes
      // to that context do not reach them.
      this.rights = new StateFlags(state.context.context);

      // All three arrays start full of nulls; scanEnders fills and null-terminates them, and the
      // ender checks read them only after that.
      this.sideAPieces = new Line[2][9];
      this.sideBPieces = new Line[2][9];
      this.sideCPieces = new Line[2][9];
   }

   // the names TorrentEngine runs the scans by, in the order 003 Solver runs MoveChecker's
   public final void scan()
   {
      // This is the only step that fills kingFiles, so it has to run before scanFourth.
      initKingFiles();
   }

   /**
    * scanFirst to scanFourth each pass the result of one scan through unchanged.
    */
   public final int scanFirst()
   {
      return scanClosures();
   }

   public final int scanSecond()
   {
      return scanThreats();
   }

   public final int scanThird()
   {
      return scanEnders();
   }

   public final int scanFourth()
   {
      return scanPacketThreats();
   }

   public final void initKingFiles()
   {
      // Each king file comes from the piece held by cell 0 of that side in the root, mapped
      // through Encoding.kingFileOf.
      kingFiles[0] = Encoding.kingFileOf[state.state.root.getCell(0, 0).getPiece()];
      kingFiles[1] = Encoding.kingFileOf[state.state.root.getCell(1, 0).getPiece()];
   }

   // ======================================================================
   // ============================ MAIN THREAT SCANNER ============================
   // ======================================================================

   /**
    * Runs the threat-detectors for both sides.
    */
   public final int scanThreats()
   {
      // The detectors run in a fixed order for side 0, then side 1; the first -1 or -2 ends the
      // scan and is returned, and any other value moves on to the next detector.
      int temp = 0;
      for (int i = 0; i <= 1; i += 1)
      {
         // fillMasks must run for side i first, because exchangeThreat reads slotMasks[i] and
         // reversDiagThreat reads activeMasks[i].
         attackMap.fillMasks(i);
         // The three calls pair file 0 with small piece 2, file 7 with small piece 3, and file 3
         // with small piece 1; only the first two pairs reach the trapped-piece branches inside
         // exchangeThreat.
         if ((temp = exchangeThreat(i, 0, 2)) == -1 || temp == -2)
         {
            return temp;
         }
         if ((temp = exchangeThreat(i, 7, 3)) == -1 || temp == -2)
         {
            return temp;
         }
         if ((temp = exchangeThreat(i, 3, 1)) == -1 || temp == -2)
         {
            return temp;
         }
         // invaderThreat takes a file, from which it derives the small piece, and the threatening
         // line slot: 2 for file 0 and 3 for file 7.
         if ((temp = invaderThreat(i, 0, 2)) == -1 || temp == -2)
         {
            return temp;
         }
         if ((temp = invaderThreat(i, 7, 3)) == -1 || temp == -2)
         {
            return temp;
         }
         if ((temp = reversDiagThreat(i)) == -1 || temp == -2)
         {
            return temp;
         }
         // The castle path checks run only when side i has no spare moves. Through
         // short-circuiting, the second check runs only if the first returned 0, so temp holds
         // whichever of them was non-zero.
         if (state.spareMoves[i] == 0
               && ((temp = castlePathCheck(i, 8, 9, 6)) != 0
                     || (temp = castlePathCheck(i, 15, 14, 7)) != 0)
               && (temp == -1 || temp == -2))
         {
            return temp;
         }
      }
      return 0;
   }

   // checks the files flagged in the attack map for a partner piece that reaches the far ranks
   private int reversDiagThreat(final int i)
   {
      // activeMasks[i] is a bitmask of files; bit f set means file f is examined, and a zero mask
      // ends the scan at once.
      final int files = attackMap.activeMasks[i];
      if (files == 0)
         return 0;
      final int opp = Indexes.opposite[i];
      fileLoop: for (int file = 0; file <= 7; file += 1)
      {
         if ((files & 1 << file) == 0)
            continue;
         // The file is mapped to the side's small-piece slot, and that line must end at a marker
         // on the same file to be considered.
         final int smallPiece = Encoding.pieceOnFile[file];
         final Line line = state.lines[i][smallPiece];
         if (line.marker == null || BoardTables.fileOf[((Spp) line.marker.value).square] != file)
            continue;
         // Every link strictly between the head's successor and the marker must have piece -1; any
         // other value skips this file.
         for (Link v = line.head().next(); v != line.marker; v = v.next())
         {
            if (((Spp) v.value).piece != -1)
               continue fileLoop;
         }
         // The opposing side's cell for the same slot must be at level 0 or below and still hold
         // that piece before its partner is looked at.
         final Cell cell = state.state.root.getCell(opp, smallPiece);
         if (cell.level() <= 0 && cell.getPiece() == smallPiece)
         {
            final int partner = cell.partner();
            // Only partners in slots 8 and up count, and their line on side i must have a marker
            // with sppCount 1 on this file and a link after that marker.
            if (partner >= 8)
            {
               final Line partnerLine = state.lines[i][partner];
               if (partnerLine.marker != null
                     && ((Spp) partnerLine.marker.value).sppCount == 1
                     && BoardTables.fileOf[((Spp) partnerLine.marker.value).square] == file
                     && partnerLine.marker.next() != null)
               {
                  final int sq = ((Spp) partnerLine.marker.next().value).square;
                  // The link after the marker must stay on this file and reach rank 0 or 1 for
                  // side 0, or rank 6 or 7 for side 1.
                  if (BoardTables.fileOf[sq] == file
                        && (BoardTables.rankOf[sq] <= 1 && i == 0 || BoardTables.rankOf[sq] >= 6 && i == 1))
                  {
                     // The first matching file decides the result: side i must keep one spare
                     // move, charged to the history of the partner marker's chain.
                     return requireDefence(i, ((Spp) partnerLine.marker.value).chain.history, 1);
                  }
               }
            }
         }
      }
      return 0;
   }

   // ======================================================
   // =============== THREAT SCANNER METHODS ===============
   // ======================================================

   private int exchangeThreat(final int i, final int bigPiece, final int smallPiece)
   {
      // A zero slot mask for this file means the attack map holds nothing here, so the method
      // returns 0 without reading any lines.
      if (attackMap.slotMasks[i][bigPiece] != 0)
      {
         final int opp = Indexes.opposite[i];
         final Line smallPieceLine = state.lines[opp][smallPiece];
         final Link v = smallPieceLine.head();
         // The opposing small piece is checked only when none of the bits in 0x27 are set in its
         // head history's flags.
         if ((((Spp) v.value).chain.history.flags & 0x27) == 0)
         {
            final Link v2 = v.next();
            // Here bigPiece is compared with a file index, so the second link must lie on the same
            // file the caller passed.
            if (v2 != null && bigPiece == BoardTables.fileOf[((Spp) v2.value).square])
            {
               // When the first two links share a square and the opponent has at most one spare
               // move, the trapped-piece test decides alone whether the result is -1.
               if (((Spp) v2.value).square == ((Spp) v.value).square)
               {
                  if (state.spareMoves[opp] <= 1)
                  {
                     if (smallPiece == 2)
                     {
                        // Small piece 2 is paired with slot 6 and small piece 3 with slot 7; the
                        // test only applies when that slot's line has a single link (head equals
                        // tail).
                        final Line temp = state.lines[opp][6];
                        if (temp.head() == temp.tail() && bigPieceTrapped(i, bigPiece) == -1)
                           return -1;
                     }
                     if (smallPiece == 3)
                     {
                        final Line temp = state.lines[opp][7];
                        if (temp.head() == temp.tail() && bigPieceTrapped(i, bigPiece) == -1)
                           return -1;
                     }
                  }
               }
               else
               {
                  // Otherwise each of side i's lines in slots 8 to 15 is tried when its role
                  // differs from its slot and the role's start square is on this file; the first
                  // one with a positive choke count ends the method.
                  for (int j = 8; j <= 15; j += 1)
                  {
                     final Line line = state.lines[i][j];
                     if (line.role() != j
                           && BoardTables.fileOf[NameTable.entries[i][line.role()].startSquare] == bigPiece)
                     {
                        final int items = chokeCount(smallPieceLine, line);
                        if (items > 0)
                        {
                           int needed = items;
                           // An iffMax below 2147483547 caps the requirement at 1, or at 2 when
                           // iffMax is positive and the count is at least 2. For example, items 3
                           // with iffMax 5 needs 2, and items 3 with iffMax 0 needs 1. An
                           // unbounded iffMax keeps the raw count.
                           if (((Spp) v2.value).iffMax < 2147483547)
                           {
                              if (((Spp) v2.value).iffMax > 0 && items >= 2)
                                 needed = 2;
                              else
                                 needed = 1;
                           }

                           // With too few spare moves the position is rejected; otherwise the
                           // opponent's head history is charged with the needed moves, and -2
                           // reports the queued change.
                           if (state.spareMoves[opp] < needed)
                              return -1;
                           else
                           {
                              final ChangeRecord save = pool.records.nextChange();
                              save.setRemove(((Spp) v.value).chain.history, opp, needed);
                              return -2;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return 0;
   }

   // ==========================================================
   // =============== THREAT EVALUATION METHODS ===============
   // ==========================================================

   private int bigPieceTrapped(final int i, final int piece)
   {
      // Returns -1 in two cases and 0 otherwise. In the first case, side i's small-piece line has
      // a marker on this file, and walking back from the marker to the head finds no link that
      // carries a piece.
      final int smallPiece = Encoding.pieceOnFile[piece];
      Line line = state.lines[i][smallPiece];
      if (line.marker != null && BoardTables.fileOf[((Spp) line.marker.value).square] == piece)
      {
         boolean blocked = false;
         Link v = line.marker;
         while (v != null)
         {
            if (((Spp) v.value).piece >= 0)
            {
               blocked = true;
               break;
            }
            v = v.previous();
         }
         if (blocked == false)
            return -1;
      }
      // In the second case, the opposing small-piece line is linked to slot 8 or above and none of
      // its links carries a piece. The linked line on side i then ends at a marker on this file,
      // and walking back from it reaches either a link holding the small piece or the head without
      // meeting any other piece.
      final int opp = Indexes.opposite[i];
      line = state.lines[opp][smallPiece];
      // A linkedPiece below 8 skips the second case entirely and the method returns 0.
      if (line.linkedPiece() >= 8)
      {
         boolean capturable = false;
         Link v = line.head();
         while (v != null)
         {
            if (((Spp) v.value).piece >= 0)
            {
               capturable = true;
               break;
            }
            v = v.next();
         }
         if (capturable == false)
         {
            final Line capturingLine = state.lines[i][line.linkedPiece()];
            if (capturingLine.marker != null
                  && BoardTables.fileOf[((Spp) capturingLine.marker.value).square] == piece)
            {
               capturable = false;
               v = capturingLine.marker;
               while (v != null)
               {
                  if (((Spp) v.value).piece == smallPiece)
                     break;
                  if (((Spp) v.value).piece >= 0)
                  {
                     capturable = true;
                     break;
                  }
                  v = v.previous();
               }
               if (capturable == false)
                  return -1;
            }
         }
      }
      return 0;
   }

   /**
    * Returns 0, 1, 2, or the result of MaskTable.classify. It expects bigPieceOpp to have a link
    * after its head (exchangeThreat checks this) and line to have a marker with a predecessor. The
    * walk starts at the link before the marker and goes backwards through the chain of lines.
    */
   private int chokeCount(final Line bigPieceOpp, final Line line)
   {
      final int bigPiece = BoardTables.fileOf[((Spp) bigPieceOpp.head().value).square];
      final Link l1 = bigPieceOpp.head().next();// v1 what we come from
      final Link l2 = line.marker.previous();// v2 choke point
      final int c = 6;// the initial type of piece
      final int d = BoardTables.rankOf[((Spp) l1.value).square];
      final int e = ((Spp) line.head().value).side;// side of the first vector of the line
      final int f = ((Spp) l2.value).side;// is where I come from on my side
      // g is 1 only when the opposing line is unlinked and its second link is also its last.
      final int g = bigPieceOpp.linkedPiece() < 0 && l1.next() == null ? 1 : 0;
      final int h = ((Spp) bigPieceOpp.head().value).side;// on which side is the vector of the big piece?
      // There are three branches: l1 off both the front and base rank of side e with g 1, l1 off
      // those ranks with g 0, and l1 on one of them. All three share the same backward walk and
      // differ in the stop conditions.
      if (BoardTables.rankOf[((Spp) l1.value).square] != Geometry.frontRank[e]
            && BoardTables.rankOf[((Spp) l1.value).square] != Geometry.baseRank[e])
      {
         if (g == 1)
         {
            boolean chk = false;
            Link end = l2;
            int who = f;// initially who is on his side where I come from
            int type = c;
            while (end != null)
            {
               // A link that carries a piece switches the acting side and jumps to the tail of
               // that piece's line. If that piece's capture kind is not 6 and the new side has two
               // or more spare moves, the walk stops.
               if (((Spp) end.value).piece >= 0)
               {
                  who = Indexes.opposite[who];// opponent moves now
                  final Line tempLine = state.lines[who][((Spp) end.value).piece];// search for line
                  type = Encoding.captureKind[tempLine.role()];// find the type of piece
                  if (type != 6 && state.spareMoves[who] >= 2)
                  {
                     if (chk == true)
                        return 1;
                     else
                        return 0;
                  }
                  end = tempLine.tail();

                  continue;
               }
               else
               {
                  // Reaching a first link (no predecessor) ends the walk. It succeeds only if that
                  // link's fIndex is the small piece on bigPiece's file, giving classify's result
                  // when l1 has fIndex 1 and 2 otherwise.
                  if (end.previous() == null)
                  {
                     if (((Spp) end.value).fIndex == Encoding.pieceOnFile[bigPiece])
                     {
                        if (((Spp) l1.value).fIndex == 1)
                           return MaskTable.classify(state, l1);
                        else
                           return 2;
                     }
                     else
                     {
                        if (chk == true)
                           return 1;
                        else
                           return 0;
                     }
                  }
                  // An empty link steps back one more link, which must lie on bigPiece's file;
                  // kind 2 with any spare move, or kind 3 with more than one, stops the walk.
                  end = end.previous();// skip the opponent's piece to see if it blocks
                  if (BoardTables.fileOf[((Spp) end.value).square] == bigPiece)// if it's friend
                  {
                     if ((type == 2 && state.spareMoves[who] > 0)
                           || (type == 3 && state.spareMoves[who] > 1))// if there material diff is too big
                     {
                        if (chk == true)
                           return 1;
                        else
                           return 0;
                     }
                     // chk turns true once a stepped-back link is at or beyond l1's rank d in h's
                     // direction: rank at least d when h is 0, at most d when h is 1. After that,
                     // early stops return 1 instead of 0.
                     chk |= h == 0
                           && BoardTables.rankOf[((Spp) end.value).square] >= d
                           || h == 1
                           && BoardTables.rankOf[((Spp) end.value).square] <= d;// if the choke-point is between big and small piece
                     continue;
                  }
                  else
                  {
                     if (chk == true)
                        return 1;
                     else
                        return 0;
                  }
               }
            }
         }
         else
         {
            Link end = l2;
            int who = f;// tells who is his side, where l1 is originally
            int type = c;
            while (end != null)
            {
               if (((Spp) end.value).piece >= 0)
               {
                  who = Indexes.opposite[who];// opponent moves now
                  final Line tempLine = state.lines[who][((Spp) end.value).piece];// search for line
                  type = Encoding.captureKind[tempLine.role()];// find the type of piece
                  if (type != 6 && state.spareMoves[who] >= 2)
                     return 0;
                  end = tempLine.tail();

                  continue;
               }
               else
               {
                  if (end.previous() == null)
                  {
                     if (((Spp) end.value).fIndex == Encoding.pieceOnFile[bigPiece])
                     {
                        // In this branch the first link only counts when the walk ended on the big
                        // piece's side h; otherwise the result is 0.
                        if (who == h)
                        {
                           if (((Spp) l1.value).fIndex == 1)
                              return MaskTable.classify(state, l1);
                           else
                              return 2;
                        }
                        else
                           return 0;
                     }
                     else
                        return 0;
                  }
                  end = end.previous();// skip the opponent's piece to see if it blocks
                  // Any failed condition returns 0 immediately, including a stepped-back link past
                  // l1's rank d in h's direction, so this branch never produces 1 from chk.
                  if ((BoardTables.fileOf[((Spp) end.value).square] != bigPiece)
                        || (type == 2 && state.spareMoves[who] > 0)
                        || (type == 3 && state.spareMoves[who] > 1)
                        || (h == 0 && BoardTables.rankOf[((Spp) end.value).square] > d)
                        || (h == 1 && BoardTables.rankOf[((Spp) end.value).square] < d))// if there material diff is too big
                  {
                     return 0;
                  }
               }
            }
         }
      }
      else
      {
         Link end = l2;
         int who = f;// tells who is his side, where l1 is originally
         int type = c;
         while (end != null)
         {
            if (((Spp) end.value).piece >= 0)
            {
               who = Indexes.opposite[who];// opponent moves now
               final Line tempLine = state.lines[who][((Spp) end.value).piece];// search for line
               type = Encoding.captureKind[tempLine.role()];// find the type of piece
               if (type != 6 && state.spareMoves[who] >= 2)
                  return 0;
               end = tempLine.tail();

               continue;
            }
            else
            {
               if (end.previous() == null)
               {
                  if (((Spp) end.value).fIndex == Encoding.pieceOnFile[bigPiece])
                  {
                     // On the base or front rank, a first link on square 25 or 30 whose occupancy,
                     // under the mask shown, differs from the pattern shown yields 1; every other
                     // square yields 2.
                     if ((((Spp) l1.value).square == 25 && (state.position.occupancy & 0x4000400000L) != 274882101248L)
                           || (((Spp) l1.value).square == 30 && (state.position.occupancy & 0x200020000L) != 8590065664L))
                        return 1;
                     else
                        return 2;
                  }
                  else
                     return 0;
               }
               end = end.previous();// skip the opponent's piece to see if it blocks
               if ((BoardTables.fileOf[((Spp) end.value).square] != bigPiece)
                     || (type == 2 && state.spareMoves[who] > 0)
                     || (type == 3 && state.spareMoves[who] > 1))// if there material diff is too big
               {
                  return 0;
               }
            }
         }
      }
      // Reached only when the backward walk runs off the chain with end null.
      return 0;
   }

   /**
    * Returns only 0 or -1 and never queues a change. It looks for the threat piece followed by the
    * opposing small piece on side i's line linked to that small piece, and then for whether the
    * threat line can afford its route.
    */
   private int invaderThreat(final int i, final int piece, final int threat)
   {
      final int opp = Indexes.opposite[i];
      final int smallPiece = Encoding.pieceOnFile[piece];

      final Line smallPieceOpp = state.lines[opp][smallPiece];
      final Spp smallHead = (Spp) smallPieceOpp.head().value;
      final int xSep = Math.abs(smallHead.square - ((Spp) smallPieceOpp.tail().value).square);

      // The opposing small piece must be linked to slot 8 or above, have depth 0 or 1, and have
      // head and tail squares at most 1 apart, or exactly 2 apart when the line is shifted. For
      // example, head 12 and tail 14 pass only if isShifted is true.
      if (smallPieceOpp.linkedPiece() < 8 || smallPieceOpp.depth > 1
            || !(xSep <= 1 || (xSep == 2 && smallPieceOpp.isShifted() == true)))
      {
         return 0;
      }
      final Line bigPieceMoverLine = state.lines[i][smallPieceOpp.linkedPiece()];
      {
         // invaders becomes 1 at the first link carrying the threat piece, and 2 only if a later
         // link carries the small piece. A second threat link, any small-piece link, or
         // captureState 2 ends the walk, and the captureState test comes after the piece tests.
         Link v = bigPieceMoverLine.head().next();
         int invaders = 0;
         while (v != null)
         {
            if (((Spp) v.value).piece == threat)
            {
               if (invaders != 0)
                  break;
               invaders++;
            }
            else if (((Spp) v.value).piece == smallPiece)
            {
               if (invaders == 1)
                  invaders++;
               break;
            }

            if (((Spp) v.value).captureState == 2)
               break;
            v = v.next();
         }
         if (invaders == 2)
         {
            final Line threatLine = state.lines[opp][threat];
            // A threat line whose role no longer matches its slot is ignored.
            if (threatLine.role() != threat)
               return 0;
            Link current = threatLine.head();
            int bigPiecesSum = 0;
            int c = -1;
            // This sums the costs up to the first unbounded link and takes c as its square. A line
            // with no unbounded link after its head gives no target and no threat.
            while (current != null)
            {
               bigPiecesSum += ((Spp) current.value).sppCount;
               current = current.next();
               if (current != null && ((Spp) current.value).iffMax >= 2147483547)
               {
                  c = ((Spp) current.value).square;
                  break;
               }
            }
            if (c < 0)
               return 0;
            // generic values we're going to use in the code below
            final AttackPosition pssCalc = state.planners[opp].calculators[3];
            // The route cost runs from the threat piece's start square to c. At depth 0, the
            // history's sum bits plus the small piece's head square are passed as the squares to
            // avoid; at depth 1 those values are not used.
            final int a = NameTable.entries[opp][threat].startSquare;
            final long b = smallPieceOpp.depth == 0
                  ? ((Spp) threatLine.head().value).chain.history.getSumBits()
                  | (1L << smallHead.square)
                  : -1;
            final long b_f = smallPieceOpp.depth == 0
                  ? ((Spp) threatLine.head().value).chain.history.getPriorBits()
                  : -1;

            int value = 0;
            if (smallPieceOpp.depth == 0)
               value = pssCalc.pathCost(a, c, b, false, false, b_f, bigPiecesSum);
            else
            {
               // At depth 1 the detour is measured around the small piece, whose end square cv is
               // its tail, shifted one step forward for side i when the line is shifted.
               final int cv = ((smallPieceOpp.isShifted() == true) ? Geometry.forward[i] : 0)
                     + ((Spp) smallPieceOpp.tail().value).square;
               value = pssCalc.detourCost(a, c, false, false, smallHead.side, smallHead.fIndex, smallHead.square,
                     cv, true);
            }
            // The moves already counted on the line are subtracted. For example, a cost of 5 with
            // bigPiecesSum 3 needs 2 spare moves, so a side holding only 1 gives -1.
            if (state.spareMoves[opp] < value - bigPiecesSum)
               return -1;
         }
         else
            return 0;
      }

      return 0;
   }

   public final int scanClosures()
   {
      // Only pieces 1 to 5 of each side are considered, and the first closureThreat result of -1
      // or -2 ends the scan.
      for (int side = 0; side <= 1; side += 1)
      {
         for (int piece = 1; piece <= 5; piece += 1)
         {
            final Line curr = state.lines[side][piece];
            final int sq = ((Spp) curr.tail().value).square;
            // A candidate has depth 1, is linked to slot 8 or above, has a head history whose
            // lastMove is 1, and has a tail off its side's base rank.
            if (curr.depth == 1 && curr.linkedPiece() >= 8
                  && ((Spp) curr.head().value).chain.history.lastMove == 1
                  && BoardTables.rankOf[sq] != Geometry.baseRank[side])
            {
               final int opp = Indexes.opposite[side];
               final Line inLine = state.lines[opp][curr.linkedPiece()];
               // The candidate must appear as the piece on the second or third link of the
               // opposing line it is linked to.
               if (((Spp) inLine.head().next().value).piece != piece
                     && ((Spp) inLine.head().next().next().value).piece != piece)
               {
                  continue;
               }
               // Side 0 continues only when the tail rank is 4 or more, and side 1 only when it is
               // 3 or less.
               if ((BoardTables.rankOf[sq] < 4 || side != 0)
                     && (BoardTables.rankOf[sq] > 3 || side != 1))
                  continue;
               // When the candidate stays on its file, the line for that file's small piece is
               // walked from its second link to the first link that carries a piece or sits on the
               // tail's rank. That link's piece must be 1 to 5 for the closure test to run.
               if (BoardTables.fileOf[sq] == BoardTables.fileOf[((Spp) curr.head().value).square])
               {
                  final int pS = BoardTables.fileOf[sq];
                  final int sPS = Encoding.pieceOnFile[pS];
                  Link start = state.lines[side][sPS].head().next();
                  while (start != null)
                  {
                     if (((Spp) start.value).piece >= 0
                           || BoardTables.rankOf[((Spp) start.value).square] == BoardTables.rankOf[sq])
                        break;
                     start = start.next();
                  }
                  if (start != null && ((Spp) start.value).piece > 0
                        && ((Spp) start.value).piece <= 5)
                  {
                     final int check = closureThreat(((Spp) start.value).piece, side, inLine, curr);
                     if (check == -1 || check == -2)
                        return check;
                  }
               }
               else
               {
                  // When the file changes, the neighbouring file in the direction of the tail is
                  // used. For example, head file 3 and tail file 2 give s = -1, so file 2's line
                  // is read. Its second link must carry a piece from 0 to 5.
                  final int c = ((Spp) curr.head().value).square;
                  final int t = BoardTables.fileOf[c];
                  final int s = BoardTables.fileOf[c] > BoardTables.fileOf[sq] ? -1 : 1;
                  final int sPS = Encoding.pieceOnFile[t + s];
                  final Line next = state.lines[side][sPS];
                  if (next.head().next() == null || ((Spp) next.head().next().value).piece < 0
                        || ((Spp) next.head().next().value).piece > 5)
                  {
                     continue;
                  }
                  final int check = closureThreat(((Spp) next.head().next().value).piece, side, inLine, curr);
                  if (check == -1 || check == -2)
                     return check;
               }
            }
         }
      }
      return 0;
   }

   /**
    * Measures the opposing piece's route from its head to its tail with the calculator for its
    * move kind. A cost of 62 or more makes side require a defence charged to outLine's head
    * history.
    */
   private int closureThreat(final int piece, final int side, final Line inLine, final Line outLine)
   {
      final int opp = Indexes.opposite[side];
      final Line opLine = state.lines[opp][piece];
      final AttackPosition plan = state.planners[opp].calculators[Encoding.moveKind[piece]];
      final int a = ((Spp) opLine.head().value).square;
      final long b = ((Spp) opLine.head().value).chain.history.getSumBits();
      final long b_f = ((Spp) opLine.head().value).chain.history.getPriorBits();
      final int c = ((Spp) opLine.tail().value).square;
      final boolean shortcut = Move.isPassable(opLine.tail(), opLine, state);
      int value;
      // When inLine's second link holds outLine's partner, a direct path cost is used, with
      // inLine's head square added to the avoided squares; otherwise the route is measured as a
      // detour around inLine's first two squares.
      if (((Spp) inLine.head().next().value).piece == Encoding.partnerOf[outLine.role()])
      {
         final int smallSq = ((Spp) inLine.head().value).square;
         long eq = 1L << smallSq;
         // On one of the eight configured squares, with occupancy matching squareBits, the head
         // square of the opposing line in slot squareShifts is also avoided, but only if that line
         // is unlinked.
         if ((state.position.occupancy & squareBits[smallSq]) != 0)
         {
            final int sS = squareShifts[smallSq];
            final Line squeezer = state.lines[opp][sS];
            if (squeezer.linkedPiece() < 0)
               eq |= (1L << ((Spp) squeezer.head().value).square);
         }
         value = plan.pathCost(a, c, b |
               eq, shortcut,
               opLine.linkedPiece() < 0, b_f, plan.baseCosts[a][c]);
      }
      else
         value = plan.detourCost(a, c, shortcut, opLine
               .linkedPiece() < 0, opp, Encoding.partnerOf[inLine.role()], ((Spp) inLine.head().value).square,
               ((Spp) inLine.head().next().value).square, true);
      if (value >= 62)
      {
         // One move suffices only when outLine has role 1 and its tail is off the opposing edge
         // rank; every other case needs 2.
         final int b1 = (outLine.role() != 1
               || BoardTables.rankOf[((Spp) outLine.tail().value).square] == Geometry.edgeRank[opp]) ? 2 : 1;
         return requireDefence(side, ((Spp) outLine.head().value).chain.history, b1);
      }
      else
         return 0;
   }

   /**
    * Shared outcome for the non-ender checks: -1 when side lacks b spare moves, otherwise a
    * removal of b moves from side, recorded against the given history, and -2.
    */
   private int requireDefence(final int side, final PssHistory newExposer, final int b)
   {
      if (state.spareMoves[side] < b)
         return -1;
      else
      {
         final ChangeRecord save = pool.records.nextChange();
         save.setRemove(newExposer, side, b);
         return -2;
      }
   }

   public final int scanEnders()
   {
      // The arrays are rebuilt on every call from the current roles of slots 8 to 15. Kind 2 goes
      // into both A and B, kind 3 into A only, kind 4 into B only, and kind 5 into C.
      for (int i = 0; i <= 1; i += 1)
      {
         {
            // fill the sideA, sideB and sideC arrays, each closed by null
            int aIndex = 0, bIndex = 0, cIndex = 0;
            for (int p = 8; p <= 15; p += 1)
            {
               final int type = Encoding.captureKind[state.lines[i][p].role()];
               if (type == 2)
               {
                  sideAPieces[i][aIndex++] = state.lines[i][p];
                  sideBPieces[i][bIndex++] = state.lines[i][p];
               }
               else if (type == 3)
                  sideAPieces[i][aIndex++] = state.lines[i][p];
               else if (type == 4)
                  sideBPieces[i][bIndex++] = state.lines[i][p];
               else if (type == 5)
                  sideCPieces[i][cIndex++] = state.lines[i][p];
            }
            // The null written after the last entry is what stops the loops in the ender checks;
            // at most eight entries precede it, so index 8 is always in range.
            sideAPieces[i][aIndex] = null;
            sideBPieces[i][bIndex] = null;
            sideCPieces[i][cIndex] = null;
         }
      }
      for (int side = 0; side <= 1; side += 1)
      {
         for (int piece = 0; piece < 8; piece += 1)
         {
            final Line potentialEnder = state.lines[side][piece];
            // Only lines of slots 0 to 7 with depth exactly 1 are candidates.
            if (potentialEnder.depth != 1)
               continue;
            final Cell cell = state.state.root.getCell(side, piece);
            {
               // The candidate is skipped unless its head sppCount is 1, its cell has no partner
               // and holds a piece of 15 or less, and its first state's history has lastMove 1
               // with no bits of 0x27 set in its flags.
               final PssState cp = (PssState) cell.first().value;
               if (((Spp) potentialEnder.head().value).sppCount != 1
                     || cell.partner() >= 0
                     || cp.history.lastMove != 1
                     || cell.getPiece() > 15
                     || (cp.history.flags & 0x27) != 0)
                  continue;
            }
            if (piece == 6 || piece == 7)// check all side-C pieces if they can decide
            {
               for (int c = 0; c <= 1; c += 1)
               {
                  // first check pieces 6 and 7
                  int t = 0;
                  if ((t = enderCheck(cell, state.lines[c][6])) != 0)
                        return t;
                  if ((t = enderCheck(cell, state.lines[c][7])) != 0)
                        return t;
                  // now check the side-C pieces
                  for (int i = 0; i < sideCPieces[c].length && sideCPieces[c][i] != null; i += 1)
                  {
                     if ((t = enderCheck(cell, sideCPieces[c][i])) != 0)
                           return t;
                  }
               }
            }
            else
            {
               if (piece == 2 || piece == 3)// check all side-A pieces if they can decide
               {
                  final int b = sideAEnderCheck(cell);
                  if (b == -1 || b == -2)
                    return b;
                  // After the A check, the rook check runs only when the rights flag for this cell
                  // is set and the cell's last sequence square is off its base rank.
                  if ((rights.flags & StateFlags.cellMasks[side][piece]) != 0
                        && BoardTables.rankOf[((PssState) cell.last().value).sequence] != Geometry.baseRank[side])
                  {
                     final int aa = aRookEnderCheck(cell);
                     if (aa == -1 || aa == -2)
                       return aa;
                  }
               }
               else
               {
                  if (piece == 4 || piece == 5)// check all side-B pieces if they can decide
                  {
                     final int bb = sideBEnderCheck(cell);
                     if (bb == -1 || bb == -2)
                       return bb;
                  }
                  else
                  {
                     // Slots 0 and 1 use the A check when the first and last sequence squares
                     // share a straight line in RayAttacks.straightLines, and the B check
                     // otherwise.
                     if (((RayAttacks.straightLines[((PssState) cell.first().value).sequence] & (1L
                           << ((PssState) cell.last().value).sequence)) != 0))
                     {
                        final int d = sideAEnderCheck(cell);
                        if (d == -1 || d == -2)
                           return d;
                     }
                     else
                     {
                        final int f = sideBEnderCheck(cell);
                        if (f == -1 || f == -2)
                           return f;
                     }
                  }
               }
            }
         }
      }
      return 0;
   }

   private int sideBEnderCheck(final Cell cell)
   {
      for (int i = 0; i <= 1; i += 1)
      {
         int temp = 0;
         if ((temp = enderCheck(cell, state.lines[i][4])) != 0)
         {
               return temp;
         }
         if ((temp = enderCheck(cell, state.lines[i][5])) != 0)
         {
               return temp;
         }
         for (int j = 0; j < sideBPieces[i].length && sideBPieces[i][j] != null; j += 1)
         {
               if ((temp = enderCheck(cell, sideBPieces[i][j])) != 0)
               {
                  return temp;
               }
         }
      }
      return 0;
   }

   private int sideAEnderCheck(final Cell cell)
   {
      for (int i = 0; i <= 1; i += 1)
      {
         int temp = 0;
         if (state.lines[i][2].role() == 2 && (temp = enderCheck(cell, state.lines[i][2])) != 0)
         {
            return temp;
         }
         if (state.lines[i][3].role() == 3 && (temp = enderCheck(cell, state.lines[i][3])) != 0)
         {
            return temp;
         }
         for (int j = 0; j < sideAPieces[i].length && sideAPieces[i][j] != null; j += 1)
         {
            if ((temp = enderCheck(cell, sideAPieces[i][j])) != 0)
            {
               return temp;
            }
         }
      }
      return 0;
   }

   private int aRookEnderCheck(final Cell cell)
   {
      // Cell index 2 pairs with rook slot 9 and any other index with slot 14.
      final int kingColor = cell.side();
      final int clr = cell.index();
      final int rookPiece = clr == 2 ? 9 : 14;
      final Line rook = state.lines[kingColor][rookPiece];
      // The rook line must be unlinked and have exactly two links, with the tail one forward step
      // from the head.
      if (rook.linkedPiece() < 0
            && ((Spp) rook.head().value).square + Geometry.forward[kingColor] == ((Spp) rook.tail().value).square
            && rook.head().next() == rook.tail())
      {
         for (int c = 0; c <= 1; c += 1)
         {
            int t = 0;
            for (int k = 0; k <= 1; k += 1)
            {
               final int p = Encoding.castlePieces[k];
               // Both castle-piece lines of each side are tested, except the cell's own line, when
               // they have more than one link. Then every slot 8 to 15 line of capture kind 3 is
               // tested.
               if (p != clr || c != kingColor)
               {
                  final Line other = state.lines[c][p];
                  if (other.head() != other.tail() && (t = pinnedEnderCheck(cell, other, rook)) != 0)
                     return t;
               }
            }
            for (int p = 8; p <= 15; p += 1)
            {
               final Line other = state.lines[c][p];
               if (Encoding.captureKind[other.role()] == 3 && (t = pinnedEnderCheck(cell, other, rook)) != 0)
                  return t;
            }
         }
      }
      return 0;
   }

   /**
    * Applies only when the line's tail is on the base rank of the cell's side; c is the rook line
    * passed by aRookEnderCheck.
    */
   private int pinnedEnderCheck(final Cell cell, final Line bigPiece, final Line c)
   {
      final int val = ((Spp) bigPiece.tail().value).square;
      if (BoardTables.rankOf[val] == Geometry.baseRank[cell.side()])
      {
         final int cannonLoc = ((Spp) c.head().value).square;
         final int kLoc1 = ((PssState) cell.first().value).sequence;
         final int kLoc2 = ((PssState) cell.last().value).sequence;
         final int val2 = ((Spp) bigPiece.head().value).square;
         final AttackPosition plan = state.planners[((Spp) bigPiece.head().value).side].calculators[3];
         // The route is costed twice with calculator 3, first with the first king square and the
         // rook's head blocked, then with the last king square blocked. Both costs must be 62 or
         // more for a one-move defence to be required.
         final int result1 = plan.pathCost(val2, val, 1L << kLoc1 |
               1L << cannonLoc, false, false, 0, 1);
         final int result2 = plan.pathCost(val2, val, 1L << kLoc2, false, false, 0, 1);

         if (result1 >= 62 && result2 >= 62)
            return requireEnderDefence(cell, 1);
      }
      return 0;
   }

   private int enderCheck(final Cell cell, final Line c)
   {
      // The walk starts at the marker when there is one, so links before it are ignored.
      Link cp = c.marker != null ? c.marker : c.head();
      final int side = ((Spp) cp.value).side;
      // A line belonging to the cell itself, meaning the same side with the head's fIndex equal to
      // the cell index, cannot threaten it.
      if (side == cell.side() && cell.index() == ((Spp) c.head().value).fIndex)
         return 0;

      final int kLoc1 = ((PssState) cell.first().value).sequence;
      final int kLoc2 = ((PssState) cell.last().value).sequence;
      // The last link is excluded here, and only links with an unbounded iffMax (2147483547 or
      // more) are examined.
      while (cp != null && cp.next() != null)// check all vectors but the last one
      {
         final Spp v = (Spp) cp.value;
         if (v.iffMax >= 2147483547)
         {
            // A link standing on the first king square hands the test to the rest of the line,
            // including its last link. An unbounded link on the last king square, or one attacking
            // it, needs a defence; otherwise the result is 0.
            if (v.square == kLoc1)
            {
               while (cp != null)
               {
                  final Spp v2 = (Spp) cp.value;// check the rest of the vectors
                  if (v2.iffMax >= 2147483547)
                  {
                     final long vB = v2.ats2.values[tables.indexOf(side, v2.iffMax)].value;
                     if (v2.square == kLoc2 || (vB & (1L << kLoc2)) != 0)
                         return defendEnder(cell);
                  }
                  cp = cp.next();
               }
               return 0;
            }
            else
            {
               // The attack bits come from the link's ats2 entry chosen through tables.indexOf; a
               // hit on either king square decides the method at this link.
               final long vB = v.ats2.values[tables.indexOf(side, v.iffMax)].value;
               if ((vB & ((1L << kLoc1) | (1L << kLoc2))) != 0)
               {
                  // A captureState of 2 or 3 selects the calculator for the line's capture kind;
                  // any other state selects its move kind.
                  final int t = (v.captureState != 2
                        && v.captureState != 3)
                           ? Encoding.moveKind[c.role()]
                           : Encoding.captureKind[c.role()];
                  final AttackPosition plan = state.planners[side].calculators[t];
                  final int a = v.square;
                  final boolean c1 = Move.isPassable(cp, c, state);

                  final boolean oIf1Empty = c.linkedPiece() < 0;
                  final Link intersection = findIntersection(cp);
                  if (intersection != null)
                  {
                     // With no junction ahead there is no cost check and the result is 0.
                     final int value = plan.detourCost(a, ((Spp) intersection.value).square, c1, oIf1Empty,
                           cell.side(),
                           cell.index(), kLoc1, kLoc2,
                           true);
                     // squaresMoved sums sppCount from this link up to, but not including, the
                     // junction.
                     int squaresMoved = 0;
                     Link current = cp;
                     while (current != intersection)
                     {
                        final Spp aLink = (Spp) current.value;
                        squaresMoved += aLink.sppCount;
                        current = current.next();
                     }
                     // For example, a detour cost of 4 with 3 squares already moved needs 1 spare
                     // move, so a side with 0 makes the cell require a defence.
                     if (state.spareMoves[side] < value - squaresMoved)
                        return defendEnder(cell);
                  }
                  return 0;
               }
            }
         }
         cp = cp.next();
      }
      return 0;
   }

   private int defendEnder(final Cell cell)
   {
      // The size of the defence depends on the cell and its last king square, then goes through
      // the same spare-move test as the other ender checks.
      final int need = neededDefence(cell);
      return requireEnderDefence(cell, need);
   }

   /**
    * Like requireDefence, but the side is the cell's side and the removal is recorded against the
    * cell's first state history.
    */
   private int requireEnderDefence(final Cell cell, final int need)
   {
      final int kingColor = cell.side();
      if (state.spareMoves[kingColor] < need)
      {
         return -1;
      }
      else
      {
         final ChangeRecord save = pool.records.nextChange();
         save.setRemove(((PssState) cell.first().value).history, kingColor, need);
         return -2;
      }
   }

   private int neededDefence(final Cell cell)
   {
      final int kLoc2 = ((PssState) cell.last().value).sequence;
      final int kingColor = cell.side();
      final int clr = cell.index();
      // Only cell index 0 looks at squares: five squares, on the base rank at column 3 and 5 and
      // on the front rank at columns 3 to 5, each have their own occupancy mask. A full match
      // needs 2 moves and anything else needs 1.
      if (clr == 0)
      {
         final int adversary1 = Geometry.baseRank[kingColor];
         final int adversary2 = Geometry.frontRank[kingColor];
         if (kLoc2 == BoardTables.squareAt[adversary1][3])
         {
            if ((state.position.occupancy & castleMaskA[kingColor]) == castleMaskA[kingColor])
               return 2;
            return 1;
         }
         else if (kLoc2 == BoardTables.squareAt[adversary1][5])
         {
            if ((state.position.occupancy & castleMaskB[kingColor]) == castleMaskB[kingColor])
               return 2;
            return 1;
         }
         else if (kLoc2 == BoardTables.squareAt[adversary2][3])
         {
            if ((state.position.occupancy & castleMaskC[kingColor]) == castleMaskC[kingColor])
               return 2;
            return 1;
         }
         else if (kLoc2 == BoardTables.squareAt[adversary2][4])
         {
            if ((state.position.occupancy & castleMaskD[kingColor]) == castleMaskD[kingColor])
               return 2;
            return 1;
         }
         else if (kLoc2 == BoardTables.squareAt[adversary2][5])
         {
            if ((state.position.occupancy & castleMaskE[kingColor]) == castleMaskE[kingColor])
               return 2;
            return 1;
         }
         else
         {
            return 1;
         }
      }
      else if (clr == 1)
      {
         return 1;
      }
      else if (clr == 2)
      {
         return 1;
      }
      else if (clr == 3)
      {
         return 1;
      }
      else if (clr == 4)
      {
         return 1;
      }
      else if (clr == 5)
      {
         return 1;
      }
      else if (clr == 7)
      {
         return 2;
      }
      else if (clr == 6)
      {
         return 2;
      }
      else
      {
         return 1;
      }
   }

   /**
    * Returns the first junction after c, or null when a link with flag bit 4 comes first or the
    * line ends without one.
    */
   private static Link findIntersection(final Link c)
   {
      Link current = c.next();
      while (current != null)
      {
         if ((((Spp) current.value).flags & 4) != 0)
            return null;
         if (((Spp) current.value).isJunction())
         {
            return current;
         }
         current = current.next();
      }
      return null;
   }

   /**
    * Checks every consecutive link pair on all 16 lines of both sides and returns at the first arc
    * that qualifies. That arc yields -1, -2 or the requireDefence result.
    */
   public final int scanPacketThreats()
   {
      for (int side = 0; side <= 1; side += 1)
      {
         for (int piece = 0; piece <= 15; piece += 1)
         {
            final Line pLine = state.lines[side][piece];
            Link link = pLine.head();
            while (link != null && link.next() != null)
            {
               // A pair qualifies when both links have a chain, the first link's history has
               // lastMove 1 and flag bit 2 clear, and both iffMax values are unbounded.
               if (((Spp) link.value).chain != null
                     && ((Spp) link.next().value).chain != null)
               {
                  if (((Spp) link.value).chain.history.lastMove == 1)
                  {
                     if ((((Spp) link.value).flags & 2) == 0)
                     {
                        if ((((Spp) link.value).iffMax >= 2147483547)
                              && (((Spp) link.next().value).iffMax >= 2147483547))
                        {
                           // The arcs leaving the first link's backward node are scanned. An arc
                           // counts when its cost is positive, its graphIds share a bit with
                           // cache.col, it does not lead straight to the next link's forward node,
                           // and its target's inSet contains that node.
                           Link link2 = ((Spp) link.value).backwardArcs.outArcs().head;
                           final int n = ((Spp) link.next().value).forwardArcs.node;
                           while (link2 != null)
                           {
                              if (((Arc) link2.value).cost > 0)
                              {
                                 if ((((Arc) link2.value).graphIds & cache.col) != 0)
                                 {
                                    if (((Arc) link2.value).to != ((Spp) link.next().value).forwardArcs)
                                    {
                                       if (((Arc) link2.value).to.inSet.get(n))
                                       {
                                          final int kingFile = kingFiles[side];
                                          // When the king file is not 1, an arc found from a
                                          // line's first link with fIndex 0, or with the fIndex
                                          // mapped from the king file, rejects at once.
                                          if (kingFile != 1)
                                          {
                                             if ((link.previous() == null)
                                                   && (((Spp) link.value).fIndex == 0
                                                         || ((Spp) link.value).fIndex == Encoding.fileKind[kingFile]))
                                             {
                                                return -1;
                                             }
                                          }
                                          // A backward node whose twin is the next link's forward
                                          // node also rejects at once.
                                          if (((Spp) link.value).backwardArcs.twin == ((Spp) link.next().value).forwardArcs)
                                             return -1;
                                          final int t = (((Spp) link.value).captureState != 2
                                                && ((Spp) link.value).captureState != 3)
                                                      ? Encoding.moveKind[pLine.role()]
                                                      : Encoding.captureKind[pLine.role()];

                                          // Move kind 6 rejects, unless the pair is the line's
                                          // first move of two squares with sppCount 1. That case
                                          // asks for an extra landmark one forward step past the
                                          // start square, or rejects when the moving side has no
                                          // spare moves.
                                          if (t == 6)
                                          {
                                             if ((link.previous() == null)
                                                   && (Math.abs(((Spp) link.value).square - ((Spp) link.next().value).square) == 2)
                                                   && (((Spp) link.value).sppCount == 1))
                                             {
                                                final int from = ((Spp) link.value).side;
                                                final int ds = state.spareMoves[from];
                                                if (ds == 0)
                                                   return -1;
                                                final AdditionalLandmarkSquareRequest save = pool.records.nextLandmarkRequest();
                                                save.set(
                                                      from,
                                                      ((Spp) link.value).fIndex,
                                                      ((Spp) link.value).chain,
                                                      ((Spp) link.value).square + Geometry.forward[from]);
                                                return -2;
                                             }

                                             return -1;
                                          }
                                          // Kind 5 needs two moves and the rest need one, except
                                          // kinds 3 and 4, which need two when the pair goes from
                                          // a base rank to the matching front rank onto a slot
                                          // below 8 and the backward node's inSet holds the node
                                          // of that file's line.
                                          int i = 1;
                                          if (t == 5)
                                             i = 2;
                                          for (int color = 0; color <= 1; color += 1)
                                          {
                                             if (t == 3 || t == 4)
                                             {
                                                if ((BoardTables.rankOf[((Spp) link.value).square] == Geometry.baseRank[color])
                                                      && (BoardTables.rankOf[((Spp) link.next().value).square] == Geometry.frontRank[color]))
                                                {
                                                   if (((Spp) link.next().value).piece < 8)
                                                   {
                                                      final int pv = Encoding.pieceOnFile[BoardTables.fileOf[((Spp) link
                                                            .next().value).square]];
                                                      final Line cpv = state.lines[color][pv];

                                                      if (((Spp) link.value).backwardArcs.inSet
                                                            .get(((Spp) cpv.head().value).backwardArcs.node))
                                                      {
                                                         i = 2;
                                                         break;
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                          // The defence is charged to the side owning the line,
                                          // against the first link's chain history.
                                          return requireDefence(side, ((Spp) link.value).chain.history, i);
                                       }
                                    }
                                 }
                              }
                              link2 = link2.next();
                           }
                        }
                     }
                  }
               }
               link = link.next();
            }
         }
      }
      return 0;
   }

   /**
    * Called from scanThreats with slots (8, 9, 6) and (15, 14, 7), always for a side with no spare
    * moves, though any defence it requires is charged to the opposing side.
    */
   private int castlePathCheck(final int side, final int bigPiece, final int smallPiece, final int le)
   {
      final Line bigL2 = state.lines[side][le];
      final Line line = state.lines[side][bigPiece];

      // The le line must be unlinked, with exactly two links and lastMove 1, and must end one
      // forward step from the head of the bigPiece line.
      if (bigL2.head().next() == bigL2.tail() && bigL2.linkedPiece() < 0
            && ((Spp) bigL2.head().value).chain.history.lastMove == 1)
      {
         final int color = side;
         if (((Spp) bigL2.tail().value).square == ((Spp) line.head().value).square + Geometry.forward[color])
         {

            final Line inLine = state.lines[color][smallPiece];
            // The smallPiece line must be unlinked and end two forward steps from its head
            // (forward shifted left by one), with its marker right before the tail.
            if (inLine.linkedPiece() < 0
                  && ((Spp) inLine.head().value).square + (Geometry.forward[color] << 1) == ((Spp) inLine.tail().value).square)
            {
               if (inLine.marker != null && inLine.marker.next() == inLine.tail())
               {
                  // That marker must have sppCount 2, lie on the file of bigPiece's start square,
                  // and the line's capture kind must be 3.
                  if (((Spp) inLine.marker.value).sppCount == 2
                        && BoardTables.fileOf[((Spp) inLine.marker.value).square] == BoardTables.fileOf[StartPosition.squareTable[color][bigPiece]]
                        && Encoding.captureKind[inLine.role()] == 3)
                  {
                     final int opp = Indexes.opposite[color];
                     final Line oppStor = state.lines[opp][smallPiece];
                     final int stor = Encoding.captureKind[oppStor.role()];
                     final int oppStorLoc = ((Spp) oppStor.tail().value).square;
                     final int bigPieceLoc = ((Spp) oppStor.head().value).square;
                     // The opposing smallPiece line must be unlinked, of capture kind 2 or 3, with
                     // a single-step marker right before its tail and on the file of both its head
                     // and its tail.
                     if (oppStor.linkedPiece() < 0
                           && (stor == 3 || stor == 2)
                           && BoardTables.fileOf[((Spp) oppStor.marker.value).square] == BoardTables.fileOf[bigPieceLoc]
                           && BoardTables.fileOf[((Spp) oppStor.marker.value).square] == BoardTables.fileOf[oppStorLoc]
                           && oppStor.marker.next() == oppStor.tail()
                           && ((Spp) oppStor.marker.value).sppCount == 1)
                     {
                        // The opposing tail must lie beyond this side's tail in square order:
                        // higher for opposing side 1, lower for side 0.
                        if (((opp == 1) && (oppStorLoc > ((Spp) inLine.tail().value).square))
                              || (opp == 0) && (oppStorLoc < ((Spp) inLine.tail().value).square))
                        {
                           // A link carrying a piece before the marker on either line ends the
                           // check with 0.
                           Link k = oppStor.head().next();
                           while (k != oppStor.marker)
                           {
                              if (((Spp) k.value).piece >= 0)
                                 return 0;
                              k = k.next();
                           }
                           k = line.head().next();
                           while (k != line.marker)
                           {
                              if (((Spp) k.value).piece >= 0)
                                 return 0;
                              k = k.next();
                           }
                           // A bigPiece line with no marker but a linked piece is also ruled out.
                           if ((line.marker == null) && (line.linkedPiece() >= 0))
                           {
                              return 0;
                           }
                           int temp = 0;
                           // Capture kind 3 needs two defending moves and kind 2 needs one,
                           // charged to the opposing marker's chain history.
                           if (stor == 3)
                              temp = 2;
                           else
                              temp = 1;
                           return requireDefence(opp, ((Spp) oppStor.marker.value).chain.history, temp);
                        }
                     }
                  }
               }
            }
         }
      }
      return 0;
   }

   static
   {
      // Only these eight squares get an occupancy mask; the rest of the array stays zero.
      squareBits[9] =
         0x2000000L;
      squareBits[25] =
            0x200L;
      squareBits[33] =
            0x2000000000000L;
      squareBits[49] =
            0x200000000L;
      squareBits[14] =
            0x40000000L;
      squareBits[30] =
            0x4000L;
      squareBits[38] =
            0x40000000000000L;
      squareBits[54] =
            0x4000000000L;
   }

   static
   {
      // The same eight squares get a line slot, 4 or 5, for closureThreat's extra avoided square.
      squareShifts[9] =
         4;
      squareShifts[25] =
            4;
      squareShifts[33] =
            5;
      squareShifts[49] =
            5;
      squareShifts[14] =
            4;
      squareShifts[30] =
            4;
      squareShifts[38] =
            5;
      squareShifts[54] =
            5;
   }
}
