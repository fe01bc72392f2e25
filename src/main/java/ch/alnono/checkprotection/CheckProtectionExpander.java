/*
 * Turns one request into candidate sinks and runs the search engine once per emitted result, with
 * a matching artifact pushed on CheckProtectionSearch for the length of that run. expand works in
 * its own range of the reusable sinks pool, from base to top. It saves and restores both values,
 * so a call made while another is still open appends above the caller's entries and leaves them
 * intact. Candidates come from walking the between-squares toward the cage and testing single
 * steps of a file's slot and detours of slots on both levels against the level counts. With a
 * fixed interceptor only that one is emitted; otherwise every collected sink is.
 */
package ch.alnono.checkprotection;

import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.chess.movegen.SquareIndex;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;

import java.util.Arrays;

/**
 * Expands a {@link CheckProtectionRequest}: collects plan sinks for men that
 * may move onto the squares between a king start square and the cage square,
 * then hands the results to the {@link FrameStack} as
 * {@link CheckProtectionArtifact}s.
 */
final public class CheckProtectionExpander {

	private final Position position;
	private final FrameStack frames;
	private final CheckProtectionSearch search;
	/**
	 * Start of the open expand call's range in sinks; top is one past its last filled entry.
	 */
	private int base;
	private int top;
	/**
	 * Entries below base belong to enclosing expand calls and must not be overwritten; entries are
	 * reused, never replaced by null.
	 */
	private AdditionalLandmarkSquareRequest[] sinks;

    public CheckProtectionExpander(Position position, FrameStack frameStack,
                CheckProtectionSearch search) {
        this.position = position;
        this.frames = frameStack;
        this.search = search;
        // Pool of 80 sinks to start with; addSink doubles it when one expansion plus all nested
        // ones need more.
        this.sinks = new AdditionalLandmarkSquareRequest[40<<1];
        for (int i = 0; i < 40<<1; i++) {
            this.sinks[i] = new AdditionalLandmarkSquareRequest();
        }
    }

    /**
     * Drops every range. Any expand still open restores its own saved values over these when it
     * returns.
     */
    public void reset() {
    	base = top = 0;
    }

