/*
 * Wires a fixed set of search components around one shared Position and drives them through a pass
 * over a graph. The two factory methods differ only in the ModeFlag, false for a FoundListener and
 * true for a PlayingListener, which reset later hands to both SplitChoosers as their idle flag.
 * reset binds a Graph and clears the shared per-run state, computeCounts fills state.counts and
 * each state's history values from distance matrices, and run feeds those counts through a chain
 * of checks, a fixed-point loop and a final dispatch. Checked results of -1 end the run through
 * abortCycleDetection and -2 through abortSearch, and run restores and releases the undo log it
 * acquired before it returns.
 */
package ch.alnono.trellis;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.solver.StrategyState;
import ch.alnono.solver2.FoundListener;
import ch.alnono.solver2.PlayingListener;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.chess.analysis.query.PieceSource;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.HurdlePool;
import ch.alnono.search.graph.SppPool;
import ch.alnono.search.graph.Tables;
import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.checkprotection.CheckProtectionSearch;
import ch.alnono.encoder.search.BlockRelocator;
import ch.alnono.flow.solver.FlowSolver;
import ch.alnono.encoder.search.ConvergenceChecker;
import ch.alnono.encoder.search.EdgeConstraintPropagator;
import ch.alnono.encoder.search.PathSolver;
import ch.alnono.flow.solver.PathOptimizer;
import ch.alnono.encoder.search.RateOptimizer;
import ch.alnono.schedule.cluster.Scheduler;
import ch.alnono.pathing.CollisionResolver;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.b.a.b.search2.CaptureChecker;
import ch.alnono.b.a.b.search2.ChainExtender;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.ConflictResolver;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.b.a.b.search2.MoveFinder;
import ch.alnono.baseline.collision.search.BaselineCollisionIndex;
import ch.alnono.baseline.collision.search.SwapPlanner;
import ch.alnono.b.a.b.splitter.SpeculativeSplitter;
import ch.alnono.b.a.b.paths.BoardLinkChecker;

public final class TorrentEngine {
   private final StrategyState engine;
   /**
    * Fixed in the constructor; when true, run calls requestChecker.checkRequests after conflict
    * resolution and lets verifyRequests take part in the final dispatch.
    */
   private final boolean advancedCycleDetection;
   /**
    * Fixed in the constructor; when true, run tries cycleResult.findSwitchbacks whenever either
    * entry of state.counts is 0, and a true result ends the run through abortSearch.
    */
   private final boolean expensiveCollisionDetection;
   private final Position state;
   /**
    * Its enabled value is handed to both SplitChoosers on every reset.
    */
   private final ModeFlag mode;
   private final ConvergenceChecker pieceSelector;
   private final Solver requestManager;
   private final TrellisSearch2 chokeManager;
   private final MaskPropagator pieceBuffer;
   private final ThreatScanner cycleScanner;
   private final PatternScanner peerScanner;
   private final RateOptimizer hashChecker;
   private final BlockRelocator rateLimiter;
   private final PathSolver blockWriter;
   private final PathOptimizer pieceHistory;
   private final Classifier undoLogState;
   private final ArcSet undoLog;
   private final MoveSelector seedChecker;
   private final Scheduler requestChecker;
   private final ConflictMasks blockState;
   private final SwapPlanner pieceChecker;
   private final Searcher peerChecker;
   private final SwitchbackFinder cycleResult;
   private final CheckDetector pieceSwitcher;
   private final FlowSolver cacheBalancer;
   private final ConflictResolver pieceFinder;
   private final CheckProtectionSearch chunkPool;
   private final CaptureChecker blockPicker;
   private final ChainExtender bitfieldChecker;
   private final MaskChecker endgameChecker;
   private final BoardLinkChecker pieceVerifier;
   private final BaselineCollisionIndex blockDispatcher;
   /**
    * Hands out one UndoLog per run call; acquire and release bracket the whole method.
    */
   private final UndoLogPool undoLogPool;
   private final Castling timeoutChecker;
   private final MoveFinder endChecker;
   private final SpeculativeSplitter pieceSaver;
   /**
    * Two SplitChoosers, indexed 0 and 1, that share one MoveSearcher; the final dispatch tries
    * index 0 before index 1.
    */
   private final SplitChooser[] peerSlots;
   /**
    * Two SppPools, indexed 0 and 1, built over one HurdlePool; the same array is installed as
    * state.moves, and both reset and run reset both entries.
    */
   private final SppPool[] pieceBlocks;
   private final UniqueMoveFilter resultCollector;
   private final SwitchbackGenerator pieceTracker;
   private final FrameStack pieceCounterSet;
   /**
    * Scratch encoder position shared by the propagator, the scanners and the solvers built in the
    * constructor; run writes its row and col before the later stages read it.
    */
   private final ch.alnono.encoder.search.Position scratchPad;
   private final CollisionResolver pieceRequester;

