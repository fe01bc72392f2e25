/*
 * Keeps the search state of one color: a move count and a capture count from which the minimum
 * moves and captures of six PassSet partitions have been subtracted, plus bitmasks of solved
 * slots, used squares and deferred slots. The constructor updates the piece move graphs, lists
 * candidate moves per slot and partition, builds the partitions in the order 5, 0, 1, 2, 3, 4 and
 * derives the first slot assignments. After that, advance and propagate keep pruning passes and
 * charging extra moves through costOfMask and applyPiece until nothing changes, while
 * updateFixedMoves queues forced moves in pending. applyMoves must create the MoveGenerator before
 * collectResults hands moves out, and buildTables must fill byPosition before search can run.
 */
package ch.alnono.game.state;

import ch.alnono.a.a.pattern.ChannelPattern;
import ch.alnono.game.state.channel.pattern.PieceTable;
import ch.alnono.board.distance.DistanceCaptureMap;
import ch.alnono.board.distance.DistanceMap;
import ch.alnono.board.distance.MinDistanceMap;
import ch.alnono.board.distance.PatternMap;
import ch.alnono.board.distance.PatternSet;
import ch.alnono.chess.moves.Move;
import ch.alnono.chess.moves.MoveGenerator;
import ch.alnono.obstruction.ObstructionAnalyzer;
import ch.alnono.game.state.obstruction.ObstructionBuilder;
import ch.alnono.obstruction.ObstructionResult;
import ch.alnono.app.pathing.CombinedPattern;
import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.chess.attacks.AttackGroups;
import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.a.a.plan.pass.PassSet;
import ch.alnono.board.solver.BitBoard;
import ch.alnono.board.solver.BoardSolver;
import ch.alnono.board.solver.ConnectionScore;
import ch.alnono.board.solver.NeighborMask;
import ch.alnono.game.state.setup.PatternTable;
import ch.alnono.board.solver.SideInfo;
import ch.alnono.solver.strategy.StrategyKey;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.board.Position;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.CodeTables;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.geometry.Offsets;
import ch.alnono.commons.geometry.Tables;
import ch.alnono.commons.result.Result;
import ch.alnono.commons.types.ManTypeLookup;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.bitset.LongBits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.ObjectUtility;

/**
 * Each {@code ColorState} represents one of the two colors and is responsible for managing all color-specific state.
 */
public class ColorState {

  /**
   * Index of this color; it selects the per-color rows of the solver, the deal and the static
   * tables, such as result.halves[color] and solver.bits[color].
   */
  public final int color;

  /**
   * Source of the deal (squares and piece types per color) and of halves, the total move count of
   * each color that the move invariant is checked against.
   */
  private final Result result;

  /**
   * Set once from ownGroups.getSlack(). checkCaptureCount starts from it, and enumerateCombos uses
   * it as the cost limit, unreduced by the stacked-pawn penalty the constructor applies to
   * ownBudget.
   */
  private int captureBudget;

  /**
   * Its hasFirst and hasSecond flags add bits 0x10 and 0x20 to isSolved, and its reservedCaptures
   * are subtracted in createPartitions.
   */
  public final SideInfo config;

  public final ConnectionScore handState;

  /**
   * Its open bits are tested at the file of a candidate's partner square; candidates on closed
   * files never enter masks.
   */
  public final NeighborMask pattern;

  /**
   * Rows indexed by slot 0..7 hold the ChannelPatterns that costOfMask charges or defers and that
   * resolveGroups scans for needsFcSmallerTt.
   */
  public final PieceTable pieceTable;

  /**
   * Provides the squares considered by updateFixedMoves, the index patterns grouped by size, a
   * per-size bitmask (sizes) of patterns already handled, and squareIndex, which is negative for
   * squares outside the table.
   */
  private PatternTable patternTable;

  /** Candidate moves per target slot and partition, created in the constructor. */
  private int[][][] masks;

  /**
   * Bitmask of solved slots: it starts from the solver bits and is later extended by the config
   * flags and by the isolated bits that collectResults returns. Bits 8..15 exclude slots from
   * candidates and enumeration, and isSpecialMove tests bits 9..15.
   */
  public int isSolved;

  /**
   * Holds minEm, acceptedObstructing and pending; updateAssignments copies fresh analysis results
   * into it, and remainingFor and remainingLocal derive per-type budgets from it.
   */
  private ObstructionAnalyzer analyzer;

  /**
   * Low bits 0..7 mark slots whose flagged patterns costOfMask deferred because captureCount was
   * above 1; updateFixedMoves moves a slot's bit to position slot + 16, and resolveGroups clears
   * that high bit once handled.
   */
  private int pendingMask;

  /**
   * Squares whose assignment was applied for real by applyPiece, or set by updateAssignments for
   * pieces still on their start square; updateFixedMoves skips them and the move generators
   * receive the mask.
   */
  public long usedMask;

  /** The attack groups as they currently exist. */
  public final PieceAttacks groups;

  /**
   * Pattern maps whose rows 2..5 and 7 are refreshed from piece graph 6 in rebuildTables.
   */
  private final PatternSet graph;

  /**
   * Distance maps indexed by code; buildTables reads codes 34..289 and 330..393, and rebuildTables
   * rebuilds the capture and minimum maps.
   */
  public final PatternMap lines;

  /** The six partitions of this color. */
  public final PassSet[] moveGroups;

  /** Total number of moves available to this color. */
  public int moveCount;

  /** Total number of captures available to this color. */
  public int captureCount;

  /**
   * Assigns each slot to a specific partition, -1 if not yet assigned.
   */
  public final int[] manAssignment;

  /**
   * Stays null until applyMoves creates it, so collectResults depends on applyMoves having run
   * first.
   */
  private MoveGenerator resultBuilder;

  /**
   * Moves collected while updating the fixed moves, handed out by {@link #collectResults(ArrayList)}.
   */
  private List<Move> pending;

  /**
   * Raised by applyPiece when anyChanged reports a change; only recalcAll resets it.
   */
  public boolean changed;

  /**
   * Indexed by piece index; refreshPartitions copies a new content into this final array when it
   * differs, and entries stay null where no single pattern is known.
   */
  public final Line[] fixedSquares;

  /**
   * Sorted slot list from the last refreshPartitions; it is compared with the next result to
   * detect a change.
   */
  private int[] order;

  /**
   * Bitmask set by updatePhase from the passes of partition 0 (bit 0, 1 or 2), so 1, 2 and 4 mean
   * a single option remains; buildTables uses it to index SymbolInfo.codeGroups.
   */
  public int phase;

  /**
   * This class only ORs bits into entries 2 and 4, in updatePhase, and never clears them.
   */
  public final int[] lockMasks;

  /**
   * Built in buildTables: for slots 8..15, the partitions whose passes use the slot, in partition
   * order; search walks these lists.
   */
  private PassSet[][] byPosition;

  /**
   * hitsA[group][s] lists the codes 34..289 whose distance map reaches its target with at most s
   * captures, for groups 8..15.
   */
  public int[][][] hitsA;

  /**
   * Same layout as hitsA, built from codes 330..393.
   */
  public int[][][] hitsB;

  /**
   * Slot-to-partition assignments found by search in buildTables.
   */
  public List<StrategyKey> results;

