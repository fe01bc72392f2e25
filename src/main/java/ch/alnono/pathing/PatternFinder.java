/*
 * Finds collision patterns between piece paths stored in a Position's slot lines, and reports them
 * as BaselineSegmentCollision, BaselineSwitchbackCollision, a square or bit flags. The constructor
 * reads the setup grid once to fill mateMask, mateFlags and rankMasks. populateCandidates must run
 * before findPattern, findNextThreat and findFirstCaptureSquare, because it resets and refills the
 * per-side candidate lists, recorded squares, capturedMask, pawnPassed, pendingFlags and phase
 * that they read. findMateSquare and findLateMate rely only on the constructor's state, the board
 * and ConflictMasks, which they refill through fillMasks before reading it.
 */
package ch.alnono.pathing;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.Blockers;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Position;
import ch.alnono.baseline.collision.segment.BaselineSegmentCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollision;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;

public final class PatternFinder
{
  /**
   * Per side and phase, the rank set that findNextThreat requires a candidate's mask to fully
   * contain when pawnPassed is set; the static block fills only phases 2 and 4.
   */
  private static final long[][] frontMasks;
  /**
   * Counterpart of frontMasks used when pendingFlags is set; likewise filled only for phases 2 and
   * 4.
   */
  private static final long[][] backMasks;
  
  /**
   * The reusable PathSegmentInfo objects are allocated once here and overwritten by each
   * populateCandidates call, so a returned collision's info objects change on the next population.
   */
  public PatternFinder(Position board, ConflictMasks conflicts)
  {
    this.board = board;
    this.context = conflicts;
    
    squares = new int[2][8];
    squareCount = new int[2];
    candidateCount = new int[2];
    candidates = new PathSegmentInfo[2][48];
    
    pawnPassed = new boolean[2];
    pendingFlags = new boolean[2];
    
    phase = new int[2];
    
    for (int i = 0; i <= 1; i++) {
      for (int x = 0; x < 48; x++) {
        candidates[i][x] = new PathSegmentInfo();
      }
    }
    
    // corner squares whose piece and the piece in front of it are still on their start squares
    if (board.context.setup.grid.types[0] == 3 && board.context.setup.grid.colors[0] == 0 && 
        board.context.setup.grid.types[8] == 5 && board.context.setup.grid.colors[8] == 0)
      mateMask |= 1L;
    if (board.context.setup.grid.types[7] == 3 && board.context.setup.grid.colors[7] == 1 && 
        board.context.setup.grid.types[15] == 5 && board.context.setup.grid.colors[15] == 1)
      mateMask |= 128L;
    if (board.context.setup.grid.types[56] == 3 && board.context.setup.grid.colors[56] == 0 && 
        board.context.setup.grid.types[48] == 5 && board.context.setup.grid.colors[48] == 0)
      mateMask |= 72057594037927936L;
    if (board.context.setup.grid.types[63] == 3 && board.context.setup.grid.colors[63] == 1 && 
        board.context.setup.grid.types[55] == 5 && board.context.setup.grid.colors[55] == 1)
      mateMask |= -9223372036854775808L;
    if (board.context.setup.grid.types[32] == 1 && board.context.setup.grid.colors[32] == 0 && 
        board.context.setup.grid.types[40] == 4 && board.context.setup.grid.colors[40] == 0 && 
        board.context.setup.grid.types[41] == 6 && board.context.setup.grid.colors[41] == 0)
      mateFlags |= 1;
    if (board.context.setup.grid.types[39] == 1 && board.context.setup.grid.colors[39] == 1 && 
        board.context.setup.grid.types[47] == 4 && board.context.setup.grid.colors[47] == 1 && 
        board.context.setup.grid.types[46] == 6 && board.context.setup.grid.colors[46] == 1) {
      mateFlags |= 2;
    }
    
    rankMasks = new long[2][5];
    // For each side, walks one square per step of 8 from 8 + 7 * side up to 55, with squares 8, 16
    // … 48 for side 0 and 15, 23 … 55 for side 1. Squares of the opposite colour go into bucket 4
    // until a square on file 4 is reached, and later ones go into bucket 2. That file-4 square
    // itself is added to neither bucket.
    for (int i = 0; i <= 1; i++) {
      int phase = 4;int pawnFace = Indexes.opposite[i];
      for (int x = 8 + 7 * i; x <= 55; x += 8) {
        if (Geometry.fileOf[x] == 4) {
          phase = 2;
        } else if (board.context.setup.grid.colors[x] == pawnFace) {
          rankMasks[i][phase] |= 1L << x;
        }
      }
    }
  }
  
