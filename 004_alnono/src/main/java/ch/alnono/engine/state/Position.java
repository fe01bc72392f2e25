package ch.alnono.engine.state;

import ch.alnono.engine.moves.CaptureStage;
import ch.alnono.engine.core.search.tasks.pawns.PawnSmtFpspPart;
import ch.alnono.engine.core.search.context.ChainState;
import ch.alnono.engine.core.search.context.Context;
import ch.alnono.engine.core.search.table.PathTable;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.game.state.Line;
import ch.alnono.game.state.Searcher;
import ch.alnono.pathing.assign.PCPAssignSimple;
import ch.alnono.pathing.assign.PCPAssignVSP;
import ch.alnono.assassin.seek.PromotionTask;
import ch.alnono.engine.phases.PageStage;
import ch.alnono.engine.phases.ResetStage;
import ch.alnono.engine.core.search.tasks.slots.SlotStage;
import ch.alnono.pss.events.Listener;
import ch.alnono.pss.tasks.AbstractPssTask;
import ch.alnono.pss.tasks.PssPool;
import ch.alnono.solver.strategy.Analysis;
import ch.alnono.solver.strategy.StopCondition;
import ch.alnono.solver.strategy.StrategyKey;
import ch.alnono.ppm.condition.PathEnforcer;
import ch.alnono.ppm.condition.PpmConditionSet;
import ch.alnono.commons.lookup.ManTypeLookup;

/**
 * Maintains the position state during move generation.
 * <p>
 * Holds the board, the piece contexts of both sides, the path table, the workspaces
 * and the task pools, and selects the next task during the search.
 */
public final class Position {

    /**
     * Searcher implementation representing the current board state.
     */
    public final Searcher board;

    /**
     * Path table holding the search nodes of both sides.
     */
    public final PathTable state;

    /**
     * Workspaces for both players.
     */
    public final Workspace[] sides;

    /**
     * Current position in the move stack during search.
     */
    private int moveIndex;

    /**
     * Stack of tasks currently being run.
     */
    private AbstractPssTask[] moveStack;

    /**
     * Move generators for both players, indexed by player.
     */
    private PssPool[] moveGenerators;

    /**
     * Move generator for White.
     */
    private PssPool whiteMoveGen;

    /**
     * Move generator for Black.
     */
    private PssPool blackMoveGen;

    /**
     * Contexts for both players, containing piece locations and chain states.
     */
    public final Context[] pieces;

    /**
     * White player's piece context.
     */
    public final Context whitePiece;

    /**
     * Black player's piece context.
     */
    public final Context blackPiece;

    /**
     * Player state helpers for quick lookups, indexed by player.
     */
    public final SideHelper[] sideHelpers;

    /**
     * Strategy keys for both players.
     */
    public final StrategyKey[] strategyKeys;

    /**
     * Per-side copy of the man type lookup table.
     */
    public final int[][] typeLookup;

    /**
     * PPM conditions and constraints per player, indexed by player.
     */
    public final PpmConditionSet[] conditions;

    /**
     * Number of generated nodes.
     */
    private long nodeCount;

    /**
     * Stop condition tracker.
     */
    private StopCondition tracker;

    /**
     * Callback observer for position state changes.
     */
    private Listener observer;

    /**
     * Helper selecting tasks for sides with flagged contexts.
     */
    private MoveFactory castlingHelper;

    /**
     * the White resetter instance.
     */
    private ResetStage whiteSpecialGen;

    /**
     * the Black resetter instance.
     */
    private ResetStage blackSpecialGen;

    /**
     * The configuration and parameters used for this run
     */
    public final AlnonoParameters parameters;

    /**
     * Constructs a Position from a searcher with default stack size.
     *
     * @param board      the searcher representing the board state
     * @param conditionW PPM conditions for White
     * @param conditionB PPM conditions for Black
     * @param parameters the global parameters
     */
    public Position(Searcher board,
                    PpmConditionSet conditionW,
                    PpmConditionSet conditionB,
                    AlnonoParameters parameters) {
        // A null condition set is replaced by an empty set for that side, so conditions never
        // holds null.
        this(board,
            new PpmConditionSet[]{conditionW != null ? conditionW : PpmConditionSet.create(0, null),
                conditionB != null ? conditionB : PpmConditionSet.create(1, null)},
            80, parameters);
    }