  /**
   * Creates a new {@link ColorState}.
   *
   * @param result
   *          The search result holding the position.
   * @param color
   *          The color this state manages.
   * @param solver
   *          The solver holding the solved state of the board.
   * @param ownGroups
   *          The attack groups of this color.
   * @param otherGroups
   *          The attack groups of the other color.
   * @param config
   *          The color's configuration in the current game state.
   */
  public ColorState(Result result, int color, BoardSolver solver, AttackGroups ownGroups, AttackGroups otherGroups,
    SideInfo config) {
    this.result = result;
    this.color = color;
    this.config = config;
    this.handState = new ConnectionScore(result, color);

    this.lockMasks = new int[5];

    this.pending = new ArrayList<>();

    // The solver's bits for this color are the starting point; the config flags below add bits
    // above the slot range 8..15 that the candidate loop tests.
    this.isSolved = solver.bits[color];

    this.pieceTable = new PieceTable(result, color, solver.solved);

    this.patternTable = new PatternTable(result, color, this.pieceTable);

    if (config.hasFirst) {
      this.isSolved |= 0x10;
    }
    if (config.hasSecond) {
      this.isSolved |= 0x20;
    }

    this.pattern = new NeighborMask(color, solver.solved);

    // The budget field keeps the raw slack; ownBudget below is a local copy reduced for stacked
    // pawns and is only used to filter candidates and build the lines.
    this.captureBudget = ownGroups.getSlack();

    // Several pawns on the same file cost captures.
    int ownBudget = this.captureBudget;
    // Per-file pawn counts; the penalty grows with the count: 2 costs 1, 3 costs 2, 4 costs 4, 5
    // costs 6 and 6 costs 9. For example, files holding 2 and 3 pawns lower ownBudget by 3, while
    // counts of 0, 1, 7 and 8 cost nothing.
    int[] pawnsPerFile = new int[8];
    for (int square : this.result.deal.squaresByType[this.color][6]) {
      pawnsPerFile[Tables.file[square]]++;
    }
    for (int count : pawnsPerFile) {
      switch (count) {
        case 2:
          ownBudget--;
          break;
        case 3:
          ownBudget -= 2;
          break;
        case 4:
          ownBudget -= 4;
          break;
        case 5:
          ownBudget -= 6;
          break;
        case 6:
          ownBudget -= 9;
          break;
        default:
          break;
      }
    }

    // The moves of both colors are combined, and each graph 1..6 re-prepares them before updating
    // its targets with the unreduced capture budget; index 0 is skipped.
    this.groups = solver.tables[color];
    List moves = CollectionUtility.combine(ownGroups.getMoves(), otherGroups.getMoves());
    for (int j = 0; j <= 6; j++) {
      if (j != 0) {
        PieceMoveGraph node = this.groups.nodes[j];
        Move.prepare(moves);
        node.updateTargets(this.captureBudget, moves);
      }
    }

    // After updating all other groups, the combined group has to be updated
    ((CombinedPattern) this.groups.nodes[7]).combine();

    // Built after all graphs, including the combined one, are updated, so the analyzer sees the
    // new targets.
    this.analyzer = new ObstructionBuilder(color, result, this.groups, solver.solved).build();

    int ownGroup = ownGroups.mask;

    // Candidate moves for each slot and partition, limited by the capture budget.
    int[][][] possibleMoves = new int[16][6][];

    // One stack is reused and cleared after each slot and partition cell.
    IntStack stack = new IntStack(8);
    PieceMoveGraph protectionGroup = this.groups.nodes[6];
    // Only slots 8..15 are filled; rows 0..7 stay null, and enumerateCombos reads only rows 8..15.
    for (int xTo = 8; xTo <= 15; xTo++) {
      for (int kT = 0; kT <= 5; kT++) {
        // Partition 5 never gets candidates here.
        if (kT == 5) {
          possibleMoves[xTo][kT] = IntArrays.EMPTY_INTS;
          continue;
        }

        // A slot that is already solved or held by the own group gets an empty list.
        if ((this.isSolved & (1 << xTo)) != 0 || (ownGroup & (1 << xTo)) != 0) {
          possibleMoves[xTo][kT] = IntArrays.EMPTY_INTS;
          continue;
        }

        // A candidate is dropped when its group slot is solved or its partner's file is not open
        // in pattern.
        for (int xFrom : SymbolInfo.candidateLists[this.color][xTo][kT]) {
          SymbolInfo ti = DirectionTable.symbols[this.color][xFrom];
          if ((this.isSolved & (1 << SymbolInfo.groupTable[xFrom])) != 0
            || (this.pattern.open & (1 << Tables.file[ti.partner])) == 0) {
            continue;
          }

          // A candidate is kept only if both its distance and the lower bound from graph 6 fit the
          // reduced budget; for example, with ownBudget 2, a candidate with distance 3 is dropped.
          if (SymbolInfo.distanceTable[xFrom] <= ownBudget
            && protectionGroup.lowerBounds[ti.code][ti.partner] <= ownBudget) {
            stack.push(xFrom);
          }
        }
        possibleMoves[xTo][kT] = stack.toArray();
        stack.clear();
      }
    }

    this.masks = possibleMoves;

    this.lines = new PatternMap(this.color);

    this.moveGroups = new PassSet[6];

    // -1 marks an unassigned slot; refreshPartitions fills entries in as partitions become
    // certain.
    this.manAssignment = new int[16];
    Arrays.fill(this.manAssignment, -1);

    this.fixedSquares = new Line[16];

    this.graph = new PatternSet(this.color, this.groups);

    // The lines are built with the reduced budget, after the pattern set they depend on exists.
    this.lines.build(this.groups, this.graph, this.isSolved, ownBudget);

    // Sets moveCount and captureCount by subtracting each partition's minimum as it is created.
    this.createPartitions(solver.solved, ownGroups);

    // A negative count means the partitions' minima already exceed what the color has, so the
    // search fails here.
    if (this.moveCount < 0) {
      throw new SearchException("Not enough moves for color: " + this.color);
    }
    if (this.captureCount < 0) {
      throw new SearchException("Not enough captures for color: " + this.color);
    }

    assert this.checkMoveCount();
    assert this.checkCaptureCount();

    // The refresh result is ignored here; the phase is then derived from the passes partition 0
    // kept.
    this.refreshPartitions();
    this.updatePhase();

    assert this.checkMoveCount();
  }

  /**
   * Applies the moves of all partitions, advances the state and creates the result builder.
   *
   * @param previous
   * @param reverse
   * @param output
   */
  public final void applyMoves(boolean[] previous, BitBoard reverse, List output) {

    // The count before costing is kept, so the extra cost of the union mask is added exactly once.
    int remaining = this.moveCount;
    long target = 0L;

    // target collects the previousMask of every partition; it is costed below.
    for (PassSet m : this.moveGroups) {
      long used = m.previousMask;
      target |= used;

      // Partition 5 is skipped, and so is any partition with none of bits 32..47 set.
      if (m.variant == 5 || (used & 0xffff00000000L) == 0) {
        continue;
      }

      // For a slot 8..15 with both bit ep and bit 32 + ep set, the partner square of the attacker
      // recorded in the first pass's extra[ep] is marked in reverse.
      for (int ep = 8; ep <= 15; ep++) {
        if ((used & (1L << ep)) != 0 && (used & (1L << (32 + ep))) != 0) {

          // Extract the original attacker
          int attacker = m.passes[0].extra[ep];
          reverse.bits = reverse.bits | (1L << SymbolInfo.partnerTable[this.color][attacker]);
        }
      }
    }

    // Slot bits 8..15 are removed; costOfMask only reads bits 0..7 and bit 32, so an empty mask
    // leaves the count unchanged.
    long mask = target & ~0xff00L;
    this.moveCount = remaining + (mask != 0L ? this.costOfMask(mask) : 0);

    assert this.checkMoveCount();

    // Runs propagation to a fixed point; it may mark further squares in reverse.
    this.advance(reverse);

    assert this.checkMoveCount();
    assert this.checkCaptureCount();

    // Created last, so the generator sees the final partitions and isSolved bits.
    this.resultBuilder = new MoveGenerator(this.color, this.groups, this.moveGroups, this.isSolved, output);
  }