  /**
   * Every count is set to -1, so each count holds the index of the last filled entry, and a list
   * is empty at -1; addSquare and addCandidate pre-increment before writing.
   */
  protected final void populateCandidates() {
    candidateCount[0] = -1;
    candidateCount[1] = -1;
    squareCount[0] = -1;
    squareCount[1] = -1;
    capturedMask = 0L;
    pawnPassed[0] = false;
    pawnPassed[1] = false;
    pendingFlags[0] = false;
    pendingFlags[1] = false;
    
    // The phase of each layer comes from the low value of that layer's slot 0 line; findNextThreat
    // and findFirstCaptureSquare index masks and ranges with it.
    phase[0] = Encoding.phaseOf[board.slots[0][0].getLow()];
    phase[1] = Encoding.phaseOf[board.slots[1][0].getLow()];
    
    for (int layer = 0; layer <= 1; layer++) {
      for (int edge = 0; edge <= 15; edge++) {
        Line line = board.slots[layer][edge];
        // Lines whose kind is 6 contribute nothing: no square, flag or candidate.
        if (Encoding.kindOf[line.getLow()] == 6)
          continue;
        Link slot1 = line.getFirst();
        int slot1Flip = 0;
        
        // For edges 0, 2 and 3, a line whose low value differs from its edge number starts one
        // link later, and slot1Flip records that the first link was skipped.
        if (((edge == 0) && (line.getLow() != 0)) || (
          (edge == 2) && (line.getLow() != 2)) || (
          (edge == 3) && (line.getLow() != 3))) {
          slot1 = slot1.next();
          slot1Flip = 1;
        }
        
        Link slot2;
        // A line with a single remaining node records an end square rather than a segment. When
        // the first link was skipped, edge 0 sets pawnPassed and other edges set pendingFlags if
        // the line's high value is -1.
        if ((slot2 = slot1.next()) == null) {
          if (slot1Flip != 0) {
            if (edge == 0) {
              pawnPassed[layer] = true;
            } else if (line.getHigh() == -1) {
              pendingFlags[layer] = true;
            }
          } else if (line.getHigh() == -1)
          {
            addSquare(layer, ((Spp)slot1.value).square); } else {
            // A line whose high value names an opponent slot counts only when that opponent line's
            // second node points back to this edge and ends there with high -1; such a square is
            // also marked in capturedMask.
            Line otherLine = board.slots[Indexes.opposite[layer]][line.getHigh()];
            if ((((Spp)otherLine.getSecond().value).pieceIndex != edge) || 
              (otherLine.getHigh() != -1)) {
              continue;
            }
            addSquare(layer, ((Spp)slot1.value).square);
            capturedMask |= 1L << ((Spp)slot1.value).square;
          }
          continue;
        }
        // Walks consecutive node pairs (slot1, slot2) and stops when slot2 runs off the list.
        // Pairs whose first node has flag bit 0x2 set are passed over.
        while (slot2 != null) {
          if ((((Spp)slot1.value).flags & 0x2) == 0) {
            if (((Spp)slot1.value).sppCount == 1) {
              int s1 = ((Spp)slot1.value).square;
              int s2 = ((Spp)slot2.value).square;
              if (s1 != s2)
              {
                // A single-step segment becomes a candidate only if both ends lie on the same back
                // rank: rank 0 goes to list 0 and rank 7 to list 1.
                if ((Geometry.rankOf[s1] == 0) && (Geometry.rankOf[s2] == 0)) {
                  addCandidate(0, line, slot1);
                } else if ((Geometry.rankOf[s1] == 7) && (Geometry.rankOf[s2] == 7)) {
                  addCandidate(1, line, slot1);
                } 
              }
              
            }
            else
            {
              // A node covering more than one step can yield two candidates. It yields mode 2 when
              // its own square is on rank 0 or 7, and mode 3 when the next node's square is, each
              // only if a support square is found for side 0.
              int s = ((Spp)slot1.value).square;
              int fc;
              int lc;
              if (((Geometry.rankOf[s] == 0) || (Geometry.rankOf[s] == 7)) && 
                ((fc = findSupportSquare((Spp)slot1.value, 0)) != -1)) {
                lc = findSupportSquare((Spp)slot1.value, 1);
                
                // The rank of the square picks the candidate list, with rank 0 going to list 0 and
                // rank 7 to list 1.
                int pawnFace = Geometry.rankOf[s] == 0 ? 0 : 1;
                boolean same = lc == fc;
                
                PathSegmentInfo info = candidates[pawnFace][(++candidateCount[pawnFace])];
                info.origin = line;
                // Mode 2 marks a single-node segment whose own square is on a back rank and has
                // support on that rank for side 0; bound is 1 only when both sides return the same
                // support square, and never exceeds the node's iffMax.
                info.cursor = slot1;
                info.mode = 2;
                info.bound = Math.min(same ? 1 : 0, ((Spp)slot1.value).iffMax);
                
                info.fixedIndex = fc;
                
                info.flags = candidateFlags(slot1, line);
                info.flags |= 64;
              }
              
              s = ((Spp)slot1.next().value).square;
              if (((Geometry.rankOf[s] == 0) || (Geometry.rankOf[s] == 7)) && 
                ((fc = findSupportSquareBetween((Spp)slot1.value, (Spp)slot1
                .next().value, 0)) != -1)) {
                // As in mode 2, bound is 1 only when sides 0 and 1 report the same support square;
                // here the cap comes from the next node's iffMax.
                lc = findSupportSquareBetween((Spp)slot1.value, (Spp)slot1.next().value, 1);
                
                int pawnFace = Geometry.rankOf[s] == 0 ? 0 : 1;
                
                slot2 = slot1.next();
                boolean same = lc == fc;
                
                PathSegmentInfo info = candidates[pawnFace][(++candidateCount[pawnFace])];
                info.origin = line;
                info.cursor = slot2.previous();
                info.mode = 3;
                info.bound = Math.min(same ? 1 : 0, ((Spp)slot2.value).iffMax);
                
                info.fixedIndex = fc;
                
                info.flags = extraFlags(slot2.previous(), line);
                info.flags |= 4;
              }
            }
          }
          
          slot1 = slot2;
          slot2 = slot2.next();
        }
      }
    }
  }
  