    /**
     * Constructs a Position with the given conditions.
     *
     * @param board      the searcher representing the board state
     * @param conditions PPM conditions for both players
     * @param stackSize  not used; the move stack always holds 80 entries
     * @param parameters the global parameters
     */
    private Position(Searcher board, PpmConditionSet[] conditions, int stackSize, AlnonoParameters parameters) {
    	this.parameters = parameters;
        this.board = board;
        this.conditions = conditions;
        this.pieces = new Context[2];
        this.pieces[0] = new Context(0, board);
        this.pieces[1] = new Context(1, board);
        this.whitePiece = this.pieces[0];
        this.blackPiece = this.pieces[1];
        this.state = PathTable.create(board, this.pieces);
        // The stack is fixed at 80 entries. Nesting deeper than that throws
        // ArrayIndexOutOfBoundsException.
        this.moveStack = new AbstractPssTask[80];
        // -1 means empty; a push pre-increments to 0.
        this.moveIndex = -1;
        this.sideHelpers = new SideHelper[2];
        this.sideHelpers[0] = new SideHelper(0, this.state, this.whitePiece);
        this.sideHelpers[1] = new SideHelper(1, this.state, this.blackPiece);
        this.typeLookup = new int[2][16];

        // Only the first 8 of 16 entries are copied; entries 8 to 15 stay 0.
        for (int side = 0; side <= 1; side++)
            for (int i = 0; i < 8; i++)
                this.typeLookup[side][i] = ManTypeLookup.table[side][i];

        this.sides = new Workspace[2];
        this.sides[0] = createSide(0);
        this.sides[1] = createSide(1);
        // The two workspaces point to each other, so next from either side reaches the opponent.
        this.sides[0].next = this.sides[1];
        this.sides[1].next = this.sides[0];
        this.strategyKeys = new StrategyKey[2];
        this.moveGenerators = new PssPool[2];
        this.whiteMoveGen = new PssPool(0, this);
        this.moveGenerators[0] = this.whiteMoveGen;
        this.blackMoveGen = new PssPool(1, this);
        this.moveGenerators[1] = this.blackMoveGen;
        // Must run after sides and moveGenerators exist, because the factory keeps those arrays.
        this.castlingHelper = new MoveFactory(board, this.state, this.pieces, this.moveGenerators, this.sides);
        this.whiteSpecialGen = new ResetStage(this, 0);
        this.blackSpecialGen = new ResetStage(this, 1);
    }

    /**
     * Creates a workspace for a player with piece offsets.
     *
     * @param index the player index
     * @return the new workspace
     */
    private Workspace createSide(int index) {
        return new Workspace(this.board, this.state, index, this.pieces[index], this.typeLookup[index]);
    }

    /**
     * Applies the PPM conditions, then generates the next step and resets the observer.
     * <p>
     * Returns early when propagating the conditions of both sides yields 2.
     */
    public final void resolve() {
        PpmConditionSet condW = conditions[0];
        PpmConditionSet condB = conditions[1];

        // Enforcement runs only when at least one side has squares.
        if ((condW != null && condW.hasSquares()) || (condB != null && condB.hasSquares())) {
            PathEnforcer enforcer = new PathEnforcer(conditions, this.board, this.state);
            long forbiddenW = enforcer.apply(0, pieces[0]);
            long forbiddenB = enforcer.apply(1, pieces[1]);
            // The bitwise OR evaluates both propagate calls. Each side receives the forbidden
            // squares computed for the opponent.
            long res = sides[0].propagate(condW, forbiddenB) | sides[1].propagate(condB, forbiddenW);
            // A result of exactly 2 stops here, with neither generation nor observer reset.
            if (res == 0b10L)
                return;
        }

        generateNext();

        if (observer != null)
            observer.onReset();
    }