  public final boolean updateAssignments() {

    // Each changed field of the fresh analysis is copied into the kept analyzer and reported as a
    // change.
    ObstructionResult d = this.analyzer.analyze(this);
    ObstructionAnalyzer state = this.analyzer;

    boolean changed = false;
    if (state.acceptedObstructing != d.acceptedObstructing) {
      state.acceptedObstructing = d.acceptedObstructing;
      changed = true;
    }
    if (state.pending != d.pending) {
      state.pending = d.pending;
      changed = true;
    }
    if (state.minEm != d.minEm) {
      state.minEm = d.minEm;
      changed = true;
    }

    // Types with a non-positive minimum are left alone; otherwise the minimum goes to the
    // partition owning the type.
    for (int t = 0; t < 8; t++) {
      if (d.minEmByMt[t] <= 0) {
        continue;
      }

      int x = ManTypeLookup.partitionByType[this.color][t];
      PassSet pair = this.moveGroups[x];
      int[] values = pair.counters;
      // Nothing to do when the partition counter already equals the new minimum.
      if (values[t] == d.minEmByMt[t]) {
        continue;
      }
      // Check whether the piece is still on its start square.
      Pass o = pair.passes[0];
      // If the piece is on its start square, every pass marks its slot active and usedMask gets
      // the square instead of the counter being raised. Since o is the first pass, each iteration
      // sets the same bit.
      if (o.valueIndex[t] == StartPosition.neighbours[this.color][t]) {
        assert d.minEmByMt[t] == 2 || (d.minEmByMt[t] > 2 && t == 0);

        for (Pass partition : pair.passes) {
          assert partition.valueIndex[t] == StartPosition.neighbours[this.color][t];

          partition.activeBits |= (1 << partition.slotByIndex[t]);

          this.usedMask = this.usedMask | (1L << o.valueIndex[t]);
        }
      } else {
        // Otherwise the counter takes the new minimum.
        values[t] = d.minEmByMt[t];
      }

      changed = true;
    }

    // The check follows all updates: the remaining count must still cover the analyzer's minimum.
    if ((this.moveCount - this.analyzer.minEm) < 0) {
      throw new SearchException("Not enough moves for color " + RowMap.name(this.color));
    }

    return changed;
  }

  public final void buildTables() {

    // Partitions that may use each slot.
    this.byPosition = new PassSet[16][];
    {
      // One bitset of partition indices per slot 8..15; slots below 8 in a pass are ignored.
      LongBits[] y = new LongBits[16];
      for (int i = 8; i <= 15; i++) {
        y[i] = LongBits.ofZero();
      }

      for (int s = 0; s < this.moveGroups.length; s++) {
        PassSet m = this.moveGroups[s];
        for (Pass o : m.passes) {
          for (int i : o.slotOf) {
            if (i >= 8) {
              y[i].bits = y[i].bits | (1 << s);
            }
          }
        }
      }

      List<PassSet> q = new ArrayList<>(6);
      for (int i = 8; i <= 15; i++) {
        q.clear();

        LongBits b = y[i];

        for (int k = 0; k < this.moveGroups.length; k++) {
          if ((b.bits & (1 << k)) != 0) {
            q.add(this.moveGroups[k]);
          }
        }
        // Each slot's list keeps partition index order, which fixes the order search tries them
        // in.
        this.byPosition[i] = q.toArray(new PassSet[0]);
      }
    }

    this.hitsA = new int[16][16][];
    {
      IntStack[][] p = new IntStack[16][16];
      // Codes whose distance between their own from and to is 2222 or more stay out of hitsA.
      for (int xEP = 34; xEP <= 289; xEP++) {
        DistanceMap i = this.lines.distanceMaps[xEP];

        if (i.distances[i.position.from][i.position.to] >= 2222) {
          continue;
        }

        // A code goes into every bucket from its minimum capture count up to 15; for example,
        // minCaptures 3 fills buckets 3..15, so bucket s holds all codes needing at most s
        // captures.
        int m = i.minCaptures[i.position.from][i.position.to];
        int o = SymbolInfo.groupTable[xEP];
        for (int s = m; s <= 15; s++) {
          IntStack q = p[o][s];
          if (q == null) {
            q = new IntStack(32);
            p[o][s] = q;
          }
          q.push(xEP);
        }
      }

      // Only groups 8..15 are converted, and buckets that were never created become empty arrays.
      for (int k = 8; k <= 15; k++) {
        IntStack[] i = p[k];
        for (int k2 = 0; k2 < i.length; k2++) {
          IntStack s = i[k2];
          this.hitsA[k][k2] = s == null
            ? IntArrays.EMPTY_INTS
            : s.toArray();
        }
      }
    }

    this.hitsB = new int[16][16][];
    {
      IntStack[][] p = new IntStack[16][16];
      // The same bucketing as for hitsA, for codes 330..393 with smaller initial stacks.
      for (int xEP = 330; xEP <= 393; xEP++) {
        DistanceMap i = this.lines.distanceMaps[xEP];

        if (i.distances[i.position.from][i.position.to] >= 2222) {
          continue;
        }

        int m = i.minCaptures[i.position.from][i.position.to];
        int o = SymbolInfo.groupTable[xEP];
        for (int s = m; s <= 15; s++) {
          IntStack q = p[o][s];
          if (q == null) {
            q = new IntStack(8);
            p[o][s] = q;
          }
          q.push(xEP);
        }
      }
      for (int k = 8; k <= 15; k++) {
        IntStack[] i = p[k];
        for (int k2 = 0; k2 < i.length; k2++) {
          IntStack s = i[k2];
          this.hitsB[k][k2] = s == null
            ? IntArrays.EMPTY_INTS
            : s.toArray();
        }
      }
    }

    // The estimate starts with the attack distance of code group 0 at the current phase toward the
    // color's count in the deal.
    int start = SymbolInfo.codeGroups[0][this.phase];
    int remaining = this.lines.distanceMaps[start].attackDistance(this.result.deal.colorCounts[this.color]);

    // For types 1..7 whose partition has bit t + 16 in previousMask, the distance to the first
    // pass's value for that type is added.
    for (int t = 1; t < 8; t++) {

      PassSet pair = this.moveGroups[ManTypeLookup.partitionByType[this.color][t]];
      if ((pair.previousMask & (1 << (t + 16))) != 0) {
        int s = pair.passes[0].valueIndex[t];
        start = SymbolInfo.codeGroups[t][this.phase];
        remaining += this.lines.distanceMaps[start].attackDistance(s);
      }
    }

    // Moves needed by the pawns to leave their start rank
    for (int a : this.result.deal.squaresByType[this.color][6]) {
      // A rank distance of up to 1 counts fully and a longer one counts one less; for example, 3
      // ranks count as 2 moves.
      int p = Math.abs(Tables.rank[a] - Offsets.startRank[this.color]);

      remaining += p <= 1 ? p : p - 1;
    }

    // What remains is the color's total minus these estimates; a fifth of it (integer division, so
    // 12 gives 2) limits how many slots search may give to partitions other than 5.
    remaining = this.result.halves[this.color] - remaining;

    List<StrategyKey> strategies = new ArrayList<>();
    int offset = remaining / 5;

    int[] maxim = new int[16];
    int[] minRem = new int[6];
    int[] minUsage = new int[6];
    // minRem gets the smallest wideCount of a partition's passes and minUsage the largest; a
    // partition without passes gets 0 for both.
    for (int k = 0; k < this.moveGroups.length; k++) {
      int m = this.moveGroups[k].passes.length == 0
        ? 0
        : Integer.MAX_VALUE;
      for (Pass pair : this.moveGroups[k].passes) {
        if (pair.wideCount < m) {
          m = pair.wideCount;
        }
      }
      minRem[k] = m;
      minUsage[k] = 0;
      for (Pass t : this.moveGroups[k].passes) {
        if (t.wideCount > minUsage[k]) {
          minUsage[k] = t.wideCount;
        }
      }
    }
    // By parameter position, minUsage serves as the upper bounds, maxim as the 16-slot assignment
    // array and the new int[6] as the per-partition counters; the search starts at slot 8.
    this.search(8, minRem, minUsage, maxim, new int[6], offset, strategies);
    this.results = strategies;

    // For graphs 1..6, hops starts as a copy of distances with a zero diagonal, movesAt indexes
    // every move by its from and to squares, and null move lists become empty.
    for (int type = 1; type <= 6; type++) {
      PieceMoveGraph y = this.groups.nodes[type];
      for (int x = 0; x <= 63; x++) {
        for (int e = 0; e <= 63; e++) {
          y.hops[x][e] = y.distances[x][e];
        }
      }
      for (int x = 0; x <= 63; x++) {
        y.hops[x][x] = 0;

        if (y.moves[x] == null) {
          y.moves[x] = SquarePair.EMPTY;
          continue;
        }

        // k counts the null entries; lists without nulls are kept as they are.
        int k = 0;
        for (SquarePair r : y.moves[x]) {
          if (r != null) {
            y.movesAt[r.from][r.to] = r;
            continue;
          }
          k++;
        }
        if (k > 0) {
          // Remove all null entries by creating a new array.
          CollectionUtility.arrayListWithoutNullElements(Arrays.asList(y.moves[x])).toArray(SquarePair.EMPTY);
          y.moves[x] = CollectionUtility.arrayListWithoutNullElements(Arrays.asList(y.moves[x])).toArray(SquarePair.EMPTY);
        }
      }
    }
  }

