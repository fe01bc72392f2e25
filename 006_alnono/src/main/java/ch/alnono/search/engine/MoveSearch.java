/*
 * Runs a move-by-move search over a 64-square board. It keeps a mutable search state, a per-square
 * code table and an occupancy bitboard, and records each state it reaches in a position store.
 * reset must run before any other call: it loads the start position, builds the goal state
 * lastState from each unit's planned destination, initialises the store, and sets the ply limit
 * and the parity. Each try method first edits state, then asks the pruner if setupPruner created
 * one, or a goal test if not, and then the store. Only when one of these accepts does it advance
 * depth and update codes and occupied; on rejection it restores state and returns FAILURE. Each
 * accepted try is reversed by the undo method of the same kind, called with the same arguments.
 */
package ch.alnono.search.engine;

import ch.alnono.app.messages.listeners.MessageListener;
import ch.alnono.commons.bitboard.BitBoards;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.list.Link;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.solver.model.game.Board;
import ch.alnono.solver.model.game.unit.Destination;
import ch.alnono.solver.model.game.unit.Unit;
import ch.alnono.solver.search.core.engine.pruning.Position;
import ch.alnono.solver.search.core.engine.pruning.Pruner;
import ch.alnono.solver.search.core.engine.pruning.SimplePruner;
import ch.alnono.solver.search.core.engine.pruning.TargetPruner;

/**
 * Class to implement move searching.
 */
public final class MoveSearch {

    /** Returned when the store accepts the new state */
    public static final int	SUCCESS		= 1;

    /** Returned when the move is rejected and has been taken back */
    public static final int	FAILURE		= 2;

    /** Returned when the pruner accepts the new state */
    public static final int	OPP_MATE	= 3;

    /** Returned when the new state equals the target state */
    public static final int	OPP_DRAW	= 4;

    /* INIT_CODES provides square codes for the initial board position. */
    private static final int INIT_CODES[] =
        { 2, 8, 1024, 1024, 1024, 1024, 520, 514,
            6, 9, 1024, 1024, 1024, 1024, 521, 518,
            4, 10, 1024, 1024, 1024, 1024, 522, 516,
            1, 11, 1024, 1024, 1024, 1024, 523, 513,
            0, 12, 1024, 1024, 1024, 1024, 524, 512,
            5, 13, 1024, 1024, 1024, 1024, 525, 517,
            7, 14, 1024, 1024, 1024, 1024, 526, 519,
            3, 15, 1024, 1024, 1024, 1024, 527, 515
        };

    /**
     * Null after reset until setupPruner creates one. While it is non-null, the try methods ask it
     * before the store and skip the goal test. tryCastle is the exception: it still runs the goal
     * test when the pruner rejects.
     */
    private Pruner							pruner;

    /**
     * Per-square code table indexed 0..63, reloaded from INIT_CODES by reset. The move methods
     * keep it in step with occupied: a vacated square gets 1024 and the destination gets the
     * mover's code, with 0x200 added for side 1.
     */
    private final int[]						codes;

    /**
     * Created once in the constructor and reused across resets. reset calls its init, and every
     * try method offers the new state with add(depth + 1, state), treating a true result as
     * acceptance.
     */
    private final PositionStore store;
    /**
     * Half-move parity taken from the board settings. The goal test matches only when the low bit
     * of depth differs from it.
     */
    private int								parity;
    /**
     * Mutable state that every try method changes in place before testing and every undo method
     * puts back. All the accessors read it, so reset must have set it first.
     */
    private SearchState						state;
    /**
     * Goal state built by reset from the units' destinations. The goal test compares state against
     * it with equals.
     */
    private SearchState						lastState;
    /**
     * Ply limit computed by reset. The goal test fires only once depth + 1 reaches it.
     */
    private int								limit;
    /**
     * Two rows of 16 square codes, one row per side, indexed by unit index and looked up from each
     * unit's type in reset. Both canMove wrappers pass the requested side's row to state.canMove.
     */
    private int[][]							squareCodes;
    /**
     * Occupancy bitboard where bit n set means square n holds a unit. It starts from the initial
     * board in reset and changes only on acceptance, so a rejected try leaves it untouched.
     */
    private long							occupied;
    /**
     * Number of accepted moves on the current line. Each accepted try adds one and each undo
     * removes one, so the store, the pruner and the goal test all receive depth + 1, the ply the
     * new state would reach.
     */
    private int								depth;
    /**
     * Board supplied to reset. Its units, settings and move counts determine the goal state, limit
     * and parity, and setupPruner reads its settings again.
     */
    private Board							board;

    /**
     * Create a new <code>MoveSearch</code> object.
     */
    public MoveSearch() {
        // Delegates with debug off, no message listener, the default parameters and verbosity 20.
        this(false, null, AlnonoParameters.getDefault(), 20);
    }

    /**
     * Create a new <code>MoveSearch</code> object.
     * 
     * @param debug
     *            unsupported mode; must be <b>false</b>
     * @param messageCurrent listener passed to the store
     * @param alnonoParameters alnonoParameters object
     * @param verbosity value passed to the store
     */
    public MoveSearch(final boolean debug, final MessageListener messageCurrent, final AlnonoParameters alnonoParameters,
            final int verbosity) {
        // Only the non-debug mode exists. Passing true throws before the store is built, so no
        // instance is created.
        if (debug) {
            throw new IllegalStateException("Not yet supported");
        }
        // maximum heap size in whole gigabytes
        final int max = (int) (Runtime.getRuntime().maxMemory() / 1073741824L);
        // Integer division truncates, so a 1.5 GiB heap gives 1 and any heap under 1 GiB gives 0.
        // This whole-GiB figure is the first argument to DefaultPositionStore.
        store = new DefaultPositionStore(max,
                messageCurrent, alnonoParameters, verbosity);
        // Stays all zeros until reset copies in the start table, so getCodeAt before reset returns
        // 0 for every square.
        codes = new int[64];
    }