    /**
     * Executes a move task for a side.
     * <p>
     * Increments the node count, pushes and runs the task, and releases its slot afterwards.
     *
     * @param depth           the side (0 for White, otherwise Black)
     * @param divInfo         the line passed to the task
     * @param elemToLoad      the element to load
     * @param elemLoadIdx     the load index
     * @param simpleMove      whether to use simple move execution
     */
    public final void makeMove(int depth, Line divInfo, Node elemToLoad, int elemLoadIdx, boolean simpleMove) {
        // Counted once per call, before the task is chosen.
        nodeCount++;
        AbstractPssTask moveTask;
        if (simpleMove) {
            if (depth == 0) {
                PCPAssignSimple entry = whiteMoveGen.nextPssEntry();
                moveTask = entry;
                entry.startPath(divInfo, elemToLoad, elemLoadIdx);
            } else {
                PCPAssignSimple entry = blackMoveGen.nextPssEntry();
                moveTask = entry;
                entry.startPath(divInfo, elemToLoad, elemLoadIdx);
            }
        } else {
            if (depth == 0) {
                PCPAssignVSP checkTask = whiteMoveGen.nextCheckTask();
                moveTask = checkTask;
                checkTask.startPath(divInfo, elemToLoad, elemLoadIdx);
            } else {
                PCPAssignVSP checkTask = blackMoveGen.nextCheckTask();
                moveTask = checkTask;
                checkTask.startPath(divInfo, elemToLoad, elemLoadIdx);
            }
        }
        // Push, run and pop must pair up. If run throws, moveIndex stays raised and the slot is
        // not released.
        moveStack[++moveIndex] = moveTask;
        moveTask.run();
        moveIndex--;
        PCPAssignVSP checked = (PCPAssignVSP) moveTask;
        // The slot is released in the pool named by the task's own index, not by the depth
        // argument.
        moveGenerators[moveTask.index].releaseSlot(moveTask.depth);
    }

    /**
     * Selects and executes the next move state; if there is none, notifies the observer.
     */
    public final void generateNext() {
        // selectNextStep also increments nodeCount, so this path counts one node.
        AbstractPssTask nextMove = selectNextStep();
        if (nextMove != null) {
            moveStack[++moveIndex] = nextMove;
            nextMove.run();
            moveIndex--;
            moveGenerators[nextMove.index].releaseSlot(nextMove.depth);
            return;
        }
        // The observer is notified only when no task remains. Checked exceptions are wrapped,
        // while runtime exceptions pass through unchanged.
        try {
            if (observer != null)
                observer.onChange(this.state);

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e2) {
            throw new RuntimeException("", e2);
        }
    }