  /**
   * Returns the cost in moves for a given move mask.
   *
   * @param mask
   *          The mask that need to be evaluated.
   * @return The total cost of the mask in moves.
   */
  private int costOfMask(long mask) {
    // Only bits 0..7 (slots) and bit 32 of the mask are read, and the result is the sum of what
    // applyPiece returns, which is negative when a minimum grows.
    int required = 0;
    for (int i = 0; i < 8; i++) {
      if ((mask & (1 << i)) == 0) {
        continue;
      }

      ChannelPattern b[] = this.pieceTable.rows[i];
      if (b == null || b.length <= 0) {
        continue;
      }

      for (ChannelPattern q : b) {
        // While more than one capture remains, patterns flagged with needsFcSmallerTt are only
        // recorded in pendingMask and cost nothing now.
        if (this.captureCount > 1 && q.needsFcSmallerTt) {
          this.pendingMask |= (1 << i);
        } else {
          required += applyPiece(q.targetIndex, q.position, false);
        }
      }
    }

    if ((mask & 0x100000000L) != 0) {
      // Bit 32 costs the squares of one ray table row, chosen by the option of the first pass of
      // partition 0: for 24, only squares that patternTable knows; for 25, every square in the
      // row.
      int originalAttacker = this.moveGroups[0].passes[0].extra[0];
      if (originalAttacker == 24) {
        int[] e = ch.alnono.commons.bitmask.Tables.rayTable[this.color][4];
        for (int k : e) {
          if (this.patternTable.squareIndex[k] < 0) {
            continue;
          }
          required += applyPiece(k, StartPosition.adjacency[k], false);
        }
      } else if (originalAttacker == 25) {
        int[] b = ch.alnono.commons.bitmask.Tables.rayTable[this.color][2];
        for (int k : b) {
          required += applyPiece(k, StartPosition.adjacency[k], false);
        }
      }
    }
    return required;
  }

  /**
   * Applies the pieces on their home squares that are marked in the given board.
   */
  public final void addForcedMoves(BitBoard reverse) {
    // Sums the minimum changes of every home square marked in reverse and known to patternTable,
    // then adds the sum to moveCount, keeping the count matched to the partitions.
    int remove = 0;
    for (int a : Tables.homeSquares[this.color]) {
      if ((reverse.bits & (1L << a)) == 0) {
        continue;
      }

      if (this.patternTable.squareIndex[a] < 0) {
        continue;
      }

      remove += this.applyPiece(a, StartPosition.adjacency[a], false);
    }
    this.moveCount += remove;
  }

  private int applyPiece(int a, int t, boolean dryRun) {

    // The partition comes from the type at the square's start adjacency; the return value is the
    // old minimum minus the new, so a rise from 4 to 6 returns -2 and subtracting the cost keeps
    // moveCount consistent.
    boolean special = this.isSpecialMove(t);

    int i = ManTypeLookup.partitionByType[this.color][t];
    PassSet pair = this.moveGroups[i];
    int remove = pair.minMoves;

    boolean changed = pair.addAssignment(a, special);
    int q = remove - pair.minMoves;

    // A dry run removes the assignment again and leaves usedMask and changed alone;
    // updateFixedMoves relies on this to price squares.
    if (dryRun) {
      pair.removeAssignment(a);
    } else {
      if (changed) {
        this.usedMask |= 1L << a;
        this.changed = this.changed | this.anyChanged();
      }
    }
    return q;
  }

  protected final boolean anyChanged() {
    // The |= makes every partition clear its counters even after one has reported a change.
    boolean changed = this.analyzer.takeChanged();
    for (PassSet v : this.moveGroups) {
      changed |= v.clearCounters();
    }
    return changed;
  }

  private boolean isSpecialMove(int t) {
    // True only for types 0, 24 and 25, and only when three isSolved bits are all set: 11..13 for
    // 0, 9..11 for 24 and 13..15 for 25.
    if ((t == 0 && (this.isSolved & (1 << 11)) != 0 && (this.isSolved & (1 << 12)) != 0 && (this.isSolved & (1 << 13)) != 0)
      || (t == 24 && (this.isSolved & (1 << 9)) != 0 && (this.isSolved & (1 << 10)) != 0 && (this.isSolved & (1 << 11)) != 0)
      || (t == 25 && (this.isSolved & (1 << 13)) != 0 && (this.isSolved & (1 << 14)) != 0 && (this.isSolved & (1 << 15)) != 0)) {
      return true;
    }
    return false;
  }

  /**
   * Appends the available result moves to the given list.
   *
   * @param output
   *          The list that collects all result moves.
   */
  public final int collectResults(ArrayList<Move> output) {

    // Pending moves from a square to itself are not output; instead the bit of that square's start
    // adjacency goes into isolated.
    int isolated = 0;
    for (Move m : this.pending) {
      if (m.from == m.to) {
        isolated |= 1 << StartPosition.adjacency[m.from];
        continue;
      }

      output.add(m);
    }
    // Clearing pending means each queued move is handed out once.
    this.pending.clear();

    // Type 0 and types 1..7 get the budget reduced by minEm unless the analyzer accepts their
    // obstruction; the pawn moves get the full counts.
    isolated |= this.resultBuilder.generateKingMoves(this.remainingFor(0), this.usedMask, output);
    for (int type = 1; type < 8; type++) {
      isolated |= this.resultBuilder.generatePieceMoves(type, this.remainingFor(type), this.usedMask, output);
    }
    this.resultBuilder.generatePawnMoves(this.moveCount, this.captureCount, output);

    // Isolated bits become solved, so later candidate and enumeration passes skip them.
    this.isSolved = this.isSolved | isolated;

    return isolated;
  }