  // walks along the back rank from the node's square while the attack set covers it
  private int findSupportSquare(Spp node, int pieceFace) {
    // Returns -1 when the board counts at the node's level do not exceed pieceFace, or when the
    // attack set for that side misses every square in edgeFiles for this rank. It first steps down
    // by 8 from the square while each square is attacked, returning the last one reached. Only if
    // that first step already fails does it try upward. With attacks on square - 8 and square - 16
    // but not square - 24, the result is square - 16.
    int square = node.square;
    if (board.counts[node.level] <= pieceFace)
      return -1;
    int pawnFace = Geometry.rankOf[square] == 0 ? 0 : 1;
    if ((Geometry.edgeFiles[pawnFace] & node.ats2.bySide[pieceFace].value) == 0L)
      return -1;
    boolean carry = false;
    int res;
    for (res = square - 8; res >= 0; res -= 8) {
      if ((node.ats2.bySide[pieceFace].value & 1L << res) == 0L)
        break;
      carry = true;
    }
    if (carry)
      return res + 8;
    carry = false;
    for (res = square + 8; res <= 63; res += 8) {
      if ((res > 63) || ((node.ats2.bySide[pieceFace].value & 1L << res) == 0L))
        break;
      carry = true;
    }
    if (carry)
      return res - 8;
    return -1;
  }
  
  /**
   * Same search as findSupportSquare, but the rank, level check and starting square come from
   * node2 while the attack set is node1's.
   */
  private int findSupportSquareBetween(Spp node1, Spp node2, int layer) {
    int index2 = node2.square;
    if (board.counts[node2.level] <= layer)
      return -1;
    int pawnFace = Geometry.rankOf[index2] == 0 ? 0 : 1;
    if ((Geometry.edgeFiles[pawnFace] & node1.ats2.bySide[layer].value) == 0L)
      return -1;
    boolean carry = false;
    int res;
    for (res = index2 - 8; res >= 0; res -= 8) {
      if ((node1.ats2.bySide[layer].value & 1L << res) == 0L)
        break;
      carry = true;
    }
    if (carry)
      return res + 8;
    carry = false;
    for (res = index2 + 8; res <= 63; res += 8) {
      if ((res > 63) || ((node1.ats2.bySide[layer].value & 1L << res) == 0L))
        break;
      carry = true;
    }
    if (carry)
      return res - 8;
    return -1;
  }
  