    /**
     * The checks form a strict priority list and the first match is returned. White is generally
     * checked before Black at each level.
     */
    private AbstractPssTask selectNextStep() {
        nodeCount++;
        if (whitePiece.partitionPending)
            return whiteMoveGen.getStateA();
        else if (blackPiece.partitionPending)
            return blackMoveGen.getStateA();

        int pendingA = whitePiece.pendingIndex;
        // A pending index in range for White draws the entry from Black's pool, and vice versa. A
        // negative index or one at or past the end is treated as not pending.
        if (pendingA >= 0 && pendingA < whitePiece.entries.length) {
            PCPAssignSimple spt = blackMoveGen.nextPssEntry();
            spt.reset();
            return spt;
        }

        int pendingB = blackPiece.pendingIndex;
        if (pendingB >= 0 && pendingB < blackPiece.entries.length) {
            PCPAssignSimple smtFps = whiteMoveGen.nextPssEntry();
            smtFps.reset();
            return smtFps;
        } else if (whitePiece.pawnPending)
            return whiteMoveGen.getStateB();
        else if (blackPiece.pawnPending)
            return blackMoveGen.getStateB();

        ChainState chainA = whitePiece.chainState;
        // A locked or blocked white chain returns a White phase task. Otherwise a locked or
        // blocked black chain returns a Black one.
        if (!chainA.locked && !chainA.blocked) {

            ChainState chainB = blackPiece.chainState;
            if (!chainB.locked && !chainB.blocked) {

                // Unfinished assassin or move seeks are served by the opposite side's pool.
                if (!whitePiece.assassinSeek.isComplete())
                    return blackMoveGen.nextPromotionTask();
                else if (!blackPiece.assassinSeek.isComplete())
                    return whiteMoveGen.nextPromotionTask();
                else if (!whitePiece.moveSeek.isComplete()) {
                    PCPAssignVSP fsp = blackMoveGen.nextCheckTask();
                    fsp.reset();
                    return fsp;
                } else if (!blackPiece.moveSeek.isComplete()) {
                    PCPAssignVSP fsp = whiteMoveGen.nextCheckTask();
                    fsp.reset();
                    return fsp;
                } else if (!whitePiece.captureSeek.isComplete())
                    return whiteMoveGen.nextIndexTask();
                else if (!blackPiece.captureSeek.isComplete())
                    return blackMoveGen.nextIndexTask();
                else if (whitePiece.flags != 0 && parameters.prioritizeResolvingOfficerPawnOpposition)
                    return castlingHelper.createMove(0);
                else if (blackPiece.flags != 0 && parameters.prioritizeResolvingOfficerPawnOpposition)
                    return castlingHelper.createMove(1);
                else if (!whitePiece.pieceSeek.isComplete())
                    return whiteMoveGen.nextResultTask();
                else if (!blackPiece.pieceSeek.isComplete())
                    return blackMoveGen.nextResultTask();
                else if (!whitePiece.pathSeek.isDone())
                    return whiteMoveGen.nextMoveTask();
                else if (!blackPiece.pathSeek.isDone())
                    return blackMoveGen.nextMoveTask();
                else if ((whitePiece.pendingLock >= 0)
                    && (whitePiece.pendingLock != CaptureStage.lockLevel))
                    return whiteMoveGen.getHeader();
                else if ((blackPiece.pendingLock >= 0)
                    && (blackPiece.pendingLock != CaptureStage.lockLevel))
                    return blackMoveGen.getHeader();
                else if (whitePiece.pendingLock == CaptureStage.lockLevel)
                    return whiteMoveGen.getTrailer();
                else if (blackPiece.pendingLock == CaptureStage.lockLevel)
                    return blackMoveGen.getTrailer();

                SearchNode facA = state.nodes[0][0];
                // A white king node index from 26 to 29 has priority over the same check for
                // Black.
                if (26 <= facA.index && facA.index <= 29)
                    return whiteMoveGen.getFooter();

                SearchNode fpB = state.nodes[1][0];
                if (26 <= fpB.index && fpB.index <= 29)
                    return blackMoveGen.getFooter();

                int f;
                for (f = 1; f < 8; ++f) {
                    SearchNode m0 = state.nodes[0][f];
                    if (m0.tag == -3) {
                        PageStage spt0 = whiteMoveGen.nextMarkTask();
                        spt0.setPage(f);
                        return spt0;
                    }
                }

                for (f = 1; f < 8; ++f) {
                    SearchNode m1 = state.nodes[1][f];
                    if (m1.tag == -3) {
                        PageStage spt0 = blackMoveGen.nextMarkTask();
                        spt0.setPage(f);
                        return spt0;

                    }
                }

                // Slots are scanned in turns, White then Black for each slot, so a lower open slot
                // of either side is copied first.
                for (f = 1; f <= 15; ++f) {
                    SearchNode m0 = state.nodes[0][f];
                    if (!m0.closed) {
                        SlotStage so0 = whiteMoveGen.nextCopyTask();
                        so0.setSlot(f);
                        return so0;
                    }

                    SearchNode m1 = state.nodes[1][f];
                    if (!m1.closed) {
                        SlotStage so0 = blackMoveGen.nextCopyTask();
                        so0.setSlot(f);
                        return so0;
                    }
                }

                if (whitePiece.pendingFlip != 0)
                    return whiteMoveGen.nextFlipTask();
                else if (blackPiece.pendingFlip != 0)
                    return blackMoveGen.nextFlipTask();

                for (f = 8; f <= 15; ++f) {
                    SearchNode m0 = state.nodes[0][f];
                    // Pawn slots 8 to 15 need a footer task when their index is at least 290 or
                    // lies from 16 to 23.
                    if (m0.index >= 290 || m0.index >= 16 && m0.index <= 23) {
                        PawnSmtFpspPart at0 = whiteMoveGen.nextFooterTask();
                        at0.loadPiece(f);
                        return at0;
                    }
                }

                for (f = 8; f <= 15; ++f) {
                    SearchNode m0 = state.nodes[1][f];
                    if (m0.index >= 290 || m0.index >= 16 && m0.index <= 23) {
                        PawnSmtFpspPart at0 = blackMoveGen.nextFooterTask();
                        at0.loadPiece(f);
                        return at0;
                    }
                }

                if (whitePiece.resetPending)
                    return whiteSpecialGen;
                else if (blackPiece.resetPending)
                    return blackSpecialGen;

                // Null means no work remains, and generateNext then notifies the observer.
                return null;
            }

            PromotionTask dsp1 = blackMoveGen.nextPhaseTask();
            return dsp1;
        }

        PromotionTask dsp0 = whiteMoveGen.nextPhaseTask();
        return dsp0;
    }

    /**
     * Sets the observer for position state changes.
     *
     * @param observer the analysis handler
     */
    public final void setObserver(Analysis observer) {
        this.observer = observer;
    }

}