  /**
   * Assertion helper: moveCount must equal the color's total minus every partition's minMoves.
   */
  private boolean checkMoveCount() {
    int t = this.result.halves[this.color];
    for (PassSet m : this.moveGroups) {
      t -= m.minMoves;
    }
    return t == this.moveCount;
  }

  /**
   * Assertion helper: captureCount must equal the capture budget minus every partition's minCount.
   */
  private boolean checkCaptureCount() {
    int t = this.captureBudget;
    for (PassSet m : this.moveGroups) {
      t -= m.minCount;
    }
    return t == this.captureCount;
  }

  /**
   * Returns the move budget for the given piece.
   *
   * @param type
   *          The man type for which the budget shall be calculated.
   * @return The remaining move budget for the given piece.
   */
  public final int remainingFor(int type) {
    // For example, with moveCount 10 and minEm 3, a type whose bit is not in acceptedObstructing
    // gets 7 and an accepted type gets 10.
    return (this.analyzer.acceptedObstructing & (1 << type)) == 0
      ? this.moveCount - this.analyzer.minEm
      : this.moveCount;
  }

  private int remainingLocal(int type) {
    // Same rule as remainingFor, but keyed on the analyzer's pending bits; propagate uses it per
    // partition variant.
    return (this.analyzer.pending & (1 << type)) == 0
      ? this.moveCount - this.analyzer.minEm
      : this.moveCount;
  }

  /**
   * Creates the six partitions and subtracts their minimum moves and captures from the available counts.
   *
   * @param solvedSquares The solved state of the board.
   * @param ownGroups The attack groups of this color.
   */
  private void createPartitions(boolean[] solvedSquares, AttackGroups ownGroups) {

    int[][][] squaresByType = this.result.deal.squaresByType;
    int opponent = RowMap.opponent[this.color];

    // Partition 5 is built with the color's full total and this capture limit, before any other
    // partition is subtracted.
    int blockingCount = 16 - this.result.deal.kingSquares[RowMap.opponent[this.color]] - this.config.reservedCaptures;
    PassSet highest;
    if (ownGroups.getSquares().length == 0) {

      highest = new PassSet(this.color, 5, ownGroups.getSquares(), IntArrays.EMPTY_INT_2D, this.lines, this.groups,
        this.result.halves[this.color], blockingCount);

    } else {
      highest = new PassSet(this.color, 5, ownGroups.getSquares(), ownGroups.patterns, this.lines, this.groups,
        this.result.halves[this.color], blockingCount);
    }
    this.moveGroups[5] = highest;
    // From here each later partition is built with counts already reduced by earlier ones, so the
    // creation order changes the limits.
    this.captureCount = 16 - this.result.deal.kingSquares[opponent] - highest.minCount - this.config.reservedCaptures;
    this.moveCount = this.result.halves[this.color] - highest.minMoves;

    // Create all other partitions
    int kingPosition = squaresByType[this.color][1][0];
    int[] ownSquares = squaresByType[this.color][3];
    // The kingPosition square comes first, followed by the type 3 squares.
    int[] squares = IntArrays.concat(new int[] { kingPosition }, ownSquares);
    PassSet next;
    if (ownSquares.length > 0) {
      int n = 0;
      // Combos for partition 0 draw on the extra codes 2 and 3 plus the slot candidates.
      int[][] pcombos = this.enumerateCombos(ownSquares.length, 0, new int[] { 2, 3 });
      int length = pcombos.length;
      // Each extra variant is allowed only if the square at the matching symbol's code is not
      // solved; each allowed variant adds one more copy of all combos.
      boolean allowFirst = !solvedSquares[DirectionTable.symbols[this.color][4].code];
      boolean allowSecond = !solvedSquares[DirectionTable.symbols[this.color][5].code];
      if (allowFirst) {
        length += pcombos.length;
      }
      if (allowSecond) {
        length += pcombos.length;
      }

      int[][] results = new int[length][];

      // This is the original combination
      for (int[] ints : pcombos) {
        int[] combos = new int[ints.length + 1];
        combos[0] = 0;
        System.arraycopy(ints, 0, combos, 1, ints.length);
        results[n++] = combos;
      }
      // Variant 25 prefixes the combo and replaces its first 3 with 31; for example, [2, 3]
      // becomes [25, 2, 31]. The results list base combos, then 25 variants, then 24 variants.
      if (allowSecond) {
        for (int[] ints : pcombos) {
          int[] combos = new int[ints.length + 1];
          combos[0] = 25;
          System.arraycopy(ints, 0, combos, 1, ints.length);
          for (int k = 0; k < combos.length; k++) {
            if (combos[k] == 3) {
              combos[k] = 31;
              break;
            }
          }
          results[n++] = combos;
        }
      }
      // Variant 24 replaces the first 2 with 30; for example, [2, 3] becomes [24, 30, 3].
      if (allowFirst) {
        for (int[] ints : pcombos) {
          int[] combos = new int[ints.length + 1];
          combos[0] = 24;
          System.arraycopy(ints, 0, combos, 1, ints.length);
          for (int k = 0; k < combos.length; k++) {
            if (combos[k] == 2) {
              combos[k] = 30;
              break;
            }
          }
          results[n++] = combos;
        }
      }
      next = new PassSet(this.color, 0, squares, results, this.lines, this.groups, this.moveCount, this.captureCount);
    } else {
      // Without type 3 squares, the three single options are always offered, whatever the solved
      // squares say.
      next = new PassSet(this.color, 0, squares, new int[][]{
        new int[] { 0 }, new int[] { 24 }, new int[] { 25 }
      }, this.lines, this.groups, this.moveCount, this.captureCount);
    }
    this.moveGroups[0] = next;
    this.captureCount -= next.minCount;
    this.moveCount -= next.minMoves;

    next = this.createPartition(1, squaresByType[this.color][2], new int[] { 1 });
    this.moveGroups[1] = next;
    this.captureCount -= next.minCount;
    this.moveCount -= next.minMoves;
    int[] positions = squaresByType[this.color][4];
    // The squares are split by shade; the first half gets extra code 5 for color 0 and 4
    // otherwise, and the second half gets the other code.
    int[][] w = Tables.splitByShade(positions);
    next = this.createPartition(2, w[0], new int[] { this.color == 0 ? 5 : 4 });
    this.moveGroups[2] = next;
    this.captureCount -= next.minCount;
    this.moveCount -= next.minMoves;
    next = this.createPartition(3, w[1], new int[] { this.color == 0 ? 4 : 5 });
    this.moveGroups[3] = next;
    this.captureCount -= next.minCount;
    this.moveCount -= next.minMoves;

    next = this.createPartition(4, squaresByType[this.color][5], new int[]{6, 7});
    this.moveGroups[4] = next;
    this.captureCount -= next.minCount;
    this.moveCount -= next.minMoves;
  }

  /**
   * Creates a {@link PassSet} with the provided options.
   *
   * @param code
   * @param squares
   * @return
   */
  private PassSet createPartition(final int code, final int[] squares, final int[] f) {
    // An empty square list still yields a partition, with no combos.
    if (squares.length == 0) {
      return new PassSet(this.color, code, squares, IntArrays.EMPTY_INT_2D, this.lines, this.groups, this.moveCount,
        this.captureCount);
    }

    int[][] combos = this.enumerateCombos(squares.length, code, f);
    return new PassSet(this.color, code, squares, combos, this.lines, this.groups, this.moveCount, this.captureCount);
  }