    /**
     * The method <code>reset</code> is used to prepare the search for a
     * board.
     * 
     * @param acurrentBoard the board
     * @param dtime value passed to the store
     */
    public final void reset(final Board acurrentBoard, final long dtime) {
        // Kept so that setupPruner can later read its untargeted flag and half-move count.
        board = acurrentBoard;
        // Restores all 64 square codes to the start table, discarding whatever a previous search
        // left behind.
        System.arraycopy(INIT_CODES, 0, codes, 0, 64);
        // state starts from SearchState.initial() and occupied from the START bitboard. The try
        // methods update the two together, so both must describe the same squares.
        state = SearchState.initial();
        occupied = BitBoards.START.occupied;

        // tempBoard becomes the goal state. It starts from SearchState.create() and is edited
        // below from the board's planned destinations.
        SearchState tempBoard = SearchState.create();

        // The unit at side 0, index 0 decides castling in the goal. Type 25 applies castle code 2
        // and removes piece 3; type 24 applies code 4 and removes piece 2. Any other type leaves
        // the goal uncastled.
        Unit p = board.getUnit(0, 0);
        if (p.getType() == 25) {
            tempBoard.castleWhite(2);
            tempBoard.removeWhitePiece(3);
        }
        else if (p.getType() == 24) {
            tempBoard.castleWhite(4);
            tempBoard.removeWhitePiece(2);
        }
        // Same test for side 1, editing the black half of the goal state.
        p = board.getUnit(1, 0);
        if (p.getType() == 25) {
            tempBoard.castleBlack(2);
            tempBoard.removeBlackPiece(3);
        }
        else if (p.getType() == 24) {
            tempBoard.castleBlack(4);
            tempBoard.removeBlackPiece(2);
        }

        // Units 0..7 of each side with a negative status are placed in the goal on the square of
        // the first entry of their destination list. Only the head of that list is read. Units
        // with status zero or above keep the position they had after create().
        Link pton = null;
        for (int i = 0; i < 8; i++) {
            p = board.getUnit(0, i);
            if (p.getStatus() < 0) {
                pton = p.getDestinations();
                tempBoard.setWhitePiece(i, ((Destination) pton.value).square);
            }
            p = board.getUnit(1, i);
            if (p.getStatus() < 0) {
                pton = p.getDestinations();
                tempBoard.setBlackPiece(i, ((Destination) pton.value).square);
            }
        }

        // Units 8..15 are handled with the pawn setters, and a type of 34 or more marks a unit
        // that ends promoted. With a negative status, the unit is placed at its first destination
        // as a pawn or as a promoted unit. With status zero or above, only promoted units are
        // placed: they are set at their destination and removed from the pawn slots.
        for (int i = 8; i <= 15; i++) {
            p = board.getUnit(0, i);
            if (p.getStatus() < 0) {
                pton = p.getDestinations();
                if (p.getType() >= 34) {
                    tempBoard.setWhitePromoted(i, ((Destination) pton.value).square);
                }
                else {
                    tempBoard.setWhitePawn(i, ((Destination) pton.value).square);
                }
            }
            else {
                // pton is read here even when the type test below fails. For a lower type with a
                // non-negative status, the goal does not change.
                pton = p.getDestinations();
                if (p.getType() >= 34) {
                    tempBoard.setWhitePromoted(i, ((Destination) pton.value).square);
                    tempBoard.removeWhitePawn(i);
                }
            }
            p = board.getUnit(1, i);
            if (p.getStatus() < 0) {
                pton = p.getDestinations();
                if (p.getType() >= 34) {
                    tempBoard.setBlackPromoted(i, ((Destination) pton.value).square);
                }
                else {
                    tempBoard.setBlackPawn(i, ((Destination) pton.value).square);
                }
            }
            else {
                pton = p.getDestinations();
                if (p.getType() >= 34) {
                    tempBoard.setBlackPromoted(i, ((Destination) pton.value).square);
                    tempBoard.removeBlackPawn(i);
                }
            }
        }

        // The goal is now complete; from here on the try methods compare state against it.
        lastState = tempBoard;
        // The store receives the time value and the board before any move is offered to it.
        store.init(dtime, acurrentBoard);
        // Clearing the pruner means each new board starts with the goal test until setupPruner is
        // called again.
        pruner = null;

        // Moves still available to each side: the allowed moves from the settings minus the moves
        // already played.
        final int depthl = board.getSettings().moves[0] - board.getMovesPlayed(0);
        final int depthk = board.getSettings().moves[1] - board.getMovesPlayed(1);

        // Example: 3 moves left for side 0 and 2 for side 1 give limit 3 + 3 - 1 = 5. With 3 and
        // 3, the else branch gives 6, and with 2 and 3 it also gives 6, so ties use the side 1
        // formula.
        if (depthl > depthk) {
            limit = depthl + depthl - 1;
        }
        else {
            limit = depthk + depthk;
        }

        // Example: 7 half moves give parity 1, so the goal test matches only when depth is even
        // before the move.
        parity = board.getSettings().halfMoves % 2;

        // A fresh table is built on each reset. Each unit's type selects an entry of
        // Squares.SQUARE_CODES, giving canMove a code per unit for both sides.
        squareCodes = new int[2][16];
        for (int i = 0; i <= 15; i++) {
            squareCodes[0][i] = Squares.SQUARE_CODES[board.getUnits()[0][i].getType()];
            squareCodes[1][i] = Squares.SQUARE_CODES[board.getUnits()[1][i].getType()];
        }
    }