   /**
    * Builds an engine whose SplitChoosers are set not idle on each reset, with the FoundListener
    * serving as the PieceSource.
    */
   public static TorrentEngine create(StrategyState engine, FoundListener found, AlnonoParameters parameters) {
      return new TorrentEngine(engine, found, parameters, new ModeFlag(false));
   }

   /**
    * Same wiring as the other factory, but with ModeFlag true, so every reset marks both
    * SplitChoosers idle.
    */
   public static TorrentEngine create(StrategyState engine, PlayingListener playing, AlnonoParameters parameters) {
      return new TorrentEngine(engine, playing, parameters, new ModeFlag(true));
   }

   /**
    * Creates the two PieceCaches, with first arguments 0 and 1 and parameters.pieceCacheSize each,
    * that the main constructor gives to the Position.
    */
   private TorrentEngine(StrategyState engine, PieceSource source, AlnonoParameters parameters, ModeFlag mode) {
      this(engine, source, parameters, new PieceCache[]{new PieceCache(0, parameters.pieceCacheSize), new PieceCache(1, parameters.pieceCacheSize)}, mode);
   }

   /**
    * Construction order matters: each component receives objects built before it, so the Position
    * comes first, the FrameStack before anything that takes its state, and the ConflictMasks
    * before the scanners and checkers that share it. Moving a line above one of its arguments
    * would pass that final field while it is still null.
    */
   private TorrentEngine(StrategyState engine, PieceSource source, AlnonoParameters parameters, PieceCache[] caches, ModeFlag mode) {
      this.engine = engine;
      this.mode = mode;
      PieceCache cache0 = caches[0];
      PieceCache cache1 = caches[1];
      this.scratchPad = new ch.alnono.encoder.search.Position();
      this.state = new Position(engine, cache0, cache1);
      // The listener passed to create reaches the engine only here and in the SpeculativeSplitter.
      this.resultCollector = new UniqueMoveFilter(this.state, source);
      // The FrameStack receives this engine itself, and its state field is passed on to most later
      // components, so they all work on the same object.
      this.pieceCounterSet = new FrameStack(this, this.state);
      this.pieceVerifier = new BoardLinkChecker(this.state, engine, this.pieceCounterSet.state);
      this.pieceTracker = new SwitchbackGenerator(this.state);
      this.blockDispatcher = new BaselineCollisionIndex(this.state);
      this.pieceFinder = new ConflictResolver(parameters, this.state, this.pieceCounterSet, this.blockDispatcher);
      this.cacheBalancer = new FlowSolver(this.state, this.scratchPad);
      this.pieceSelector = new ConvergenceChecker(this.state, this.pieceCounterSet);
      this.undoLog = new ArcSet();
      this.requestManager = new Solver(engine, this.state, parameters);
      this.pieceBlocks = new SppPool[2];
      // One HurdlePool is shared by both SppPools.
      HurdlePool pool = new HurdlePool();
      this.pieceBlocks[0] = new SppPool(0, pool);
      this.pieceBlocks[1] = new SppPool(1, pool);
      // Installing the pools and the ArcSet into the Position lets components that hold only the
      // Position reach the same objects the engine resets.
      this.state.moves = this.pieceBlocks;
      this.state.lastMove = this.undoLog;
      this.cycleResult = new SwitchbackFinder(this.state, this.pieceCounterSet.state);
      this.bitfieldChecker = new ChainExtender(this.state, this.pieceCounterSet.state);
      this.undoLogState = new Classifier();
      this.requestChecker = new Scheduler(this.state, this.pieceCounterSet);
      TrellisSearch search = new TrellisSearch(this.state, this.pieceTracker, this.pieceCounterSet.state);
      this.chokeManager = new TrellisSearch2(this.state, search, this.pieceBlocks, this.pieceCounterSet.state);
      Position position2;
      // One propagator, reading the Position's inner context, is shared by the RateOptimizer,
      // PathOptimizer, PathSolver and MoveSelector built below.
      EdgeConstraintPropagator propagator = new EdgeConstraintPropagator(this.undoLog, (position2 = this.state).context.context, this.scratchPad);
      this.blockState = new ConflictMasks(this.state);
      this.cycleScanner = new ThreatScanner(this.state, this.undoLogState, this.blockState, this.pieceCounterSet.state, this.scratchPad);
      this.peerScanner = new PatternScanner(this.state, this.undoLogState, this.pieceCounterSet.state);
      this.chunkPool = new CheckProtectionSearch(this.state, this.resultCollector, this.pieceCounterSet, this.blockDispatcher, this.scratchPad);
      this.hashChecker = new RateOptimizer(engine, this.state, propagator, this.undoLogState, parameters, this.undoLog, this.pieceCounterSet.state, this.blockState, this.chunkPool, this.scratchPad);
      this.pieceHistory = new PathOptimizer(engine, this.state, propagator, this.scratchPad);
      this.rateLimiter = new BlockRelocator(this.state, this.pieceCounterSet.state);
      this.blockWriter = new PathSolver(engine, this.state, propagator, this.scratchPad);
      this.pieceBuffer = new MaskPropagator(this.state, this.undoLogState);
      this.seedChecker = new MoveSelector(this.state, this.pieceCounterSet.state, this.blockState, propagator);
      this.pieceChecker = new SwapPlanner(this.state, this.pieceCounterSet.state);
      this.peerChecker = new Searcher(this.state, this.pieceCounterSet.state, this.blockState);
      this.pieceSwitcher = new CheckDetector(this.state);
      this.blockPicker = new CaptureChecker(this.state, this.pieceCounterSet.state);
      this.pieceRequester = new CollisionResolver(this.state, this.pieceCounterSet, this.blockState);
      this.endgameChecker = new MaskChecker(this.state, this.pieceCounterSet.state, this.blockState);
      this.undoLogPool = new UndoLogPool();
      this.timeoutChecker = new Castling(this.state, this.pieceCounterSet);
      this.endChecker = new MoveFinder(this.state, this.blockState, this.pieceCounterSet.state);
      this.pieceSaver = new SpeculativeSplitter(parameters, this.state, this.pieceCounterSet, source);
      this.peerSlots = new SplitChooser[2];
      // Both SplitChoosers share this one MoveSearcher and differ only in their index 0 or 1.
      MoveSearcher searcher = new MoveSearcher(this.state, this.pieceCounterSet);
      this.peerSlots[0] = new SplitChooser(parameters, this.state, 0, searcher, this.pieceCounterSet.state);
      this.peerSlots[1] = new SplitChooser(parameters, this.state, 1, searcher, this.pieceCounterSet.state);
      // The mode "off" always disables this check and "on" always enables it. Any other value
      // enables it only for problems of 28 half-moves or more.
      this.advancedCycleDetection = !parameters.advancedCycleDetectionMode.equals("off") && (parameters.advancedCycleDetectionMode.equals("on") || this.state.context.context.halves >= 28);
      // The mode "on" always enables this check, and "default" enables it only for problems of 28
      // half-moves or more. Any other value disables it.
      this.expensiveCollisionDetection = parameters.expensiveCollisionDetectionMode.equals("on") || parameters.expensiveCollisionDetectionMode.equals("default") && engine.context.halves >= 28;
   }