  /**
   * Enumerates all combinations of candidate moves whose total cost stays within the capture budget.
   *
   * @param length
   *          The number of paths required.
   * @param targetIndex
   *          The partition index used to select the candidate moves.
   * @param extra
   *          Moves that are always candidates.
   * @return Returns all possible combinations.
   */
  private int[][] enumerateCombos(int length, int targetIndex, int[] extra) {
    List<int[]> combos = new ArrayList<>();
    IntStack stack = new IntStack(64);
    // Candidate lists of the unsolved slots 8..15 for this partition are appended after the extra
    // codes.
    for (int r = 8; r <= 15; r++) {
      if ((this.isSolved & (1 << r)) == 0) {
        stack.push(this.masks[r][targetIndex]);
      }
    }
    int[] allowed = IntArrays.concat(extra, stack.toArray());

    // The cost of each move is its file distance
    int[] costs = new int[allowed.length];
    // Codes below 8 are free; other codes cost the file distance between code and partner, so
    // files 2 and 5 cost 3.
    for (int j = 0; j < allowed.length; j++) {
      int code = allowed[j];
      if (code < 8) {
        costs[j] = 0;
      } else {
        SymbolInfo si = DirectionTable.symbols[this.color][code];
        costs[j] = Math.abs(Tables.file[si.code] - Tables.file[si.partner]);
      }
    }

    // Every combo has exactly length codes and stays within the unreduced capture budget.
    enumerate(allowed, costs, new boolean[allowed.length], 0, new int[length], 0, this.captureBudget, combos);

    return combos.toArray(new int[0][]);
  }

  private void enumerate(int[] moves, int[] costs, boolean[] f, int mask, int[] path, int position, final int remaining, final List<int[]> output) {

    // Depth-first search: each index is used once per path, each group at most once, and the
    // running cost must stay within the budget; different orders of the same codes are separate
    // results.
    for (int i = 0; i < moves.length; i++) {
      int cost = costs[i];
      // A move is skipped when it alone exceeds what is left; for example, with 3 left, costs 2
      // and 2 allow only one of them.
      if (cost > remaining) {
        continue;
      }

      int code = moves[i];
      int m = 1 << SymbolInfo.groupTable[code];

      if (f[i] || (mask & m) != 0) {
        continue;
      }

      try {
        path[position] = code;
        f[i] = true;

        if (position == path.length - 1) {
          // The shared path buffer is overwritten later, so a copy is stored.
          output.add(Arrays.copyOf(path, path.length));
        } else {
          enumerate(moves, costs, f, mask | m, path, position + 1, remaining - cost, output);
        }
      } finally {
        // Unmarking in finally frees the index for sibling branches.
        f[i] = false;
      }
    }
  }

  /**
   * Recursively assigns partitions to the slots and collects every assignment whose partition counts are in range.
   *
   * @param index
   *          The slot to assign.
   * @param minRem
   *          Lower bounds for each partition.
   * @param maxim
   *          Upper bounds for each partition.
   * @param active
   *          The current assignment.
   * @param current
   *          The number of slots currently assigned to each partition.
   * @param remaining
   *          The number of slots that may still be assigned to partitions other than the pawn partition.
   */
  private void search(final int index, final int[] minRem, final int[] maxim, final int[] active, final int[] current, final int remaining, final List<StrategyKey> output) {

    // An unassigned slot is first tried without a partition (-1); the partitions in byPosition are
    // tried as well, whether or not the slot is assigned.
    if (this.manAssignment[index] == -1) {
      active[index] = -1;
      if (index == 15) {
        if (inRange(minRem, maxim, current)) {
          output.add(new StrategyKey(Arrays.copyOf(active, active.length)));
        }
      } else {
        this.search(index + 1, minRem, maxim, active, current, remaining, output);
      }
    }

    for (PassSet passSet : this.byPosition[index]) {

      // A shot is any partition other than 5; each shot uses one unit of remaining, so with 0 left
      // only partition 5 can be chosen.
      boolean shot = passSet.variant != -1 && passSet.variant != 5;
      // A partition that has reached its upper bound is not offered again.
      if (current[passSet.variant] >= maxim[passSet.variant] || !(remaining > 0 || !shot)) {
        continue;
      }

      current[passSet.variant] += 1;
      active[index] = passSet.variant;

      if (index == 15) {
        if (inRange(minRem, maxim, current)) {
          output.add(new StrategyKey(Arrays.copyOf(active, active.length)));
        }
      } else {
        this.search(index + 1, minRem, maxim, active, current, remaining - (shot ? 1 : 0), output);
      }
      // Undoing the count restores the counters for the next option; active[index] is overwritten
      // at the next visit.
      current[passSet.variant] -= 1;
    }
  }

  /**
   * Checks whether the counters of all partitions lie within the given bounds.
   *
   * @param lo
   *          The lower bound for all partitions.
   * @param hi
   *          The upper bound for all partitions.
   * @return True, if all counters are within bounds, false if not.
   */
  private static boolean inRange(int[] lo, int[] hi, int[] counters) {
    // Every partition counter must lie between its bounds; the order of the checks does not
    // matter.
    for (int i = 5; i >= 0; i--) {
      if (counters[i] < lo[i] || counters[i] > hi[i]) {
        return false;
      }
    }
    return true;
  }

  public final boolean advance(BitBoard r) {

    boolean acted = false;

    // Iterate until the partitions no longer change
    int still;
    do {
      still = 1;

      // Bit 61 of the flags means squares were marked in r, and bit 60 means partitions changed
      // and the fixed data must be refreshed.
      long q = this.propagate(r);
      if ((q & 0x2000000000000000L) != 0) {
        acted = true;
      }

      if ((q & 0x1000000000000000L) != 0) {
        // The loop repeats only while the refresh finds new assignments, lines or ordering; with
        // no partition change, still stays 1 and the loop ends.
        still = this.refreshPartitions();
      }
    } while (still == 0);
    return acted;
  }

  /**
   * Records the slots that are fixed to a partition, the fixed pawn lines and the unique pawn moves.
   *
   * @return 1, if nothing has changed, 0 if recalculation is needed.
   */
  private int refreshPartitions() {

    int satisfied = 1;
    Line[] fixed = new Line[16];
    ArrayList<Integer> ordering = new ArrayList<>();
    for (int i = 0; i <= 5; i++) {
      PassSet m = this.moveGroups[i];
      if (m.passes.length == 0) {
        continue;
      }
      int e;

      // Slots are read from the first pass, which every later comparison uses as reference.
      Pass p = m.passes[0];

      if (m.variant == 5) {
        // In partition 5, bit e + 16 of previousMask with a single code pattern fixes a Line for
        // the piece.
        long sb = m.previousMask;
        for (int j = 0; j < m.slotOf.length; j++) {
          int m3 = m.slotOf[j];
          e = p.pieceIndex[j];
          if ((sb & (1L << (e + 16))) != 0) {
            SymbolInfo info = DirectionTable.symbols[this.color][e];
            int[][] patterns = CodeTables.codes[info.code][m3];
            if (patterns.length == 1) {
              fixed[e] = new Line(e, patterns[0]);
            }
          } else {
            SymbolInfo info = DirectionTable.symbols[this.color][e];
            int[][] patterns = CodeTables.codes[info.code][m3];
            // Otherwise the slot goes into the ordering only if every pass with a different piece
            // there also has a single pattern.
            if (patterns.length == 1) {
              boolean top = true;
              for (Pass pass : m.passes) {
                int square = pass.pieceIndex[j];
                if (square == e) {
                  continue;
                }
                info = DirectionTable.symbols[this.color][square];
                int[][] patterns2 = CodeTables.codes[info.code][m3];
                if (patterns2.length > 1) {
                  top = false;
                  break;
                }
              }
              if (top) {
                ordering.add(m3);
              }
            }
          }
          // A slot set in previousMask belongs to this partition; a new assignment asks for
          // another round, and a conflicting one aborts the search.
          if ((sb & (1L << e)) != 0) {
            // This must be unique.
            if (this.manAssignment[e] == -1) {
              this.manAssignment[e] = m.variant;
              satisfied = 0;
            } else if (this.manAssignment[e] != m.variant) {
              throw new SearchException(
                "ManType always assigned in multiple partitions " + DirectionTable.symbols[this.color][e]
                  + ", partitions: " + ManTypeLookup.names[this.manAssignment[e]] + ", "
                  + ManTypeLookup.names[m.variant]);
            }
          }
        }
      } else {
        // Other partitions assign every slot of the first pass that is set in previousMask, with
        // the same uniqueness rule.
        long sc = m.previousMask;

        for (int j = 0; j < m.slotOf.length; j++) {
          e = p.slotOf[j];
          if ((sc & (1L << e)) == 0) {
            continue;
          }

          // This must be unique.
          if (this.manAssignment[e] == -1) {
            this.manAssignment[e] = m.variant;
            satisfied = 0;
          } else if (this.manAssignment[e] != m.variant) {
            throw new SearchException(
              "ManType always assigned in multiple partitions " + DirectionTable.symbols[this.color][e]
                + ", partitions: " + ManTypeLookup.names[this.manAssignment[e]] + ", "
                + ManTypeLookup.names[m.variant]);
          }
        }
      }
    }

    // Sorting makes the comparison independent of the order partitions were visited in.
    Collections.sort(ordering);

    // The final fixedSquares array is updated in place, and any difference asks for another round.
    if (ObjectUtility.notEquals(fixed, this.fixedSquares)) {
      System.arraycopy(fixed, 0, this.fixedSquares, 0, 16);
      satisfied = 0;
    }

    int[] t = IntArrays.toIntArray(ordering);
    if (ObjectUtility.notEquals(t, this.order)) {
      this.order = t;
      satisfied = 0;
    }

    return satisfied;
  }