    /**
     * Collects sinks for the request into the range starting at the current
     * top of {@link #sinks}, emits them, and restores the previous range.
     */
    public void expand(CheckProtectionRequest request) {

        // Opens an empty range at the current top; the saved values are put back at the end so the
        // caller's range is unchanged.
        int savedBase = base, savedTop = top;
        base = top;

        // Without a chain, -3 matches no fIndex of the 0 to 15 slot loop, so no slot is skipped
        // there.
        final int fIndexToAvoid = (request.chain != null) ? request.fIndex : -3;

        final int fIndexOfFirst = (request.chain != null) ? request.fIndex : -3;

		// Without a chain, level 2 matches neither level 0 nor level 1, so no level is excluded.
		final int levelToAvoid = (request.chain != null) ? request.level : 2;

        final int cageSquare = (request.cage & SquareIndex.castleFlags[request.color]) != 0
        ? ((request.color == 0) ? 2 : 5) : request.checkingPss.sequence;

        final int kingStartSquare = request.kingStartPss.sequence;
        final int otherKingStartSquare = request.otherStartPss.sequence;
        // sameRank is true when the cage square's bit is set in LineMasks.rankAndFileMasks for the
        // king start square. Below it decides whether type 3 or type 4 is excluded on the other
        // level.
        final boolean sameRank = (LineMasks.rankAndFileMasks[kingStartSquare] & (1L << cageSquare)) != 0L;

		int[] interestingSquares;
		// Walks whichever start square has the longer between-squares list to the cage; on a tie
		// the other king's list is used.
		if (BetweenMasks.betweenSquares[kingStartSquare][cageSquare].length
					> BetweenMasks.betweenSquares[otherKingStartSquare][cageSquare].length) {
			interestingSquares = BetweenMasks.betweenSquares[kingStartSquare][cageSquare];
		}
		else {
			interestingSquares = BetweenMasks.betweenSquares[otherKingStartSquare][cageSquare];
		}

            for (final int sq : interestingSquares) {

                // The two single-step cases below apply only when the king start square and the
                // cage square are on different files.
                final boolean notSideMove = (BoardTables.files[kingStartSquare]
                                             != BoardTables.files[cageSquare]);

                if (notSideMove) {
                    // Level-0 case. A square on rank index 2 uses the level-0 slot for its file
                    // (via Encoding.pawnIndexByFile). It qualifies only if its second vertex is on
                    // rank index 3, level 0 has a positive count and the line is not active. The
                    // last group rejects only this combination: sameRank false, color not 0, king
                    // start on rank index 3, and both start squares equal.
                    if (BoardTables.ranks[sq] == 2) {
                        final int fIndex = Encoding.pawnIndexByFile[BoardTables.files[sq]];
                        if ((fIndex != fIndexToAvoid) && (levelToAvoid != 0)) {
                            final Line man = this.position.slots[0][fIndex];
                            if ((man.getFirst().next() != null) &&
                                    (BoardTables.ranks[((Spp) man.getFirst().next().value).gIndex] ==
                                    			3) &&
                                    	(this.position.counts[0] > 0) &&
                                    	(!man.isActive()) &&
                                    	(sameRank || (request.color == 0) ||
                                    			(BoardTables.ranks[kingStartSquare] != 3) ||
                                    			(kingStartSquare != otherKingStartSquare))) {

                                final Cell source = this.position.state.cells.cellAt(0, fIndex);
                                addSink(source, (PssState) source.first().value, sq);
                            }
                        }
                    }
                    else if (BoardTables.ranks[sq] == 5) {
                        final int fIndex = Encoding.pawnIndexByFile[BoardTables.files[sq]];
                        final Line man = this.position.slots[1][fIndex];
                        if ((fIndex != fIndexToAvoid) && (levelToAvoid != 1) &&
                                (man.getFirst().next() != null) &&
                                (BoardTables.ranks[((Spp) man.getFirst().next().value).gIndex]
                                				== 4) && (this.position.counts[1] > 0) &&
                                (!man.isActive()) &&
                                (sameRank || (request.color == 1) ||
                                		(BoardTables.ranks[kingStartSquare] != 4) ||
                                		(kingStartSquare != otherKingStartSquare))) {

                            final Cell source = this.position.state.cells.cellAt(1, fIndex);
                            addSink(source, (PssState) source.first().value, sq);
                        }
                    }
                }

				// Every one of the 16 slots on both levels is scanned. The level's count is the
				// distance budget searchLimit for detours through sq.
				for (int level = 0; level <= 1; level++) {
					final int searchLimit = this.position.counts[level];

                    MENS:
                       for (int fIndex = 0; fIndex <= 0xf; fIndex++) {

                           // Skips the request's own interceptor slot; this applies only when the
                           // request has a chain.
                           if ((fIndex == fIndexOfFirst) && (level == levelToAvoid)) continue MENS;
                           // Slot 0 is never taken on the level equal to the king's colour. It is
                           // also skipped when sq is on or next to both king start squares.
                           if (fIndex == 0) {
                               if (level == request.color) continue MENS;
                               final boolean awayFromKing = (sq != kingStartSquare)
                                       && ((BoardTables.neighbors[kingStartSquare] & (1L << sq)) == 0L);
                               final boolean awayFromOtherKing = (sq != otherKingStartSquare)
                                       && ((BoardTables.neighbors[otherKingStartSquare] & (1L << sq)) == 0L);
                               if (!awayFromKing && !awayFromOtherKing) continue MENS;
                           }
                           final int manType = Encoding.typeByCode[this.position.slots[level][fIndex].getLow()];
                           // On the king's own level every type passes the filter. On the other
                           // level: type 2 is excluded, type 3 is excluded when sameRank, type 4
                           // when not sameRank, and when cage equals the colour's castle flag only
                           // type 3 can pass. Example: other level, sameRank false, cage not the
                           // flag lets type 3 through but not types 2 or 4.
                           if ((level == request.color) || (manType != 2) &&
                                   (!((request.cage == SquareIndex.castleFlags[request.color]) && (manType != 3))) &&
                                    (!(sameRank && (manType == 3))) &&
                                    (!((!sameRank) && (manType == 4)))) {
                               // On the king's own level with cage equal to the castle flag, type
                               // 4 is skipped when kindAt at square 21 (level 1) or 18 (level 0)
                               // is 0.
                               if ((request.cage == SquareIndex.castleFlags[request.color]) && (level == request.color)
                            		   && (manType == 4)
                            		   	&& (this.position.context.context.board.kindAt[
                            		   	       (level == 1) ? 21 : 18] == 0)) continue MENS;

                               final Line slot = this.position.slots[level][fIndex];

                               Link check;
                               // Slots with fIndex 8 or more start from marker and are skipped
                               // without one; lower slots start from the first link.
                               if (fIndex >= 8) {
                                   if (slot.marker == null) continue MENS;
                                   check = slot.marker;
                               }
                               else check = slot.getFirst();
                               final AttackPosition board = this.position.generators[level].boards[manType];

                               // Walks the links up to, but not including, getSecond(); only
                               // vertices with a chain are detour candidates.
                               for (; check != slot.getSecond(); check = check.next()) {
                                   if (((Spp) check.value).chain != null) {
                                       // A vertex already on sq is skipped unless its flags have
                                       // bit value 2 set.
                                       if ((((Spp) check.value).gIndex == sq) && ((((Spp) check.value).flags & 2) == 0))
                                    	   continue;

                                       // The first link is used only when the slot's low code is
                                       // not 24, 25, 30 or 31; later links are always used.
                                       if ((check.prev() != null) || ((slot.getLow() != 24) &&
                                    		   	(slot.getLow() != 25) && (slot.getLow() != 30) &&
                                    		   	(slot.getLow() != 31))) {
                                           // Relies on a later chained vertex following check; q
                                           // becomes the detour's target.
                                           Link q = check.next();
                                           while (((Spp) q.value).chain == null)
                                        	   q = q.next();
                                           final int targetSquare = ((Spp) q.value).gIndex;

                                           // foradFlow is the extra length of going check to sq to
                                           // target over the direct cost. Example: distances 2 and
                                           // 3 with cost 4 give 1, which is accepted when
                                           // searchLimit is at least 1. Flag bit 2 on either end
                                           // accepts the detour regardless.
                                           final int cost = ((Spp) check.value).distanceTo((Spp) q.value);
                                           final int foradFlow = board.distances[((Spp) check.value).gIndex][sq]
                                                + board.distances[sq][targetSquare] - cost;

                                           if ((foradFlow <= searchLimit) || ((((Spp) check.value).flags & 2) != 0)
                                        		   || ((((Spp) q.value).flags & 2) != 0))
                                               addSink(this.position.state.cells.cellAt(level, fIndex),
                                            		   ((Spp) check.value).chain, sq);
                                   }}
                               }
                               // After the loop, check is slot.getSecond(). Its round trip to sq
                               // and back is summed: for example, 2 + 2 is accepted when
                               // searchLimit is at least 4. The sink then uses the cell's last
                               // state.
                               if ((((Spp) check.value).hIndex >= 0) || (((Spp) check.value).kind
                                            == 2) || (check.prev() == null)) {
                                   final int bonus = board.distances[((Spp) check.value).gIndex][sq]
                                               + board.distances[sq][((Spp) check.value).gIndex];
                                   if (bonus <= searchLimit) {
                                       final Cell source = this.position.state.cells.cellAt(level, fIndex);
                                       addSink(source, (PssState) source.last().value, sq);
                                   }
                               }}
                       }
				}
           }

        // request.fIndex is -1 when no lastSpp was given. flag records whether this call collected
        // no sinks.
        if (request.fIndex >= 0) {
        	final boolean flag = (this.base == this.top);
        	// The top artifact's mask, or 0 when the stack is empty; the new artifact ORs in this
        	// request's square mask.
        	final long timeStamp = search.getTimeStamp();

            // Without a chain, the interceptor's state must first be built, so a pooled sink is
            // emitted. With a chain, the artifact is pushed, the engine runs at once, and the
            // artifact is popped.
            if (request.chain == null) {
                final AdditionalLandmarkSquareRequest sink = this.frames.state.sinkPool.acquire();
                sink.set(request.level, request.fIndex, request.chainEnd, request.gIndex);
                emit(request, sink, timeStamp, flag);
            }
            else {
            	final CheckProtectionArtifact artifact = new CheckProtectionArtifact(request, request.level,
            		request.fIndex, request.chain, flag,
            		timeStamp | requestMask(request));
            	this.search.addArtifact(artifact);
            	this.frames.engine.run();
				this.search.removeLastArtifact();
            }
        }
        else {	// No fixed interceptor: emit every collected sink,
        		// restoring the level counts after each one.
        	final long timeStamp = search.getTimeStamp();
        	// Counts are captured before the loop and written back after each emit call;
        	// position.flag is set before the first one.
        	if (this.base < this.top) {
    			final CageCounts counts = new CageCounts();
    			counts.set(this.position.counts[0], this.position.counts[1]);
            	this.position.flag = true;
            	final AdditionalLandmarkSquareRequest sink = this.frames.state.sinkPool.acquire();

                // The single pooled sink is refilled for each collected entry, and only the first
                // square of each entry is passed on.
                for (int index = this.base; index < this.top; index++) {
                    final AdditionalLandmarkSquareRequest move = this.sinks[index];
					sink.set(move.color, move.cellIndex, move.anchor, move.squares.get(0));
                    emit(request, sink, timeStamp, true);
                    counts.apply(this.position);
            	}
            }
        }
        this.base = savedBase;
        this.top = savedTop;
	}