  /**
   * res stays -1 until one of the crossing cases sets it, and every case that sets it returns
   * immediately, so it never leaks from one pair into the next.
   */
  public final BaselineSegmentCollision findPattern() {
    long res = -1L;
    int s1 = 0;
    
    for (int layer = 0; layer <= 1; layer++) {
      PathSegmentInfo[] infos = candidates[layer];
      // candidateCount holds the last index, so x stops one short of it and y reaches it, which
      // gives each unordered pair once.
      for (int x = 0; x < candidateCount[layer]; x++) {
        PathSegmentInfo info1 = infos[x];
        for (int y = x + 1; y <= candidateCount[layer]; y++) {
          PathSegmentInfo info2 = infos[y];
          if (info1.origin == info2.origin) {
            continue;
          }
          boolean include = true;
          // When exactly one of the two candidates is cornered, the pair is kept only if isCovered
          // finds the other candidate reaching the cornered one's rank mask.
          if (info1.isCornered()) {
            if (!info2.isCornered()) {
              include = isCovered(info1, info2);
            }
          } else if (info2.isCornered()) {
            include = isCovered(info2, info1);
          }
          
          if (include) {
            int b1 = info1.getStartPos();
            int e1 = info1.getEndPos();
            int b2 = info2.getStartPos();
            int e2 = info2.getEndPos();
            
            if (b1 != b2) {
              if (e1 != e2) {
                // The first test checks that the two ends cross, and the second checks that the
                // two starts cross with the arguments reversed. Each stores the squares from one
                // point to the other plus a case flag, 16 or 32.
                if ((e1 != b2) && (b1 != e2) && 
                  (info1.isBounded()) && (info2.isBounded()) && 
                  (Blockers.crossing[e1][b2][b1][e2])) {
                  res = 1L << e1 | BetweenMasks.between[e1][e2] | 1L << e2 | 16L;
                }
                else if ((e1 != b2) && (b1 != e2) && 
                  (info1.isDoubleBounded()) && 
                  (info2.isDoubleBounded()) && 
                  (Blockers.crossing[b2][e1][e2][b1])) {
                  res = 1L << b1 | BetweenMasks.between[b1][b2] | 1L << b2 | 32L;
                } else if ((b1 == e2) && (e1 == b2)) {
                  if (((info1.isBounded()) && (info1.isDoubleBounded())) || (
                    (info2.isBounded()) && (info2.isDoubleBounded()))) {
                    res = 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 
                      1024L;
                  } else if ((info1.isBounded()) && (info2.isBounded())) {
                    res = 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 
                      2048L;
                  } else if ((info1.isDoubleBounded()) && 
                    (info2.isDoubleBounded())) {
                    res = 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 
                      4096L;
                  }
                }
              }
            }
            
            if (res == -1L) {
              // patternMask is not symmetric in its arguments, so both orders are tried, and the
              // order that matched is the order passed to the collision.
              long pr = patternMask(info1, info2);
              if (pr != -1L) {
                // The int cast keeps the low 32 bits, and 0xC7C38 keeps exactly the bit positions
                // of the ten case flags used here and in patternMask: 8, 16, 32, 1024, 2048, 4096,
                // 8192, 16384, 262144 and 524288.
                s1 = (int)pr & 0xC7C38;
                return new BaselineSegmentCollision(info1, info2, s1);
              }
              pr = patternMask(info2, info1);
              if (pr != -1L) {
                s1 = (int)pr & 0xC7C38;
                return new BaselineSegmentCollision(info2, info1, s1);
              }
            } else {
              s1 = (int)res & 0xC7C38;
              return new BaselineSegmentCollision(info1, info2, s1);
            }
          }
        }
      }
    }
    return null;
  }
  
  private boolean isCovered(PathSegmentInfo info1, PathSegmentInfo info2) {
    // Uses level 4 when info1's layer has 25 as the low value of its slot 0 line, and level 2
    // otherwise, then tests info2's squares against that rank mask.
    int slot1 = board.slots[info1.getLayer()][0].getLow();
    int level = slot1 == 25 ? 4 : 2;
    
    long rankMask = MoveTables.rankMasks[info1.getLayer()][level];
    if ((info2.getBitMask() & rankMask) != 0L) {
      return true;
    }
    return false;
  }
  