  /**
   * Removes incompatible passes from all partitions until nothing changes anymore and updates the move and capture counts.
   */
  private long propagate(BitBoard shots) {

    // Each round prunes every partition once, and the rounds repeat until one changes nothing;
    // after 1000 rounds an exception ends the loop.
    int rounds = 0;
    long result = 0L;

    long delta;
    do {
      delta = 0L;
      if (rounds++ == 1000) {
        throw new IllegalStateException("Loop detection");
      }

      for (PassSet m : this.moveGroups) {
        int remove = m.minMoves;
        int removeC = m.minCount;

        // Pruning uses the partition's local budget, the shared capture count and the current slot
        // assignments.
        long bits = m.removeIncompatible(this.remainingLocal(m.variant), this.captureCount, this.manAssignment);
        if (bits != 0) {
          delta = 0x1000000000000000L;
          result |= 0x1000000000000000L;
          // The differences in minimum moves and captures are folded back into the counts, keeping
          // them matched to the partitions.
          remove -= m.minMoves;
          removeC -= m.minCount;
          // Bit 60 is cleared and slot bits 8..15 are dropped before costing; costOfMask reads
          // only bits 0..7 and 32.
          long masked = bits & 0xefffffff000000ffL;

          if (m.variant != 5) {
            if (this.markCaptures(bits, shots)) {
              delta |= 0x2000000000000000L;
              result |= 0x2000000000000000L;
            }
          }
          if ((masked = (masked & ~0xff00L)) != 0) {
            remove += this.costOfMask(masked);
          }

          this.moveCount = this.moveCount + remove;
          this.captureCount = this.captureCount + removeC;

          // The phase is recomputed when partition 0 changed, unless it already holds a single
          // option (1, 2 or 4).
          if (m.variant == 0 && this.phase != 1 && this.phase != 2 && this.phase != 4) {
            this.updatePhase();
          }
        }
      }

      // Fixed moves are recomputed once per round, after every partition has been pruned.
      this.updateFixedMoves();

      // After a changing round, deferred slots are costed again; with captureCount still above 1,
      // flagged patterns remain deferred.
      if ((delta & 0x1000000000000000L) != 0 && this.pendingMask > 0) {
        this.moveCount += this.costOfMask(this.pendingMask);
      }
      // High bits set by updateFixedMoves are resolved at once; the phase and fixed moves are then
      // redone against the narrowed partition 5.
      if ((this.pendingMask & ~0xffff) != 0) {
        long h = this.resolveGroups();
        delta |= h;
        result |= h;
        this.updatePhase();
        this.updateFixedMoves();
      }
    } while (delta != 0L);

    return result;
  }

  /**
   * Marks the squares that must be moved at some point because of the given changes.
   *
   * @param delta
   *          The changes reported by a partition.
   * @param board
   *          The set of all squares that must be moved.
   * @return True if any square has been added, false if not.
   */
  private boolean markCaptures(long delta, BitBoard board) {

    boolean changed = false;
    // Bits 48..55 of the delta name files 0..7; for example, bit 50 marks the back-rank square on
    // file 2.
    if ((delta & 0x00ff000000000000L) != 0) {
      for (int k = 0; k <= 7; k++) {
        if ((delta & (1L << (48 + k))) == 0) {
          continue;
        }

        int a = Tables.squareAt[Offsets.backRank[this.color]][k];

        // Only squares not yet in the board count as a change.
        if ((board.bits & (1L << a)) != 0) {
          continue;
        }

        board.bits |= (1L << a);
        changed = true;
      }
    }

    return changed;
  }

  /**
   * Detects patterns of pieces that cannot all stay in place with the remaining moves and records the moves they force.
   */
  private void updateFixedMoves() {

    // Runs only when moves are short: with 5 table squares, moveCount must be below 12.
    if (this.moveCount >= this.patternTable.squares.length * 2 + 2) {
      return;
    }

    // Each unused square is priced by a dry-run assignment; used squares keep cost 0.
    int[] costs = new int[this.patternTable.squares.length];
    for (int i = 0; i < this.patternTable.squares.length; i++) {
      int a = this.patternTable.squares[i];

      if ((this.usedMask & 1L << a) != 0) continue;

      costs[i] = this.applyPiece(a, StartPosition.adjacency[a], true);
    }

    int identified = 0;

    // Patterns are tried from size max(moveCount / 2, 1) up to the number of squares; with
    // moveCount 7 the search starts at size 3.
    int max = Math.max(this.moveCount / 2, 1);
    for (int limit = max; limit <= this.patternTable.squares.length; limit++) {
      int[][] f = this.patternTable.patterns[limit];
      int p = this.patternTable.sizes[limit];
      attack_idx:
      for (int o = 0; o < f.length; o++) {
        // A set bit in sizes[limit] marks pattern o as handled, so it is never charged twice.
        if ((p & (1 << o)) != 0) {
          continue;
        }
        int[] pattern = f[o];
        for (int a : pattern) {
          int s = this.patternTable.squares[a];
          // Skip patterns of which a part has already been resolved.
          if ((identified & (1 << a)) != 0 || (this.usedMask & (1L << s)) != 0 || (this.isSolved & (1 << StartPosition.adjacency[s])) != 0) {
            this.patternTable.sizes[limit] = this.patternTable.sizes[limit] | (1 << o);
            continue attack_idx;
          }
        }
        int w = 0;
        for (int k = 0; k < pattern.length; k++) {
          int index = pattern[k];
          w += costs[index];
        }

        // If staying put would drive the count below zero, the pattern forces moves; for example,
        // moveCount 3 with costs -2 and -2 gives -1.
        if (this.moveCount + w < 0) {
          this.patternTable.sizes[limit] = this.patternTable.sizes[limit] | (1 << o);
          if (pattern.length == 1) {
            identified = identified | (1 << pattern[0]);
          }

          // A move from the first to the last pattern square is queued; for a one-element pattern
          // both arguments are the same square.
          this.pending.add(Move.between(
            this.patternTable.squares[pattern[0]],
            this.patternTable.squares[pattern[pattern.length - 1]]));
          int found;
          // When the found slot is in its partition's previousMask, its deferral bit moves to the
          // high half for resolveGroups.
          if ((found = this.patternTable.findPattern(pattern, this.usedMask)) >= 0
            && (this.moveGroups[ManTypeLookup.partitionBySlot[this.color][found]].previousMask & (1 << found)) != 0) {
            this.pendingMask &= ~(1 << found);
            this.pendingMask |= (1 << (found + 16));
          }
        }
      }
    }
  }