    /**
     * Verifies that all squares corresponding to a piece mask are clear.
     * 
     * @param mask
     *            piece mask to be checked
     * 
     * @return If all squares from the piece mask are clear return <b>true</b>.
     *         Otherwise, return <b>false</b>.
     */
    public final boolean isMaskClear(final long mask) {
        // Bitwise AND, true only if no bit of the mask is occupied. Example: mask 0x60 covers
        // squares 5 and 6 and returns false if either is occupied; an empty mask of 0 returns
        // true.
        if ((occupied & mask) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Verifies that one particular square is clear.
     * 
     * @param square
     *            square to check.
     * 
     * @return If the square is clear return <b>true</b>. Otherwise, return
     *         <b>false</b>.
     */
    public final boolean isSquareFree(final int square) {
        // square must lie in 0..63. Java uses only the low six bits of a long shift count, so 64
        // would test square 0 and -1 would test square 63.
        if ((occupied & (1L << square)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the position store.
     * 
     * @return the store
     */
    public final PositionStore getStore() {
        return store;
    }

    /**
     * The method <code>setupPruner</code> is used to create the
     * <code>pruner</code> if none exists yet.
     * 
     * @param target target position
     */
    public final void setupPruner(final Position target) {
        // Only the first call after reset builds a pruner; later calls keep it and ignore their
        // target. Untargeted settings select SimplePruner, which gets no target; otherwise
        // TargetPruner gets the target and the half-move count.
        if (pruner == null) {
            pruner = board.getSettings().untargeted ? new SimplePruner() : new TargetPruner(target, board.getSettings().halfMoves);
        }
    }

    /**
     * Method to get the current position.
     * 
     * @return the position held by the pruner
     */
    public final Position getCurrent() {
        final Pruner currentPruner = this.pruner;
        final SearchState currentState = this.state;
        final int currentDepth = this.depth;
        // Needs a pruner created by setupPruner since the last reset; without one, the call on
        // null throws NullPointerException.
        return currentPruner.getPosition();
    }

    /**
     * Get a square code based at the current search position.
     * 
     * @param color color of piece
     * @param sq square to check
     * 
     * @return Square code for the given square at this
     *         position.
     */
    public final int getCode(final int color, final int sq) {
        // Color 0 reads the white side; any other value reads the black side.
        if (color == 0) {
            return state.getWhiteCode(sq);
        }

        return state.getBlackCode(sq);

    }

    /**
     * Gets a square count based on the current search position.
     * 
     * @param color color
     * @param sq sq to check
     * 
     * @return square count
     */
    public final int getCount(final int color, final int sq) {
        // Same color split as getCode: 0 reads white, anything else reads black.
        if (color == 0) {
            return state.getWhiteCount(sq);
        }

        return state.getBlackCount(sq);

    }

    /**
     * Gets a square code based on a 0-index.
     * 
     * @param index index of square
     * 
     * @return square code
     */
    public final int getCodeAt(final int index) {
        // Returns the entry for square index 0..63 from the table the move methods keep in step. A
        // vacated square reads 1024, and side 1 entries carry 0x200.
        return codes[index];
    }

    /**
     * Returns the flag of the current state for the given side and index.
     * 
     * @param color color
     * @param sq sq to check
     * 
     * @return the flag
     */
    public final boolean hasFlag(final int color, final int sq) {
        // Color 0 reads the white flag; any other value reads the black flag.
        if (color == 0) {
            return state.hasWhiteFlag(sq);
        }

        return state.hasBlackFlag(sq);

    }

    /**
     * Tries to move a piece. The new state is checked by the pruner if there
     * is one, otherwise against the target state, and then offered to the
     * store. If nothing accepts it, the move is taken back.
     * 
     * @param color color
     * @param code code
     * @param from from coordinate
     * @param to to coordinate
     * 
     * @return int code indicating the result of the move
     */
    public final int tryMove(final int color, final int code,
            final int from, final int to) {
        // Every try method follows the same protocol. It applies the move to state, then tests
        // acceptance: the pruner first, or the goal test when there is no pruner, then the store.
        // codes, occupied and depth change only after acceptance; a rejection undoes the state
        // edit and returns FAILURE.
        if (color == 0) {
            // The move is applied before testing because the pruner, the goal test and the store
            // all judge the state after the move.
            state.setWhitePiece(code, to);
            if (pruner != null) {
                // The ply passed is depth + 1, the depth the move would reach. If the pruner
                // rejects, control skips the goal test and goes on to the store.
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    // Example: a move from 12 to 28 clears bit 12 and sets bit 28, and every other
                    // bit keeps its value.
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                    // 1024 marks the vacated square; side 0 writes its code unchanged.
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_MATE;
                }

            }
            else
            {
                // Goal test, used only when there is no pruner. Example: with limit 5, parity 1
                // and depth 4, 5 <= 5 holds and 4 & 1 = 0 differs from 1, so an equal state
                // returns OPP_DRAW. At depth 3 the first test fails and the move goes on to the
                // store.
                if (limit <= (depth + 1)
                    && (depth & 1) != parity
                    && state.equals(lastState)) {
                    depth++;
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_DRAW;
                }
            }
            // A false result from the store rejects the move; a state accepted here is recorded at
            // depth + 1.
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from))
                    | (1L << to);
                codes[from] = 1024;
                codes[to] = code;
                return SUCCESS;
            }
            // Puts the piece back on from so that state again matches codes and occupied, which
            // were never changed.
            state.setWhitePiece(code, from);
            return FAILURE;
        }

        // Side 1 path, with the same steps as above, except that codes get 0x200 added to mark the
        // owner.
        state.setBlackPiece(code, to);
        if (pruner != null) {
            if (pruner.accepts(state,
                    depth + 1)) {
                depth++;
                occupied = (occupied & ~(1L << from))
                    | (1L << to);
                codes[from] = 1024;
                // Example: code 3 is stored as 3 | 0x200, which is 515.
                codes[to] = code | 0x200;
                return OPP_MATE;
            }

        }
        else if (limit <= (depth + 1) && (depth & 1) != parity
                 && state.equals(lastState)) {
                depth++;
                occupied = (occupied & ~(1L << from))
                    | (1L << to);
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_DRAW;
        }
        // Reached both after a pruner rejection and after a failed goal test.
        if (store.add(depth + 1, state)) {
            depth++;
            occupied = (occupied & ~(1L << from))
                | (1L << to);
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return SUCCESS;
        }
        // Restores the black piece on from after the store rejects.
        state.setBlackPiece(code, from);
        return FAILURE;
    }

    /**
     * Method to take back a move done by <code>tryMove</code>. Code at
     * starting square and destination square are reset. In the occupancy
     * mask, we turn off the destination square and turn on the starting square.
     * 
     * @param color color
     * @param code code
     * @param from from
     * @param to to 
     */
    public final void undoMove(final int color, final int code,
            final int from, final int to) {
        // Must receive the same arguments as the accepted tryMove. depth drops first, returning to
        // the ply before the move.
        depth--;
        if (color == 0) {
            state.setWhitePiece(code, from);
            // The code written back matches what tryMove put on to: plain for side 0, with 0x200
            // added for side 1.
            codes[from] = code;
        }
        else {
            state.setBlackPiece(code, from);
            codes[from] = code | 0x200;
        }
        // Example: undoing a move from 12 to 28 sets bit 12 and clears bit 28, restoring the
        // occupancy from before the move.
        codes[to] = 1024;
        occupied = (occupied & ~(1L << to))
            | (1L << from);
    }

    /**
     * This method is similar to <code>tryMove</code>, for pawns.
     * 
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * 
     * @return success / failure result
     */
    public final int tryMoveAlt(final int color, final int code,
            final int from, final int to) {
        // Same protocol as tryMove, but the mover is moved with the pawn setters, so code names a
        // pawn slot rather than a piece slot.
        if (color == 0) {
            state.setWhitePawn(code, to);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                codes[from] = 1024;
                codes[to] = code;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from))
                    | (1L << to);
                codes[from] = 1024;
                codes[to] = code;
                return SUCCESS;
            }
            // Only the pawn's square in state is restored, because codes and occupied were not
            // touched on this path.
            state.setWhitePawn(code, from);