	/**
	 * Appends at top and doubles the pool when it is full. Example: with 80 entries, the 81st sink
	 * grows the pool to 160, and fresh objects fill the new slots.
	 */
	private void addSink(Cell cell, PssState pss, int sq) {
		if (this.top == this.sinks.length) {
			final int oldLength = this.sinks.length;
			this.sinks = Arrays.copyOf(this.sinks, oldLength * 2);
			for (int i = oldLength; i < this.sinks.length; i++) {
				this.sinks[i] = new AdditionalLandmarkSquareRequest();
			}
		}
    	final AdditionalLandmarkSquareRequest move = this.sinks[this.top++];
		move.set(cell.getLevel(), cell.getFIndex(), pss, sq);
	}

	// Deferred: the artifact is built when the frame stack runs the task.
	private void emit(final CheckProtectionRequest request, final AdditionalLandmarkSquareRequest sink,
			final long timeStamp, final boolean flag) {
		this.frames.runSearch(() -> {
            	// The state is looked up when the task runs. The push and pop around engine.run
            	// keep the artifact stack in step with nesting.
            	final PssState position = Move.findAddPss(sink, CheckProtectionExpander.this.position.state.cells);
            	final CheckProtectionArtifact artifact = new CheckProtectionArtifact(request, sink.color,
            		sink.cellIndex, position, flag, timeStamp | requestMask(request));
            	search.addArtifact(artifact);
            	frames.engine.run();
				search.removeLastArtifact();
		});
	}

    /**
     * Bit set of both king start squares plus, when they differ, the squares between them.
     * Example: equal squares s give only 1L << s.
     */
    private static long requestMask(CheckProtectionRequest request) {
    	return (request.kingStartPss.sequence == request.otherStartPss.sequence) ?
    			(1L << request.kingStartPss.sequence) :
    			(BetweenMasks.masks[request.kingStartPss.sequence][request.otherStartPss.sequence]
    				| (1L << request.kingStartPss.sequence) | (1L << request.otherStartPss.sequence));
    }

}