  /**
   * Tries each candidate in list order against that side's recorded squares, then against the
   * passed and pending masks. It returns the first hit, or null when no candidate matches.
   */
  public final BaselineSwitchbackCollision findNextThreat() {
    for (int layer = 0; layer <= 1; layer++) {
      PathSegmentInfo[] infos = candidates[layer];
      for (int x = 0; x <= candidateCount[layer]; x++) {
        PathSegmentInfo info = infos[x];
        long mask = info.getBitMask();
        for (int y = 0; y <= squareCount[layer]; y++) {
          int square = squares[layer][y];
          if ((mask & 1L << square) != 0L) {
            // A recorded square that was not captured is a plain hit, returned with the last
            // constructor flag false.
            if ((capturedMask & 1L << square) == 0L) {
              return new BaselineSwitchbackCollision(layer, info, square, false);
            }
            int mirror = RuleSet.pieceAt[square];
            
            // For a captured square, a candidate of the other layer that touches the piece index
            // standing on that square is passed over.
            if ((layer != info.getLayer()) && (info.touchesLayer(mirror))) {
              continue;
            }
            
            int pawnFace = Geometry.rankOf[square] == 0 ? 0 : 1;
            int capFace = Indexes.opposite[pawnFace];
            
            boolean attack = false;
            
            int phase = this.phase[pawnFace];
            // The captured square is excused only when its phase bucket has setup squares, the
            // setup colour there is the capturing side's, and the piece's line is a single node
            // whose opponent line points back to it and ends. Any other captured hit is returned
            // with the flag true.
            if ((phase != 1) && (rankMasks[pawnFace][phase] != 0L) && 
              (board.context.setup.grid.colors[square] == capFace)) {
              mirror = RuleSet.pieceAt[square];
              Line line = board.slots[pawnFace][mirror];
              if (line.getFirst() == line.getSecond()) {
                Line pawnLine = board.slots[capFace][line.getHigh()];
                if ((((Spp)pawnLine.getSecond().value).
                  pieceIndex == mirror) && 
                  (pawnLine.getHigh() == -1)) {
                  attack = true;
                }
              }
            }
            if (!attack)
              return new BaselineSwitchbackCollision(layer, info, square, true);
          }
        }
        // Every square of the front mask must lie in the candidate's mask. Failing that, a
        // same-layer candidate whose origin level matches the phase's wing and which covers the
        // indexed square also counts.
        if (pawnPassed[layer]) {
          int ph = phase[layer];
          long rankMask = frontMasks[layer][ph];
          int index = Symbol.bitsTable[layer][0][ph];
          if ((mask & rankMask) == rankMask) {
            return new BaselineSwitchbackCollision(layer, info, index, false, true);
          }
          if ((info.getLayer() == layer) && 
            (Encoding.level[info.origin.getLow()] == Encoding.wingForPhase[ph]) && 
            ((mask & 1L << index) != 0L)) {
            return new BaselineSwitchbackCollision(layer, info, index, false, true);
          }
        }
        
        // Same two tests with backMasks. The second requires origin level 0, and a full-mask hit
        // from the other layer that touches the wing is passed over.
        if (pendingFlags[layer]) {
          int ph = phase[layer];
          int pawnFace = Encoding.wingForPhase[ph];
          long rankMask = backMasks[layer][ph];
          int index = Symbol.bitsTable[layer][pawnFace][ph];
          if ((mask & rankMask) == rankMask)
          {
            if ((layer != info.getLayer()) && (info.touchesLayer(pawnFace)))
              continue;
            return new BaselineSwitchbackCollision(layer, info, index, false, true);
          }
          if ((info.getLayer() == layer) && 
            (Encoding.level[info.origin.getLow()] == 0) && 
            ((mask & 1L << index) != 0L)) {
            return new BaselineSwitchbackCollision(layer, info, index, false, true);
          }
        }
      }
    }
    
    return null;
  }
  