            return FAILURE;
        }

        // Side 1 pawn path; codes get 0x200 as in tryMove.
        state.setBlackPawn(code, to);
        if (pruner != null) {
            if (pruner.accepts(state,
                    depth + 1)) {
                depth++;
                occupied = (occupied & ~(1L << from))
                    | (1L << to);
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_MATE;
            }
        }
        else if (limit <= (depth + 1) && (depth & 1) != parity
                 && state.equals(lastState)) {
                depth++;
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_DRAW;
        }
        if (store.add(depth + 1, state)) {
            depth++;
            occupied = (occupied & ~(1L << from))
                | (1L << to);
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return SUCCESS;
        }
        // Puts the black pawn back after the store rejects.
        state.setBlackPawn(code, from);

        return FAILURE;
    }

    /**
     * To be used with the previous method.
     * 
     * @param color color
     * @param code code
     * @param from from 
     * @param to to
     */
    public final void undoMoveAlt(final int color, final int code,
            final int from, final int to) {
        // Mirror of undoMove using the pawn setters. Call it only after tryMoveAlt returned an
        // accepted result for the same arguments.
        depth--;
        if (color == 0) {
            state.setWhitePawn(code, from);
            codes[from] = code;
        }
        else {
            state.setBlackPawn(code, from);
            codes[from] = code | 0x200;
        }
        // Example: undoing a move from 9 to 17 sets codes[17] to 1024 and writes the mover's code
        // back on 9.
        codes[to] = 1024;
        occupied = (occupied & ~(1L << to))
            | (1L << from);
    }

    /**
     * This method is similar to <code>tryMove</code>, for pawn promotions.
     * 
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * 
     * @return success / failure code
     */
    public final int tryMoveWide(final int color, final int code,
            final int from, final int to) {
        if (color == 0) {
            // promoteWhitePawn moves the pawn to to and turns it into a promoted unit in one step;
            // the failure path reverses both with demoteWhitePawn.
            state.promoteWhitePawn(code, to);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                    codes[from] = 1024;
                    // codes[to] gets the same code the pawn had; the promotion itself is recorded
                    // only inside state.
                    codes[to] = code;
                    return OPP_MATE;
                }

            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                codes[from] = 1024;
                codes[to] = code;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from))
                    | (1L << to);
                codes[from] = 1024;
                codes[to] = code;
                return SUCCESS;
            }

            // Demoting back to from restores both the square and the pawn status.
            state.demoteWhitePawn(code, from);
            return FAILURE;
        }

        // Side 1 promotion, with the same order of tests.
        state.promoteBlackPawn(code, to);
        if (pruner != null) {
            if (pruner.accepts(state,
                    depth + 1)) {
                depth++;
                occupied = (occupied & ~(1L << from))
                    | (1L << to);
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_MATE;
            }
        }
        else if (limit <= (depth + 1) && (depth & 1) != parity
                 && state.equals(lastState)) {
                depth++;
                    occupied = (occupied & ~(1L << from))
                        | (1L << to);
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_DRAW;
        }
        if (store.add(depth + 1, state)) {
            depth++;
            occupied = (occupied & ~(1L << from))
                | (1L << to);
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return SUCCESS;
        }

        // Black counterpart of the restore above.
        state.demoteBlackPawn(code, from);
        return FAILURE;
    }

    /**
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     */
    public final void undoMoveWide(final int color, final int code,
            final int from, final int to) {
        // Reverses an accepted tryMoveWide: the promoted unit is demoted back onto from, to
        // becomes empty, and the occupancy bits swap back.
        depth--;
        codes[to] = 1024;
        if (color == 0) {
            state.demoteWhitePawn(code, from);
            codes[from] = code;
        }
        else {
            state.demoteBlackPawn(code, from);
            codes[from] = code | 0x200;
        }
        // Sets from and clears to in one expression, the reverse of the try step.
        occupied = (occupied & ~(1L << to))
            | (1L << from);
    }

    /**
     * Method to try a capturing move.
     * 
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * @param jumped jumped
     * 
     * @return success / failure code
     */
    public final int tryJump(final int color, final int code,
            final int from, final int to, final int jumped) {
        // Capture: the mover lands on to, and jumped names the captured unit. A value below 8 is
        // removed with the piece setters and 8 or more with the pawn setters, matching the 0..7
        // and 8..15 split used in reset.
        if (color == 0) {
            state.setWhitePiece(code, to);
            if (jumped < 8) {
                state.removeBlackPiece(jumped);
                if (pruner != null) {
                    if (pruner.accepts(state, depth + 1)) {
                        depth++;
                        // Only from is cleared. The captured unit occupied to, and the mover now
                        // occupies it, so its bit keeps its value.
                        occupied = (occupied & ~(1L << from));
                        codes[from] = 1024;
                        // The mover's code overwrites the captured unit's code on to.
                        codes[to] = code;
                        return OPP_MATE;
                    }
                }
                else if (limit <= (depth + 1)
                         && (depth & 1) != parity
                         && state.equals(lastState)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_DRAW;
                }
                if (store.add(depth + 1, state)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return SUCCESS;
                }

                // The captured piece is put back on to before the mover returns to from, leaving
                // state as it was before the call.
                state.setBlackPiece(jumped, to);
                state.setWhitePiece(code, from);
                return FAILURE;
            }

            // Branch for a captured pawn slot, jumped 8 or more, with the same steps as above.
            state.removeBlackPawn(jumped);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code;
                return SUCCESS;
            }

            // Restores the captured pawn on to and the mover on from.
            state.setBlackPawn(jumped, to);
            state.setWhitePiece(code, from);
            return FAILURE;
        }

        // Side 1 capture: the mover's code gets 0x200, and the captured side 0 unit is removed.
        state.setBlackPiece(code, to);
        if (jumped < 8) {
            state.removeWhitePiece(jumped);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code | 0x200;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return SUCCESS;
            }

            // Side 1 failure restore: the white piece returns to to and the black mover to from.
            state.setWhitePiece(jumped, to);
            state.setBlackPiece(code, from);
            return FAILURE;
        }

        // Side 1 capturing a pawn slot.
        state.removeWhitePawn(jumped);
        if (pruner != null) {
            if (pruner.accepts(state, depth + 1)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_MATE;
            }
        }
        else if (limit <= (depth + 1)
                 && (depth & 1) != parity
                 && state.equals(lastState)) {
            depth++;
            occupied = (occupied & ~(1L << from));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return OPP_DRAW;
        }
        if (store.add(depth + 1, state)) {
            depth++;
            occupied = (occupied & ~(1L << from));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return SUCCESS;
        }

        state.setWhitePawn(jumped, to);
        state.setBlackPiece(code, from);
        return FAILURE;
    }

    /**
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * @param jumped jumped
     */
    public final void undoJump(final int color, final int code,
            final int from, final int to,
            final int jumped) {
        // Only from needs setting, because to stayed occupied through the capture. depth drops
        // back to the ply before tryJump.
        occupied |= 1L << from;
        depth--;
        if (color == 0) {
            state.setWhitePiece(code, from);
            codes[from] = code;
            // The captured side 1 unit's code is rebuilt as jumped | 0x200; for example, jumped 10
            // gives 522. On the side 1 path below, the captured side 0 code is plain jumped.
            codes[to] = jumped | 0x200;
            // The same below-8 split as in tryJump picks the piece or pawn setter for the restored
            // unit.
            if (jumped < 8) {
                state.setBlackPiece(jumped, to);
                return;
            }

            state.setBlackPawn(jumped, to);
            return;
        }

        // Side 1 undo: the mover's code gets 0x200, and the captured side 0 unit's code is jumped
        // unchanged.
        state.setBlackPiece(code, from);
        codes[from] = code | 0x200;
        codes[to] = jumped;
        if (jumped < 8) {
            state.setWhitePiece(jumped, to);
            return;
        }

        state.setWhitePawn(jumped, to);
    }

    /**
     * This method is similar to <code>tryJump</code>, for pawns.
     * 
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * @param jumped jumped
     * 
     * @return success / failure code
     */
    public final int tryJumpAlt(final int color, final int code,
            final int from, final int to,
            final int jumped) {
        // Same as tryJump, but the mover is a pawn moved with the pawn setters; the captured
        // unit's kind is still chosen by jumped < 8.
        if (color == 0) {
            state.setWhitePawn(code, to);
            if (jumped < 8) {
                state.removeBlackPiece(jumped);
                if (pruner != null) {
                    if (pruner.accepts(state, depth + 1)) {
                        depth++;
                        // As in tryJump, to stays set because a unit stood there.
                        occupied = (occupied & ~(1L << from));
                        codes[from] = 1024;
                        codes[to] = code;
                        return OPP_MATE;
                    }
                }
                else if (limit <= (depth + 1)
                         && (depth & 1) != parity
                         && state.equals(lastState)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_DRAW;
                }
                if (store.add(depth + 1, state)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return SUCCESS;
                }

                // Restores the captured piece on to and the pawn on from.
                state.setBlackPiece(jumped, to);
                state.setWhitePawn(code, from);
                return FAILURE;
            }

            state.removeBlackPawn(jumped);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code;
                return SUCCESS;
            }

            // Same restore when the captured unit is a pawn.
            state.setBlackPawn(jumped, to);
            state.setWhitePawn(code, from);
            return FAILURE;
        }

        // Side 1 pawn capture; codes get 0x200.
        state.setBlackPawn(code, to);
        if (jumped < 8) {
            state.removeWhitePiece(jumped);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code | 0x200;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return SUCCESS;
            }

            // Side 1 failure restore for a captured piece.
            state.setWhitePiece(jumped, to);
            state.setBlackPawn(code, from);
            return FAILURE;
        }

        state.removeWhitePawn(jumped);
        if (pruner != null) {
            if (pruner.accepts(state, depth + 1)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_MATE;
            }
        }
        else if (limit <= (depth + 1)
                 && (depth & 1) != parity
                 && state.equals(lastState)) {
            depth++;
            occupied = (occupied & ~(1L << from));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return OPP_DRAW;
        }
        if (store.add(depth + 1, state)) {
            depth++;
            occupied = (occupied & ~(1L << from));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return SUCCESS;
        }

        // Side 1 failure restore for a captured pawn.
        state.setWhitePawn(jumped, to);
        state.setBlackPawn(code, from);
        return FAILURE;
    }

    /**
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * @param jumped jumped
     */
    public final void undoJumpAlt(final int color, final int code,
            final int from, final int to,
            final int jumped) {
        // Counterpart of tryJumpAlt: from becomes occupied again, and to keeps its bit.
        occupied |= 1L << from;
        depth--;
        if (color == 0) {
            state.setWhitePawn(code, from);
            codes[from] = code;
            // Code format as in undoJump: the captured side 1 unit's code carries 0x200.
            codes[to] = jumped | 0x200;
            if (jumped < 8) {
                state.setBlackPiece(jumped, to);
                return;
            }

            state.setBlackPawn(jumped, to);
            return;
        }

        // Side 1: the pawn goes back on from, and the captured side 0 unit goes back on to with a
        // plain code.
        state.setBlackPawn(code, from);
        codes[from] = code | 0x200;
        codes[to] = jumped;
        if (jumped < 8) {
            state.setWhitePiece(jumped, to);
            return;
        }

        state.setWhitePawn(jumped, to);
    }

    /**
     * Tries a pawn capture where the captured pawn stands beside the
     * destination square.
     * 
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * @param jumped jumped
     * 
     * @return int
     */
    public final int tryDouble(final int color, final int code,
            final int from, final int to,
            final int jumped) {
        // Here the captured pawn does not stand on to, so three squares change: from and the
        // captured square are emptied, and to is filled.
        if (color == 0) {
            state.setWhitePawn(code, to);
            state.removeBlackPawn(jumped);
            // For side 0, the captured pawn is on the square one index below to. Example: to 21
            // gives jumpto 20.
            final int jumpto = to - 1;
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    // Two steps: set to, which was empty, then clear from and jumpto. Example:
                    // from 12, to 21 and jumpto 20 end with bit 21 set and bits 12 and 20 clear.
                    occupied = (occupied | (1L << to));
                    occupied = (occupied & ~((1L << from) | (1L << jumpto)));
                    codes[from] = 1024;
                    codes[to] = code;
                    // jumpto is also emptied in codes, so getCodeAt agrees with occupied.
                    codes[jumpto] = 1024;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied = (occupied | (1L << to));
                occupied = (occupied & ~((1L << from) | (1L << jumpto)));
                codes[from] = 1024;
                codes[to] = code;
                codes[jumpto] = 1024;
                return OPP_DRAW;
            }
            // The store path makes the same three code updates as the accepted paths above.
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied | (1L << to));
                occupied = (occupied & ~((1L << from) | (1L << jumpto)));
                codes[from] = 1024;
                codes[jumpto] = 1024;
                codes[to] = code;
                codes[from] = 1024;
                return SUCCESS;
            }

            // The failure path puts the captured pawn back on jumpto, matching tryDouble's success
            // path and undoDouble, which treat jumpto as its square.
            state.setBlackPawn(jumped, jumpto);
            state.setWhitePawn(code, from);
            return FAILURE;
        }

        // Side 1 mirror: the captured white pawn is one index above to.
        state.setBlackPawn(code, to);
        state.removeWhitePawn(jumped);
        // Example: to 42 gives jumpto 43.
        final int jumpto = to + 1;
        if (pruner != null) {
            if (pruner.accepts(state, depth + 1)) {
                depth++;
                occupied = (occupied | (1L << to));
                occupied = (occupied & ~((1L << from) | (1L << jumpto)));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                codes[jumpto] = 1024;
                return OPP_MATE;
            }
        }
        else if (limit <= (depth + 1)
                 && (depth & 1) != parity
                 && state.equals(lastState)) {
            depth++;
            occupied = (occupied | (1L << to));
            occupied = (occupied & ~((1L << from) | (1L << jumpto)));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            codes[jumpto] = 1024;
            return OPP_DRAW;
        }
        if (store.add(depth + 1, state)) {
            depth++;
            occupied = (occupied | (1L << to));
            occupied = (occupied & ~((1L << from) | (1L << jumpto)));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            codes[jumpto] = 1024;
            return SUCCESS;
        }

        // Side 1 failure restore: the white pawn returns to jumpto, not to.
        state.setWhitePawn(jumped, jumpto);
        state.setBlackPawn(code, from);
        return FAILURE;
    }

    /**
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * @param jumped jumped
     */
    public final void undoDouble(final int color, final int code,
            final int from, final int to,
            final int jumped) {
        // Undo order for tryDouble: leave to empty, then refill from and jumpto. depth returns to
        // the ply before the capture.
        depth--;
        occupied &= ~(1L << to);
        if (color == 0) {
            // Must use the same offset as tryDouble, to - 1 for side 0, or the pawn would be
            // restored on the wrong square.
            final int jumpto = to - 1;
            occupied |= (1L << from) | (1L << jumpto);
            state.setWhitePawn(code, from);
            codes[from] = code;
            codes[to] = 1024;
            // The restored captured pawn belongs to side 1, so its code carries 0x200.
            codes[jumpto] = jumped | 0x200;
            state.setBlackPawn(jumped, jumpto);
            return;
        }

        // Side 1 offset is to + 1, matching tryDouble.
        final int jumpto = to + 1;
        occupied |= (1L << from) | (1L << jumpto);
        state.setBlackPawn(code, from);
        codes[from] = code | 0x200;
        codes[to] = 1024;
        codes[jumpto] = jumped;
        // The white pawn is placed on jumpto here, matching codes and occupied.
        state.setWhitePawn(jumped, jumpto);
    }

    /**
     * Tries a capturing pawn promotion.
     * 
     * @param color color
     * @param code code
     * @param from from
     * @param to to
     * @param jumped jumped
     * 
     * @return success / failure code
     */
    public final int tryDiag(final int color, final int code,
            final int from, final int to,
            final int jumped) {
        // Capturing promotion: promoteWhitePawn moves and promotes the pawn, then jumped < 8
        // decides whether a piece slot or a pawn slot is removed from the other side.
        if (color == 0) {
            state.promoteWhitePawn(code, to);
            if (jumped < 8) {
                state.removeBlackPiece(jumped);
                if (pruner != null) {
                    if (pruner.accepts(state, depth + 1)) {
                        depth++;
                        // As in tryJump, only from is cleared; to stays occupied.
                        occupied = (occupied & ~(1L << from));
                        codes[from] = 1024;
                        codes[to] = code;
                        return OPP_MATE;
                    }
                }
                else if (limit <= (depth + 1)
                         && (depth & 1) != parity
                         && state.equals(lastState)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_DRAW;
                }
                if (store.add(depth + 1, state)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return SUCCESS;
                }

                // Restores the captured piece, then demotes the pawn back onto from.
                state.setBlackPiece(jumped, to);
                state.demoteWhitePawn(code, from);
                return FAILURE;
            }

            state.removeBlackPawn(jumped);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code;
                return SUCCESS;
            }

            // Same restore for a captured pawn.
            state.setBlackPawn(jumped, to);
            state.demoteWhitePawn(code, from);
            return FAILURE;
        }

        // Side 1 capturing promotion; codes get 0x200.
        state.promoteBlackPawn(code, to);
        if (jumped < 8) {
            state.removeWhitePiece(jumped);
            if (pruner != null) {
                if (pruner.accepts(state, depth + 1)) {
                    depth++;
                    occupied = (occupied & ~(1L << from));
                    codes[from] = 1024;
                    codes[to] = code | 0x200;
                    return OPP_MATE;
                }
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_DRAW;
            }
            if (store.add(depth + 1, state)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return SUCCESS;
            }

            // Side 1 restore: the white piece goes back on to, and the black pawn is demoted onto
            // from.
            state.setWhitePiece(jumped, to);
            state.demoteBlackPawn(code, from);
            return FAILURE;
        }

        state.removeWhitePawn(jumped);
        if (pruner != null) {
            if (pruner.accepts(state, depth + 1)) {
                depth++;
                occupied = (occupied & ~(1L << from));
                codes[from] = 1024;
                codes[to] = code | 0x200;
                return OPP_MATE;
            }
        }
        else if (limit <= (depth + 1)
                 && (depth & 1) != parity
                 && state.equals(lastState)) {
            depth++;
            occupied = (occupied & ~(1L << from));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return OPP_DRAW;
        }
        if (store.add(depth + 1, state)) {
            depth++;
            occupied = (occupied & ~(1L << from));
            codes[from] = 1024;
            codes[to] = code | 0x200;
            return SUCCESS;
        }

        // Side 1 restore for a captured white pawn.
        state.setWhitePawn(jumped, to);
        state.demoteBlackPawn(code, from);
        return FAILURE;
    }

    /**
     * 
     * @param color Color
     * @param code code of piece
     * @param from from sq
     * @param to to sq
     * @param jumped jumped
     */
    public final void undoDiag(final int color, final int code,
            final int from, final int to,
            final int jumped) {
        // Reverses tryDiag: from is set again and to keeps its bit. The pawn is demoted onto from,
        // and the captured unit returns to to.
        occupied |= 1L << from;
        depth--;
        if (color == 0) {
            state.demoteWhitePawn(code, from);
            codes[from] = code;
            // The captured side 1 code is rebuilt with 0x200.
            codes[to] = jumped | 0x200;
            if (jumped < 8) {
                state.setBlackPiece(jumped, to);
                return;
            }

            state.setBlackPawn(jumped, to);
            return;
        }

        // Side 1 reversal; the captured side 0 unit keeps a plain code.
        state.demoteBlackPawn(code, from);
        codes[from] = code | 0x200;
        codes[to] = jumped;
        if (jumped < 8) {
            state.setWhitePiece(jumped, to);
            return;
        }

        state.setWhitePawn(jumped, to);
    }

    /**
     * Tries a castling move. Unlike the other moves, the target state is
     * also checked when a pruner exists but rejects the state.
     * 
     * @param color color
     * @param code castling code; 2 selects the side with the higher squares
     * 
     * @return success / failure code
     */
    public final int tryCastle(final int color, final int code) {
        // Castling uses fixed squares rather than from and to, so the board updates are spelled
        // out as constants. Code 2 picks one pattern and any other code picks the second.
        if (color == 0) {
            state.castleWhite(code);
            // Unlike the other moves, the goal test below is also reached when a pruner exists and
            // rejects the state; it is skipped only when the pruner accepts.
            if (pruner != null
                && pruner.accepts(state, depth + 1)) {
                depth++;
                // 0x100000000 is bit 32, the square whose code becomes 1024 on the next line.
                occupied &= ~0x100000000L;
                codes[32] = 1024;
                if (code == 2) {
                    // The mask clears bit 56 and 0x1010000000000 sets bits 40 and 48. This matches
                    // the code writes: square 56 empties, and squares 40 and 48 receive codes 3
                    // and 0.
                    occupied &= 0xfeffffffffffffffL;
                    occupied |= 0x1010000000000L;
                    codes[56] = 1024;
                    codes[40] = 3;
                    codes[48] = 0;
                } else {
                    // Other codes: clear bit 0 and set bits 16 and 24, with code 0 on square 16
                    // and code 2 on square 24.
                    occupied &= ~1L;
                    occupied |= 0x1010000L;
                    codes[0] = 1024;
                    codes[24] = 2;
                    codes[16] = 0;
                }
                return OPP_MATE;
            }
            else if (limit <= (depth + 1)
                     && (depth & 1) != parity
                     && state.equals(lastState)) {
                depth++;
                occupied &= ~0x100000000L;
                codes[32] = 1024;
                if (code == 2) {
                    occupied &= 0xfeffffffffffffffL;
                    occupied |= 0x1010000000000L;
                    codes[56] = 1024;
                    codes[40] = 3;
                    codes[48] = 0;
                } else {
                    occupied &= ~1L;
                    occupied |= 0x1010000L;
                    codes[0] = 1024;
                    codes[24] = 2;
                    codes[16] = 0;
                }

                return OPP_DRAW;
            }
            // The store path writes the same squares as the two paths above.
            if (store.add(depth + 1, state)) {
                depth++;
                occupied &= ~0x100000000L;
                codes[32] = 1024;
                if (code == 2) {
                    occupied &= 0xfeffffffffffffffL;
                    occupied |= 0x1010000000000L;
                    codes[56] = 1024;
                    codes[40] = 3;
                    codes[48] = 0;
                }
                else {
                    occupied &= ~1L;
                    occupied |= 0x1010000L;
                    codes[0] = 1024;
                    codes[24] = 2;
                    codes[16] = 0;
                }
                return SUCCESS;
            }

            // Only state needs restoring, because codes and occupied change only after acceptance.
            state.uncastleWhite(code);
            return FAILURE;
        }

        // Side 1 castling uses mirrored squares. Bit 39 empties; code 2 empties square 63 and
        // fills 47 and 55, and other codes empty square 7 and fill 23 and 31.
        state.castleBlack(code);
        if (pruner != null && pruner.accepts(state, depth + 1)) {
            depth++;
            // 0x8000000000 is bit 39.
            occupied &= ~0x8000000000L;
            codes[39] = 1024;
            if (code == 2) {
                // The mask clears bit 63 and 0x80800000000000 sets bits 47 and 55. The codes
                // written there carry 0x200 like other side 1 codes.
                occupied &= 0x7fffffffffffffffL;
                occupied |= 0x80800000000000L;
                codes[63] = 1024;
                codes[47] = 515;
                codes[55] = 512;
            }
            else {
                // Clears bit 7 and sets bits 23 and 31.
                occupied &= ~0x80L;
                occupied |= 0x80800000L;
                codes[7] = 1024;
                codes[31] = 514;
                codes[23] = 512;
            }

            return OPP_MATE;
        }
        else if (limit <= (depth + 1)
                 && (depth & 1) != parity
                 && state.equals(lastState)) {
            depth++;
            occupied &= ~0x8000000000L;
            codes[39] = 1024;
            if (code == 2) {
                occupied &= 0x7fffffffffffffffL;
                occupied |= 0x80800000000000L;
                codes[63] = 1024;
                codes[47] = 515;
                codes[55] = 512;
            }
            else {
                occupied &= ~0x80L;
                occupied |= 0x80800000L;
                codes[7] = 1024;
                codes[31] = 514;
                codes[23] = 512;
            }

            return OPP_DRAW;
        }
        if (store.add(depth + 1, state)) {
            depth++;
            occupied &= ~0x8000000000L;
            codes[39] = 1024;
            if (code == 2) {
                occupied &= 0x7fffffffffffffffL;
                occupied |= 0x80800000000000L;
                codes[63] = 1024;
                codes[47] = 515;
                codes[55] = 512;
            }
            else {
                occupied &= ~0x80L;
                occupied |= 0x80800000L;
                codes[7] = 1024;
                codes[31] = 514;
                codes[23] = 512;
            }
            return SUCCESS;
        }

        // Same failure restore for side 1.
        state.uncastleBlack(code);
        return FAILURE;
    }

    /**
     * @param color color
     * @param code code
     */
    public final void undoCastle(final int color, final int code) {
        // Reverses the chosen pattern: the squares that were emptied are refilled and the ones
        // that were filled are cleared, in both the mask and codes.
        depth--;
        if (color == 0) {
            state.uncastleWhite(code);
            // Square 32 gets back code 0, the code tryCastle wrote on square 48 or 16.
            codes[32] = 0;
            if (code == 2) {
                // 0x100000100000000 sets bits 56 and 32, and the second mask clears bits 40 and
                // 48.
                occupied |= 0x100000100000000L;
                occupied &= ~0x1010000000000L;
                codes[40] = 1024;
                codes[48] = 1024;
                codes[56] = 3;
                return;
            }
            // Other codes: set bits 32 and 0, and clear bits 16 and 24.
            occupied |= 0x100000001L;
            occupied &= ~0x1010000L;
            codes[24] = 1024;
            codes[16] = 1024;
            codes[0] = 2;
            return;
        }

        state.uncastleBlack(code);
        // Square 39 gets back 512, the code tryCastle wrote on square 55 or 23.
        codes[39] = 512;
        if (code == 2) {
            // Sets bits 63 and 39 and clears bits 47 and 55.
            occupied |= 0x8000008000000000L;
            occupied &= ~0x80800000000000L;
            codes[47] = 1024;
            codes[55] = 1024;
            codes[63] = 515;
            return;
        }
        // Sets bits 39 and 7 and clears bits 23 and 31.
        occupied |= 0x8000000080L;
        occupied &= ~0x80800000L;
        codes[31] = 1024;
        codes[23] = 1024;
        codes[7] = 514;
    }

    /**
     * @return result of the state's check for the given side and square
     * 
     * @param color Color
     * 
     * @param sq sq
     */
    public final boolean canMoveSquare(final int color, final int sq) {
        // Hands the side's 16 square codes from reset and the current occupancy to state.canMove.
        // color must be 0 or 1 because squareCodes has two rows; any other value throws
        // ArrayIndexOutOfBoundsException.
        return state.canMove(color, sq, squareCodes[color],
               occupied);
    }

    /**
     * @return result of the state's check with the masked squares treated
     *         as free
     * 
     * @param color Color
     * 
     * @param sq sq
     * 
     * @param mask mask
     */
    public final boolean canMoveMasked(final int color, final int sq,
            final long mask) {
        // Masked squares count as free only for this query; occupied itself is not changed.
        // Example: a mask with bit 20 set makes square 20 look empty, while every other bit is
        // kept.
        return state.canMove(color, sq, squareCodes[color],
               occupied & ~mask);
    }

    /**
     * @return string form
     */
    @Override
    public final  String toString() {
        // Delegates to the current state, so reset must have run; before that, state is null and
        // the call throws NullPointerException.
        return state.toString();
    }

}