  private long resolveGroups() {

    long result = 0L;
    for (int x = 0; x < 8; x++) {
      if ((this.pendingMask & (1 << (x + 16))) != 0) {
        ChannelPattern b[] = this.pieceTable.rows[x];
        int m = 0;
        // The class bits of every flagged pattern of the slot are joined, and partition 5 then
        // drops the passes that satisfy none of them.
        for (ChannelPattern q : b) {
          if (!q.needsFcSmallerTt) {
            continue;
          }
          m |= q.classBits;
        }
        if (m != 0) {
          PassSet pair = this.moveGroups[5];
          int remove = pair.minMoves;
          int removeCount = pair.minCount;
          long b1 = pair.removeUnsatisfied(m);
          // The counts absorb partition 5's change in minima, as in propagate.
          this.moveCount += (remove - pair.minMoves);
          this.captureCount += (removeCount - pair.minCount);
          if ((b1 & 0x1000000000000000L) != 0L) {
            result = 0x1000000000000000L;
          }
          this.pendingMask &= ~(1 << (x + 16));
        } else {
          // No pattern can resolve this, the state is invalid
          result = 0x1000000000000000L;
          // No flagged pattern exists, so moveCount is set to a negative value and a change is
          // reported.
          this.moveCount = -2222;
        }
      }
    }

    return result;
  }

  /**
   * Recalculates the move and capture counts from all partitions.
   */
  public final boolean recalcAll(BitBoard shots) {

    // Unlike propagate, the counts are rebuilt from the totals rather than adjusted by
    // differences.
    this.changed = false;

    boolean au = false;

    int remaining = this.result.halves[this.color];
    int carea = this.captureBudget;
    long total = 0L;

    for (PassSet m : this.moveGroups) {
      // Each partition applies its passes; marked squares come only from partitions other than 5,
      // and a reported change in partition 0 updates the phase.
      long delta = m.applyPasses();
      if (m.variant != 5) {
        if (this.markCaptures(delta, shots)) {
          au = true;
        }
      }

      if (m.variant == 0 && (delta & 0x1000000000000000L) != 0L) {
        this.updatePhase();
      }
      total |= delta;
      remaining -= m.minMoves;
      carea -= m.minCount;
    }

    this.moveCount = remaining;
    this.captureCount = carea;

    // Bit 60 and slot bits 8..15 are dropped before the extra cost is added, as in propagate.
    long f = total & 0xefffffff000000ffL;
    if ((f = (f & ~0xff00L)) != 0) {
      this.moveCount += this.costOfMask(f);
    }

    this.updateFixedMoves();

    return au;
  }

  /**
   * Rebuilds the attack groups, the pattern set and the distance maps.
   */
  public final void rebuildTables(boolean eliminating, ArrayList<Move> vec, long[] f1, long[] f2, int budget1) {

    PieceAttacks attacks = this.groups;
    int sb = this.captureBudget;
    // Graphs 1..6 are rebuilt, with 0 as the extra mask when f2 is null; graph 0 is skipped.
    for (int i = 0; i <= 6; i++) {
      if (i == 0) {
        continue;
      }
      long g = f2 != null ? f2[i] : 0;
      attacks.nodes[i].rebuild(vec, f1, eliminating, sb, g, budget1);
    }

    // After updating all other groups, the combined group has to be updated
    ((CombinedPattern) attacks.nodes[7]).combine();

    PatternSet tn = this.graph;
    // Rows 2..5 and 7 of the pattern maps, each with columns 0..7, are refreshed from graph 6.
    PieceMoveGraph movesForKing = this.groups.nodes[6];
    for (int j = 2; j <= 5; j++) {
      for (int hI = 0; hI <= 7; hI++) {
        tn.maps[j][hI].update(movesForKing);
      }
    }
    for (int hI = 0; hI <= 7; hI++) {
      tn.maps[7][hI].update(movesForKing);
    }

    PatternMap lines = this.lines;
    // Only the maps of codes 330..393 that are capture maps, and the fixed-index maps that are
    // minimum maps, are rebuilt.
    for (int p = 330; p <= 393; p++) {
      DistanceMap map = lines.distanceMaps[p];
      if (map instanceof DistanceCaptureMap) {
        ((DistanceCaptureMap) map).rebuild();
      }
    }
    for (int p : SymbolInfo.fixedIndices) {
      DistanceMap map = lines.distanceMaps[p];
      if (map instanceof MinDistanceMap) {
        ((MinDistanceMap) map).rebuild();
      }
    }
  }

  private void updatePhase() {
    // Each pass of partition 0 adds a bit for its first option: 0 sets bit 0, 25 sets bit 1 and 24
    // sets bit 2; other values add nothing.
    int b = 0;
    for (Pass o : this.moveGroups[0].passes) {
      int x = o.extra[0];
      switch (x) {
        case 0:
          b = b | 1;
          break;
        case 24: {
          b |= 1 << 2;

          Position p = this.result.deal;
          // Color 1 tests the squares seven higher than color 0 (15, 23 and 31 instead of 8, 16
          // and 24), and only pieces of this color set lock bits.
          if (this.color == 0) {
            if (p.pieceTypes[8] == 5 && p.colors[8] == this.color) {
              this.lockMasks[4] |= 1 << 6;
            }
            if (p.pieceTypes[16] == 4 && p.colors[16] == this.color) {
              this.lockMasks[4] |= 1 << 4;
            }
            if (p.pieceTypes[24] == 2 && p.colors[24] == this.color) {
              this.lockMasks[4] |= 1 << 1;
            }
          } else {
            if (p.pieceTypes[15] == 5 && p.colors[15] == this.color) {
              this.lockMasks[4] |= 1 << 6;
            }
            if (p.pieceTypes[23] == 4 && p.colors[23] == this.color) {
              this.lockMasks[4] |= 1 << 4;
            }
            if (p.pieceTypes[31] == 2 && p.colors[31] == this.color) {
              this.lockMasks[4] |= 1 << 1;
            }
          }
          break;
        }
        case 25: {
          b |= 1 << 1;

          Position p = this.result.deal;
          // For option 25, color 0 tests squares 48 and 40 and color 1 tests 55 and 47.
          if (this.color == 0) {
            if (p.pieceTypes[48] == 5 && p.colors[48] == this.color) {
              this.lockMasks[2] |= 1 << 7;
            }
            if (p.pieceTypes[40] == 4 && p.colors[40] == this.color) {
              this.lockMasks[2] |= 1 << 5;
            }
          } else {
            if (p.pieceTypes[55] == 5 && p.colors[55] == this.color) {
              this.lockMasks[2] |= 1 << 7;
            }
            if (p.pieceTypes[47] == 4 && p.colors[47] == this.color) {
              this.lockMasks[2] |= 1 << 5;
            }
          }
          break;
        }
        default:
          break;
      }
    }
    this.phase = b;
  }

  @Override
  public String toString() {
    // Shows only the color and the two counts.
    return "PAFC [color=" + RowMap.name(this.color) + ", fM=" + this.moveCount + ", fC=" + this.captureCount + "]";
  }
}