  public final int findMateSquare() {
    // mateMask is filled only in the constructor, so with no corner set the whole search is
    // skipped.
    if (mateMask != 0L) {
      for (int layer = 0; layer <= 1; layer++) {
        int off = BoardTables.homeRank[layer];
        // f takes only 0 and 7, the two ends of each side's home rank.
        for (int f = 0; f <= 7; f += 7) {
          int corner = Geometry.squareAt[off][f];
          if ((mateMask & 1L << corner) == 0L) {
            continue;
          }
          // Slot 6 pairs with file 0 and slot 7 with file 7; that line must be a single node that
          // ends (high -1).
          Line line = board.slots[layer][f == 0 ? 6 : 7];
          if ((line.getFirst() != line.getSecond()) || 
            (line.getHigh() != -1))
            continue;
          Line fSlot = board.slots[layer][f == 0 ? 2 : 3];
          if (fSlot.getHigh() != -1) {
            continue;
          }
          // Slot 2 or 3 must either be a single node, or be two nodes whose second lands on the
          // corner and whose first has sppCount 2.
          if ((fSlot.getFirst() == fSlot.getSecond()) || 
            ((fSlot.getFirst().next() == fSlot.getSecond()) && 
            (((Spp)fSlot.getSecond().value).square == corner) && 
            (((Spp)fSlot.getFirst().value).sppCount == 2))) {
            int pawnFace = Indexes.opposite[layer];
            // fillMasks must run before slotMasks is read, since slotMasks for the opponent side
            // is refreshed only by that call.
            context.fillMasks(pawnFace);
            int mask = context.slotMasks[pawnFace][f];
            if (mask == 0) {
              continue;
            }
            int twinEdge = Encoding.twinEdges[f];
            Line twinLine = board.slots[layer][twinEdge];
            
            // Only bits 8 to 15 of the slot mask are scanned. The first matching opponent cell
            // that is empty makes the corner the result at once.
            for (int x = 8; x <= 15; x++) {
              if ((mask & 1 << x) == 0)
                continue;
              Cell cell = board.state.cells.cellAt(pawnFace, x);
              if (cell.size() == 0)
                return corner;
              if ((twinLine.getLow() != twinEdge) || 
                (twinLine.getHigh() != x) || 
                (board.state.cells.cellAt(layer, twinEdge).size() != 0))
                continue;
              // the twin edge must be the last edge reached before the path ends
              Link link = cell.getHead().next();
              boolean seen = false;
              boolean found = false;
              // The scan runs until an entry with sign 2. With vMt values 3, twinEdge, -1, found
              // ends true; with twinEdge then 5, the later non-negative entry resets it to false.
              for (; ((PssState)link.value).sign != 2; link = link.next()) {
                if ((seen) && (((PssState)link.value).vMt >= 0)) {
                  found = false;
                  break;
                }
                if (((PssState)link.value).vMt == twinEdge) {
                  seen = true;
                  found = true;
                }
              }
              if (found) {
                return corner;
              }
              
            }
          }
        }
      }
    }
    return -1;
  }
  
  /**
   * Returns 1 << side for the first side whose mateFlags bit is set and whose checks pass, so the
   * result is 1 or 2, or 0 when neither side qualifies.
   */
  public final int findLateMate()
  {
    if (mateFlags != 0) {
      for (int pieceFace = 0; pieceFace <= 1; pieceFace++) {
        if ((mateFlags & 1 << pieceFace) == 0)
          continue;
        Line pawnBottom = board.slots[pieceFace][5];
        if (pawnBottom.getFirst() != pawnBottom.getSecond()) {
          continue;
        }
        if (pawnBottom.getHigh() != -1) {
          continue;
        }
        int pawnFace = Indexes.opposite[pieceFace];
        // The opponent's conflict counts are refreshed by fillMasks and must have bit 8 set.
        context.fillMasks(pawnFace);
        if ((context.conflictCounts[pawnFace] & 0x8) == 0) {
          continue;
        }
        // Slot 0 must either be a single node, or be two nodes whose first has sppCount 2.
        Line rook = board.slots[pieceFace][0];
        if ((rook.getFirst() == rook.getSecond()) || 
          ((rook.getFirst().next() == rook.getSecond()) && 
          (((Spp)rook.getFirst().value).sppCount == 2)))
        {
          // Succeeds as soon as any opponent line in slots 8 to 15 has kind 2 and its marker
          // node's square is on rank 3.
          for (int x = 8; x <= 15; x++) {
            Line pawn = board.slots[pawnFace][x];
            if (Encoding.kindOf[pawn.getLow()] != 2) {
              continue;
            }
            if (Geometry.rankOf[((Spp)pawn.marker.value).square] == 3)
            {
              return 1 << pieceFace;
            }
          }
        }
      }
    }
    return 0;
  }
  