   /**
    * Prepares the shared state for a new graph and returns this so calls can be chained;
    * computeCounts and run read the root set here.
    */
   public final TorrentEngine reset(Graph graph) {
      SearchState2 searchState = this.state.state;
      Graph current = graph;
      SearchState2 state2 = searchState;
      // The graph is stored as root of the shared SearchState2 before any component below is reset
      // or handed the graph.
      searchState.setRoot(current);
      // Both keys return to 0 and both buckets are reset, one per index, so values tied to the
      // previous graph do not carry over.
      state2.keys[0] = 0L;
      state2.keys[1] = 0L;
      state2.buckets[0].reset();
      state2.buckets[1].reset();
      state2.changed = false;
      this.pieceBlocks[0].reset();
      this.pieceBlocks[1].reset();
      this.pieceTracker.collectLegal();
      // The same graph reference is handed to the TrellisSearch2, the RateOptimizer, the
      // BlockRelocator and the Solver.
      this.chokeManager.setContext(graph);
      this.hashChecker.encodingStats = graph;
      this.rateLimiter.pages = graph;
      this.requestManager.setTable(graph);
      ArcSet arcSet;
      (arcSet = this.undoLog).size = -1;
      ConflictMasks masks;
      (masks = this.blockState).activeMasks[0] = -1;
      masks.activeMasks[1] = -1;
      masks.deferredMasks[0] = 0;
      masks.deferredMasks[1] = 0;
      masks.conflictCounts[0] = 0;
      masks.conflictCounts[1] = 0;
      masks.usesKind3[0] = false;
      masks.usesKind3[1] = false;
      masks.usesKind5[0] = false;
      masks.usesKind5[1] = false;
      masks.extraMasks[0] = 0;
      masks.extraMasks[1] = 0;

      // Clears slot masks 0..7 of both indices; a slotMasks row shorter than eight entries would
      // throw ArrayIndexOutOfBoundsException here.
      for(int i = 0; i <= 7; ++i) {
         masks.slotMasks[0][i] = 0;
         masks.slotMasks[1][i] = 0;
      }

      this.chunkPool.reset();
      this.cycleResult.reset();
      this.resultCollector.reset();
      this.pieceCounterSet.reset();
      this.state.flag = false;
      this.pieceSaver.reset();
      // ModeFlag true sets both SplitChoosers idle, false sets both not idle.
      this.peerSlots[0].setIdle(this.mode.enabled);
      this.peerSlots[1].setIdle(this.mode.enabled);
      return this;
   }