  public final int findFirstCaptureSquare() {
    for (int x = 0; x <= 1; x++) {
      int pawnFace = Indexes.opposite[x];
      int phase = this.phase[x];
      // rankMasks is written only at indices 2 and 4, so every other phase, as well as phase 1, is
      // skipped, and only the ranges set in the static block are used.
      if ((phase == 1) || (rankMasks[x][phase] == 0L)) {
        continue;
      }
      // The scan steps one file at a time along the back rank, between the phase's rangeStart and
      // rangeEnd. For example, side 0 at phase 4 visits 8, 16 and 24.
      for (int y = rangeStart[x][phase]; y <= rangeEnd[x][phase]; y += 8) {
        if (board.context.setup.grid.colors[y] != pawnFace) {
          continue;
        }
        // The square qualifies when the piece found there has a single-node line whose high value
        // names an opponent line that points back to that piece and ends. The first such square in
        // scan order is returned.
        int mirror = RuleSet.pieceAt[y];
        Line line = board.slots[x][mirror];
        if (line.getFirst() != line.getSecond())
          continue;
        line = board.slots[pawnFace][line.getHigh()];
        if ((((Spp)line.getSecond().value).pieceIndex != mirror) || 
          (line.getHigh() != -1)) {
          continue;
        }
        return y;
      }
    }
    return -1;
  }
  
  private static long patternMask(PathSegmentInfo info1, PathSegmentInfo info2) {
    int b1 = info1.getStartPos();
    int e1 = info1.getEndPos();
    int b2 = info2.getStartPos();
    int e2 = info2.getEndPos();
    // Shared starts or shared ends never form a pattern here.
    if (b1 == b2)
      return -1L;
    if (e1 == e2)
      return -1L;
    // When info1 starts where info2 ends, the three squares must be aligned and info2 bounded.
    // Flag 8192 needs info1 bounded too, and flag 16384 needs info2 double-bounded.
    if (b1 == e2) {
      if ((e1 != b2) && (Blockers.aligned[b1][e1][b2]) && (info2.isBounded())) {
        if (info1.isBounded()) {
          return 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 8192L;
        }
        
        if (info2.isDoubleBounded()) {
          return 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 16384L;
        }
      }
    }
    else if ((e1 == b2) && 
      (Blockers.aligned[b1][e1][e2]) && (info2.isDoubleBounded())) {
      if (info1.isDoubleBounded()) {
        return 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 262144L;
      }
      
      if (info2.isBounded()) {
        return 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 524288L;
      }
    }
    
    // Fallback for disjoint endpoints: info2 must be both bounded and double-bounded, and the
    // segments must overlap; the result has flag 8.
    if ((e1 != b2) && (b1 != e2) && (info2.isBounded()) && 
      (info2.isDoubleBounded()) && (Blockers.overlapping[b1][e1][b2][e2])) {
      return 1L << b1 | BetweenMasks.between[b1][e1] | 1L << e1 | 8L;
    }
    
    return -1L;
  }
  
  /**
   * Each side has room for eight squares, in indexes 0 to 7.
   */
  private void addSquare(int layer, int index) {
    squares[layer][(++squareCount[layer])] = index;
  }
  
  private void addCandidate(int pawnFace, Line origin, Link slot) {
    // Mode 1 marks a single-step segment; its bound is the smaller iffMax of its two nodes.
    PathSegmentInfo pathInfo = candidates[pawnFace][(++candidateCount[pawnFace])];
    pathInfo.origin = origin;
    pathInfo.cursor = slot;
    pathInfo.mode = 1;
    pathInfo.bound = Math.min(((Spp)slot.value).iffMax, ((Spp)slot.next().value).iffMax);
    
    pathInfo.flags = candidateFlags(slot, origin);
    pathInfo.flags |= extraFlags(slot, origin);
  }
  