   /**
    * Turns each chain of states in cells 0..15 of both sides into step distances: each state's
    * history.lastMove gets the matrix distance to the next state, and each side's sum is
    * subtracted from engine.context.moves to give state.counts. A cell with a single state adds
    * nothing. A second pass fills each history.mask from the vMt values of later states. Example:
    * moves 12 and one cell of three states at distances 2 and 3 leave counts 7 when every other
    * cell adds 0.
    */
   public final void computeCounts() {
      TorrentEngine self = this;

      int side;
      int square;
      Matrix matrix;
      for(side = 0; side <= 1; ++side) {
         // counts start at the side's move total and shrink by each cell's summed distances.
         self.state.counts[side] = self.engine.context.moves[side];

         for(square = 0; square < 8; ++square) {
            // For cells 0..7 one matrix, picked through Encoding.orderA by square, serves the
            // whole chain.
            matrix = self.engine.handlers[side].matrices[Encoding.orderA[square]];
            Cell cell;
            int type = (cell = self.state.state.root.getCell(side, square)).getTarget();
            Link current = cell.getFirstLink();
            Link following = cell.getFirstLink().next();
            int count = 0;
            ((PssState)current.value).history.reset();
            // The first state depends on the cell target: 24 or 25 charges a fixed 1 and 30 or 31
            // a fixed 0, and in both cases the distance walk starts from the second state; any
            // other target measures the first state like the rest. Example: target 24 with four
            // states whose later distances are 2 and 4 gives count 7.
            if (type != 24 && type != 25) {
               if (type == 31 || type == 30) {
                  ((PssState)current.value).history.lastMove = 0;
                  current = following;
                  following = following.next();
               }
            } else {
               ++count;
               ((PssState)current.value).history.lastMove = 1;
               current = following;
               following = following.next();
            }

            // Each step stores the distance between consecutive states' sequences on the earlier
            // state, so the last state keeps only a reset history.
            for(; following != null; following = following.next()) {
               ((PssState)current.value).history.reset();
               ((PssState)current.value).history.lastMove = matrix.distance[((PssState)current.value).sequence][((PssState)following.value).sequence];
               count += ((PssState)current.value).history.lastMove;
               current = following;
            }

            ((PssState)current.value).history.reset();
            self.state.counts[side] -= count;
         }

         // Cells 8..15 start with the orderA matrix of their square but switch to the orderB
         // matrix of the cell target from the first state whose sign is 2 onward, including that
         // state's own step.
         for(square = 8; square <= 15; ++square) {
            matrix = self.engine.handlers[side].matrices[Encoding.orderA[square]];
            Cell cell;
            Link current;
            Link following = (current = (cell = self.state.state.root.getCell(side, square)).getFirstLink()).next();

            int count;
            for(count = 0; following != null; following = following.next()) {
               if (((PssState)current.value).sign == 2) {
                  matrix = self.engine.handlers[side].matrices[Encoding.orderB[cell.getTarget()]];
               }

               ((PssState)current.value).history.reset();
               ((PssState)current.value).history.lastMove = matrix.distance[((PssState)current.value).sequence][((PssState)following.value).sequence];
               count += ((PssState)current.value).history.lastMove;
               current = following;
            }

            ((PssState)current.value).history.reset();
            self.state.counts[side] -= count;
         }
      }

      // Walking each chain backward from its last state, a state's mask is the OR of 1 << vMt over
      // the states after it, not its own, and a negative vMt adds nothing. Reaching a state with
      // sign 2 sets its mask and every earlier one to 0 and ends the walk. Example: states A, B, C
      // with vMt 1, -1, 3 get masks 8, 8 and 0.
      for(side = 0; side <= 1; ++side) {
         for(square = 0; square <= 15; ++square) {
            int count = 0;
            Cell cell;
            Link current = (cell = self.state.state.root.getCell(side, square)).getLastLink();

            while(current != null) {
               ((PssState)current.value).history.mask = count;
               if (((PssState)current.value).vMt >= 0) {
                  count |= 1 << ((PssState)current.value).vMt;
               }

               if (((PssState)current.value).sign != 2) {
                  current = current.previous();
               } else {
                  while(current != null) {
                     ((PssState)current.value).history.mask = 0;
                     current = current.previous();
                  }
               }
            }
         }
      }

      // Every call ends by handing the frame stack a null result; the returned false is ignored.
      self.abortSearch();
   }