  private int candidateFlags(Link slot, Line origin) {
    // The base value 4 becomes 5 for a path's first node, 13 for its second node when the origin
    // index and the line's low value differ, and 6 when an opposite-colour piece index matches and
    // its own line is a single node.
    int flags = 4;
    Spp node = (Spp)slot.value;
    if (slot.previous() == null) {
      flags = 5;
    } else if ((slot.previous().previous() == null) && (
      ((((Spp)slot.value).originIndex == 2) && (origin.getLow() != 2)) || (
      (((Spp)slot.value).originIndex == 3) && (origin.getLow() != 3)) || (
      (((Spp)slot.value).originIndex == 0) && (origin
      .getLow() != 0)))) {
      flags = 13;
    } else if ((node.pieceIndex == RuleSet.pieceAt[node.square]) && (
      RuleSet.colorAt[node.square] == 
      Indexes.opposite[node.level])) {
      Line tSlot = board.slots[Indexes.opposite[node.level]][node.pieceIndex];
      if (tSlot.getFirst() == tSlot.getSecond())
        flags = 6;
    }
    // Bit 4 is cleared on the edge files, or when the square one file back in the direction of
    // travel is occupied.
    if ((Geometry.fileOf[node.square] == 0) || (Geometry.fileOf[node.square] == 7)) {
      // flags &= -5 clears the bit worth 4, so 5 becomes 1, 13 becomes 9, 6 becomes 2 and 4
      // becomes 0.
      flags &= -5;
    } else if (node.square < ((Spp)slot.next().value).square) {
      // Shift has lower precedence than subtraction, so this tests bit square - 8; a rising path
      // looks 8 below and a falling one 8 above.
      if ((board.context.occupied & 1L << node.square - 8) != 0L)
        flags &= -5;
    } else if ((board.context.occupied & 1L << node.square + 8) != 0L) {
      flags &= -5;
    }
    return flags;
  }
  
  private int extraFlags(Link slot, Line origin) {
    // The base value 64 becomes 80 when the next node ends a line that has no high link. It
    // becomes 96 when the opponent line it names ends and its second node's piece index equals
    // this node's origin index.
    int flags = 64;
    if (slot.next().next() == null) {
      if (origin.getHigh() < 0) {
        flags = 80;
      } else {
        int pawnFace = Indexes.opposite[((Spp)slot.value).level];
        Line pawnLine = board.slots[pawnFace][origin.getHigh()];
        if ((pawnLine.getHigh() < 0) && 
          (((Spp)pawnLine.getSecond().value).pieceIndex == 
          ((Spp)slot.value).originIndex)) {
          flags = 96;
        }
      }
    }
    int target = ((Spp)slot.next().value).square;
    // Bit 64 is cleared when the target is on an edge file, or when the square beyond the target
    // in the direction of travel is occupied.
    if ((Geometry.fileOf[target] == 0) || (Geometry.fileOf[target] == 7)) {
      // flags &= -65 clears the bit worth 64, so 80 becomes 16, 96 becomes 32 and 64 becomes 0.
      flags &= -65;
    } else if (((Spp)slot.value).square < target) {
      if ((board.context.occupied & 1L << target + 8) != 0L)
        flags &= -65;
    } else if ((board.context.occupied & 1L << target - 8) != 0L) {
      flags &= -65;
    }
    return flags;
  }
  
  private final Position board;
  private final ConflictMasks context;
  /**
   * Index of the last filled entry per side, -1 when that side has no candidate.
   */
  private final int[] candidateCount;
  /**
   * Forty-eight reusable slots per side, indexed [rank-side][entry].
   */
  private final PathSegmentInfo[][] candidates;
  private final int[] squareCount;
  private final int[][] squares;
  /**
   * Bits of squares where a recorded end square was taken by the opponent line.
   */
  private long capturedMask;
  private final boolean[] pawnPassed;
  private final boolean[] pendingFlags;
  /**
   * Bits of home-rank corners that passed the setup test in the constructor.
   */
  private long mateMask;
  /**
   * Bit 1 and bit 2 mark which sides passed the constructor's three-square setup test.
   */
  private int mateFlags;
  /**
   * Per-layer phase from populateCandidates, used as the index into masks and ranges.
   */
  private final int[] phase;
  private final long[][] rankMasks;
  /**
   * Only phases 2 and 4 have ranges, and each range is walked in steps of 8.
   */
  private static int[][] rangeStart = new int[2][5];
  private static int[][] rangeEnd;
  
  static
  {
    rangeStart[0][4] = 8;
    rangeStart[1][4] = 15;
    rangeStart[0][2] = 40;
    rangeStart[1][2] = 47;
    
    rangeEnd = new int[2][5];
    rangeEnd[0][4] = 24;
    rangeEnd[1][4] = 31;
    rangeEnd[0][2] = 48;
    rangeEnd[1][2] = 55;
    
    frontMasks = new long[2][5];
    frontMasks[0][4] = 4311810048L;
    frontMasks[1][4] = 551911686144L;
    frontMasks[0][2] = 282578783305728L;
    frontMasks[1][2] = 36170084263133184L;
    
    backMasks = new long[2][5];
    backMasks[0][4] = 4311744512L;
    backMasks[1][4] = 551903297536L;
    backMasks[0][2] = 1103806595072L;
    backMasks[1][2] = 141287244169216L;
  }
}