   /**
    * Runs one pass over the current counts in three phases: solving and entry checks, a loop that
    * repeats the optimizing steps until none reports a change, and a final dispatch that stops at
    * the first call returning true. Any failure leaves through an abort helper and skips every
    * later phase, but the restore and release at the end still run.
    */
   public final void run() {
      UndoLog undo;
      // Any history lastMove values pushed onto this log during the run are written back when run
      // returns.
      UndoLog undoCopy = undo = this.undoLogPool.acquire();
      TorrentEngine self = this;
      ArcSet arcSet;
      (arcSet = this.undoLog).size = -1;
      self.requestChecker.reset();
      self.pieceBlocks[0].reset();
      self.pieceBlocks[1].reset();
      self.requestManager.propagate();
      boolean result;
      // A failed solve goes straight to abortCycleDetection; nothing else runs before the final
      // restore.
      if (!self.requestManager.solve(undoCopy)) {
         result = self.abortCycleDetection();
      } else {
         // undoLogState now holds the same counts array, not a copy, so later changes to
         // state.counts show through it.
         self.undoLogState.values = self.state.counts;
         // The two counts select a row index and, after clampTwo on each, an entry of
         // Tables.TABLE_HIGH; these become the scratch pad's row and col for the stages that share
         // it.
         int index = Classifier.lookupIndex(self.state.counts[0], self.state.counts[1]);
         int clamped0 = Classifier.clampTwo(self.state.counts[0]);
         int clamped1 = Classifier.clampTwo(self.state.counts[1]);
         int highValue = Tables.TABLE_HIGH[clamped0][clamped1];
         ch.alnono.encoder.search.Position posA = self.scratchPad;
         int first = index;
         ch.alnono.encoder.search.Position posB = posA;
         posA.row = first;
         ch.alnono.encoder.search.Position posC = self.scratchPad;
         int second = highValue;
         ch.alnono.encoder.search.Position posD = posC;
         posC.col = second;
         self.blockWriter.clearMasks();
         self.cycleScanner.scan();
         result = true;
      }

      if (result) {
         // If the counts are not converged, the run ends through abortSearch.
         if (this.pieceSelector.isConverged(this.state.counts)) {
            TorrentEngine self2 = this;
            TorrentEngine self3 = this;
            TorrentEngine self4 = this;
            // Rebuilds both bitboards: among cells 0..7, a cell holding a single state with a
            // negative sign sets the bit at that state's sequence, so a sequence of 5 sets 1L <<
            // 5.
            this.state.bitboards[0].bits = 0L;
            self4.state.bitboards[1].bits = 0L;

            for(int side = 0; side <= 1; ++side) {
               for(int square = 0; square < 8; ++square) {
                  Cell cell;
                  Link current;
                  if ((current = (cell = self4.state.state.root.getCell(side, square)).getFirstLink()) == cell.getLastLink() && cell.getSign() < 0) {
                     self4.state.bitboards[side].bits |= 1L << ((PssState)current.value).sequence;
                  }
               }
            }

            self3.pieceTracker.computeSwitchbacks();
            // A status of -1 ends through abortCycleDetection, -2 through abortSearch.
            int status;
            boolean outcome;
            if ((status = self3.chokeManager.search()) == -1) {
               outcome = self3.abortCycleDetection();
            } else if (status == -2) {
               outcome = self3.abortSearch();
            } else {
               TorrentEngine self5;
               int status2;
               // Entry checks in fixed order; the first failure records the outcome and breaks out
               // of the labeled block, so no later check runs.
               label557: {
                  self5 = self3;
                  if (self3.expensiveCollisionDetection && (self5.state.counts[0] == 0 || self5.state.counts[1] == 0) && self5.cycleResult.findSwitchbacks()) {
                     outcome = self5.abortSearch();
                     break label557;
                  }

                  if ((status2 = self5.pieceChecker.plan()) == -2) {
                     outcome = self5.abortSearch();
                     break label557;
                  }

                  if (status2 == -1) {
                     outcome = self5.abortCycleDetection();
                     break label557;
                  }

                  int status3;
                  if ((status3 = self5.seedChecker.findBestMove()) == -2) {
                     outcome = self5.abortSearch();
                     break label557;
                  }

                  if (status3 == -1) {
                     outcome = self5.abortCycleDetection();
                     break label557;
                  }

                  // A side may go on only if its count is not negative, and either the count is
                  // above 0, or hasBlockedRequests finds a slot with depth (a side's first move is a
                  // pawn's or a knight's), or the side makes no move at all.
                  if (self5.state.counts[0] >= 0 && (self5.state.counts[0] != 0 || self5.hasBlockedRequests(0) || self5.engine.context.moves[0] == 0)) {
                     if (self5.state.counts[1] >= 0 && (self5.state.counts[1] != 0 || self5.hasBlockedRequests(1) || self5.engine.context.moves[1] == 0)) {
                        int status4;
                        // From here on both sides have passed the gate above; a side failing it
                        // ends the run through abortCycleDetection.
                        if ((status4 = self5.peerChecker.findMove()) == -2) {
                           outcome = self5.abortSearch();
                           break label557;
                        }

                        if (status4 == -1) {
                           outcome = self5.abortCycleDetection();
                           break label557;
                        }

                        int status5;
                        if ((status5 = self5.peerChecker.findCastleMove()) == -2) {
                           outcome = self5.abortSearch();
                           break label557;
                        }

                        if (status5 == -1) {
                           outcome = self5.abortCycleDetection();
                           break label557;
                        }

                        // propagateMasks returns no status and always runs before the three cycle
                        // scans, which run first, second, third.
                        self5.pieceBuffer.propagateMasks();
                        if ((status = self5.cycleScanner.scanFirst()) == -2) {
                           outcome = self5.abortSearch();
                           break label557;
                        }

                        if (status == -1) {
                           outcome = self5.abortCycleDetection();
                           break label557;
                        }

                        if ((status = self5.cycleScanner.scanSecond()) == -2) {
                           outcome = self5.abortSearch();
                           break label557;
                        }

                        if (status == -1) {
                           outcome = self5.abortCycleDetection();
                           break label557;
                        }

                        if ((status = self5.cycleScanner.scanThird()) == -2) {
                           outcome = self5.abortSearch();
                           break label557;
                        }

                        if (status == -1) {
                           outcome = self5.abortCycleDetection();
                           break label557;
                        }

                        // The remaining checks form one else-if chain; each is called only when
                        // every earlier one passed.
                        if ((status = self5.peerScanner.scan()) == -2) {
                           outcome = self5.abortSearch();
                        } else if (status == -1) {
                           outcome = self5.abortCycleDetection();
                        } else if ((status = self5.hashChecker.evaluate()) == -1) {
                           outcome = self5.abortCycleDetection();
                        } else if (status == -2) {
                           outcome = self5.abortSearch();
                        } else if ((status = self5.blockPicker.findCapture()) == -1) {
                           outcome = self5.abortCycleDetection();
                        } else if (status == -2) {
                           outcome = self5.abortSearch();
                        } else if ((status = self5.endgameChecker.scan()) == -1) {
                           outcome = self5.abortCycleDetection();
                        } else if (status == -2) {
                           outcome = self5.abortSearch();
                        } else if (self5.cacheBalancer.prepareQuads() == -1) {
                           outcome = self5.abortCycleDetection();
                        } else if ((status = self5.seedChecker.findForcedMove()) == -1) {
                           outcome = self5.abortCycleDetection();
                        } else if (status == -2) {
                           outcome = self5.abortSearch();
                        } else if ((status = self5.pieceVerifier.verify()) == -2) {
                           outcome = self5.abortSearch();
                        } else if ((status2 = self5.bitfieldChecker.tryExtend()) == -2) {
                           outcome = self5.abortSearch();
                        } else if (status2 == -1) {
                           outcome = self5.abortCycleDetection();
                        } else if ((status = self5.endChecker.findMove()) == -2) {
                           outcome = self5.abortSearch();
                        } else if (status == -1) {
                           outcome = self5.abortCycleDetection();
                        } else {
                           outcome = true;
                        }
                     } else {
                        outcome = self5.abortCycleDetection();
                     }
                  } else {
                     outcome = self5.abortCycleDetection();
                  }
               }
            }

            // Every step starts at 1 so all of them run in the first round, and step6 forces the
            // second rate estimate and scanFourth in that round only.
            if (outcome) {
               TorrentEngine self5 = self2;
               int step1 = 1;
               int step2 = 1;
               int step3 = 1;
               int step4 = 1;
               int step5 = 1;
               int step6 = 1;

               // Repeats the steps as long as one of them reports a change (1).
               while(true) {
                  boolean finished;
                  label458: {
                     // relocatePairs runs only when some step last reported 1, which the first
                     // round guarantees, and a -2 from it ends through abortSearch.
                     if (step1 != 1 && step2 != 1 && step3 != 1 && step4 != 1 && step5 != 1 || (status = self5.rateLimiter.relocatePairs()) != -2) {
                        // A step reruns only if another step, not itself, most recently reported
                        // 1, and a skipped step counts as 0; later steps in a round already see
                        // this round's new values for earlier steps.
                        if (step2 == 1 || step3 == 1 || step4 == 1 || step5 == 1) {
                           step1 = self5.pieceHistory.optimize();
                           if (step1 == -1) {
                              finished = self5.abortCycleDetection();
                              break label458;
                           }
                        } else {
                           step1 = 0;
                        }

                        if (step1 == 1 || step3 == 1 || step4 == 1 || step5 == 1) {
                           step2 = self5.blockWriter.solveForward();
                           if (step2 == -1) {
                              finished = self5.abortCycleDetection();
                              break label458;
                           }
                        } else {
                           step2 = 0;
                        }

                        if (step1 == 1 || step2 == 1 || step4 == 1 || step5 == 1) {
                           step3 = self5.blockWriter.solveBackward();
                           if (step3 == -1) {
                              finished = self5.abortCycleDetection();
                              break label458;
                           }
                        } else {
                           step3 = 0;
                        }

                        if (step1 == 1 || step2 == 1 || step3 == 1 || step5 == 1) {
                           step4 = self5.hashChecker.estimateRate(0, 65535);
                           if (step4 == -1) {
                              finished = self5.abortCycleDetection();
                              break label458;
                           }

                           if (step4 == -2) {
                              finished = self5.abortSearch();
                              break label458;
                           }
                        } else {
                           step4 = 0;
                        }

                        // step6 is nonzero only during the first round, so after that this step
                        // needs a change from steps 1 to 4.
                        if (step6 != 0 || step1 == 1 || step2 == 1 || step3 == 1 || step4 == 1) {
                           step5 = self5.hashChecker.estimateRate(1, 65535);
                           if (step5 == -1) {
                              finished = self5.abortCycleDetection();
                              break label458;
                           }

                           if (step5 == -2) {
                              finished = self5.abortSearch();
                              break label458;
                           }
                        } else {
                           step5 = 0;
                        }

                        // cacheBalancer.solve is skipped when both rate steps gave 0 and neither
                        // solve step gave 1; a -1 from it ends through abortCycleDetection.
                        if (step4 == 0 && step5 == 0 && step2 != 1 && step3 != 1 || self5.cacheBalancer.solve() != -1) {
                           // scanFourth runs in the first round and afterwards only when a rate
                           // step is nonzero.
                           if (step6 == 0 && step4 == 0 && step5 == 0) {
                              step6 = 0;
                           } else {
                              status = self5.cycleScanner.scanFourth();
                              if (status == -1) {
                                 finished = self5.abortCycleDetection();
                                 break label458;
                              }

                              if (status == -2) {
                                 finished = self5.abortSearch();
                                 break label458;
                              }

                              step6 = 0;
                           }

                           // Example: a first round giving 0, 0, 0, 1, 0 for steps 1 to 5
                           // continues; the second round reruns steps 1 to 3 because step4 was 1,
                           // skips steps 4 and 5 as nothing else changed, and if steps 1 to 3 give
                           // 0 the loop finishes.
                           if (step1 == 1 || step2 == 1 || step3 == 1 || step4 == 1 || step5 == 1) {
                              continue;
                           }

                           finished = true;
                        } else {
                           finished = self5.abortCycleDetection();
                        }
                     } else {
                        finished = self5.abortSearch();
                     }
                  }

                  // After convergence, links and masks are computed and stats and limits take in
                  // the counts; a threat or a failed conflict resolution then ends the run.
                  if (finished) {
                     TorrentEngine self6 = self2;
                     self2.chokeManager.computeLinks();
                     self6.chokeManager.propagateMasks(self6.undoLog);
                     self6.state.stats.accumulate(self6.undoLog, self6.state.counts);
                     // limits reads the chainCache of pool 0 only.
                     self6.state.limits.accumulate(self6.state.moves[0].chainCache, self6.state.counts);
                     if (self6.pieceSwitcher.hasThreat()) {
                        self6.abortCycleDetection();
                        break;
                     }

                     self6.blockDispatcher.refresh();

                     label448: {
                        if ((status = self6.pieceFinder.resolveConflicts()) == -1) {
                           self6.abortCycleDetection();
                        } else {
                           if (status != -2) {
                              break label448;
                           }

                           self6.abortSearch();
                        }
                        break;
                     }

                     if (self6.advancedCycleDetection) {
                        if ((status = self6.requestChecker.checkRequests()) == -2) {
                           self6.abortSearch();
                           break;
                        }

                        if (status == -1) {
                           self6.abortCycleDetection();
                           break;
                        }
                     }

                     // Final dispatch: the calls are tried in order and the first that returns
                     // true stops the rest, with verifyRequests tried only under advanced cycle
                     // detection. If every call returns false, SplitChooser 0 and then 1 may
                     // split, and only when neither does is the SpeculativeSplitter stepped.
                     if (!self6.timeoutChecker.apply() && !self6.pieceRequester.resolve() && (!self6.advancedCycleDetection || !self6.requestChecker.verifyRequests()) && !self6.chunkPool.next()) {
                        if (!self6.peerSlots[0].trySplit() && !self6.peerSlots[1].trySplit()) {
                           self6.pieceSaver.step();
                        }
                     }
                     // Every path leaves the loop here; only the continue above repeats it.
                     break;
                  }
                  break;
               }
            }
         } else {
            this.abortSearch();
         }
      }

      // Reached after every abort as well as after a full pass, so saved lastMove values are
      // written back before the log returns to the pool.
      undo.restore();
      this.undoLogPool.release();
   }

   /**
    * Returns true if any slot of the side among 8..15, 6 and 7 has a positive depth; slots 0..5
    * are never read. Example: only slot 7 with depth 2 gives true.
    */
   private boolean hasBlockedRequests(int side) {
      for(int square = 8; square <= 15; ++square) {
         Line line;
         if ((line = this.state.slots[side][square]).depth > 0) {
            return true;
         }
      }

      Line line2;
      Line line3;
      return (line2 = this.state.slots[side][6]).depth > 0 || (line3 = this.state.slots[side][7]).depth > 0;
   }

   // Hands an empty result to the result collector; always returns false.
   private boolean abortCycleDetection() {
      this.resultCollector.accept(null);
      return false;
   }

   // Hands an empty result to the frame stack; always returns false.
   private boolean abortSearch() {
      this.pieceCounterSet.runSearch(null);
      return false;
   }
}
