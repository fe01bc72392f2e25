/*
 * A pass that also carries a move cost and a capture cost, its position in the array it was cloned
 * from, and a link to the search node that owns it. fromPaths clones an array of passes, and the
 * owning SearchNode constructor then binds each clone through setSearchNode. updateCosts needs
 * that link, because it reads the node's assigned indices, symbols, shape tables and bidType. It
 * recomputes both costs from the node's paths, and when either changes it first stores the old
 * value in a BackFilters slot so that SearchNode.restoreFrom can put it back.
 */
package ch.alnono.search.state;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.distances.BaseDistances;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.RecyclingList;
import ch.alnono.commons.pss.PssOps;
import ch.alnono.search.engine.board.square.SquareNode;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.cache.AbstractPath;

import java.util.Arrays;

public class PathState extends Pass {
    public int moveCost;
    public int captureCost;

    /**
     * Position in the array given to fromPaths, used as the slot in the BackFilters move and
     * capture arrays; SearchNode.restoreFrom writes slot i back to passes[i], so this must equal
     * the pass's position in its node's passes array.
     */
    private final int pathIndex;

    /**
     * Null until setSearchNode runs; updateCosts dereferences it straight away, so the owning node
     * must be bound first.
     */
    private transient SearchNode searchNode;

    /**
     * Private, so instances come only from fromPaths; the costs go to the Pass constructor and are
     * also kept in the mutable fields here, which updateCosts and restoreFrom rewrite.
     */
    private PathState(final int id, final short[] cardIndices, final int moveCost, final int captureCost, final int pathIndex) {
        super(id, cardIndices, moveCost, captureCost);
        this.moveCost = moveCost;
        this.captureCost = captureCost;
        this.pathIndex = pathIndex;
    }

    /**
     * Cloning all paths, each with its own copy of the card indices
     */
    public static PathState[] fromPaths(final Pass[] paths) {
        // The result has the same length and order as the input, so each clone's pathIndex is its
        // own array position.
        final PathState[] res = new PathState[paths.length];
        for (int i = 0; i < paths.length; i++) {
            final int pI = i;
            final Pass prev = paths[pI];
            // The source's mainCount becomes the move cost and its sideCount the capture cost;
            // copying cardIndices keeps later writes to the clone from reaching the source pass.
            res[pI] = new PathState(prev.getSuit(), Arrays.copyOf(prev.cardIndices, prev.cardIndices.length), prev.mainCount, prev.sideCount, pI);
        }
        return res;
    }

    /**
     * @param node the owning search node
     */
    public final void setSearchNode(final SearchNode node) {
        this.searchNode = node;
    }

    /**
     * Update both m and c counts according to the costs of the provided arrays
     *
     * @param paths array of paths
     * @param buffer receives the previous counts before they change, may be null
     */
    public final void updateCosts(final AbstractPath[] paths, final SearchBuffer buffer) {
        // Running totals for the new move and capture cost, summed over every path assigned to the
        // owning node.
        int mI = 0;
        int cI = 0;

        for (int i = 0; i < this.searchNode.assignedIndices.length; i++) {
            final int srcIndex = this.searchNode.assignedIndices[i];
            final AbstractPath path = paths[srcIndex];

            // These asserts check that the cached costA and costB still match a fresh computation;
            // they run only with assertions enabled.
            assert path.costA == path.computeCostA();
            assert path.costB == path.computeHeight();


            final byte vt = super.positions[srcIndex];
            // A negative position means the path has no target symbol, and dstIndex becomes -1.
            final int dstIndex = (vt < 0 ? -1 : this.searchNode.symbols[vt]);

            final RecyclingList<SquareNode> chain = path.chain;
            // Square of the chain's last node, where the path currently ends.
            final int os = chain.tail.value.square;

            // Paths whose rank lies in 290..329 inclusive are priced by walking their chain hop by
            // hop, and their cached costs are not added.
            if (path.rank >= 290 && path.rank <= 329) {
                assert dstIndex != -1;
                assert !path.complete || chain.tail.value.square == dstIndex;

                final PieceAttacks attacks = this.searchNode.shape.position[6];
                int mS = 0;
                int cS = 0;

                // Walks consecutive node pairs; a complete path stops one hop early. For chain
                // A-B-C-D, an incomplete path sums A-B, B-C and C-D, while a complete one sums A-B
                // and B-C and then prices C to the target through the distance table.
                for (Node<SquareNode> n = chain.head; !(n.getNext() == null) && !(path.complete && n.getNext().getNext() == null); n = n.getNext()) {
                    // A next node with vMt -3 or -1 uses the distance and pathCost tables; any
                    // other value uses the pawnDistance and pathCostAlt tables.
                    if (n.getNext().value.vMt == -3 || n.getNext().value.vMt == -1) {
                        mS += attacks.distance[n.value.square][n.getNext().value.square];
                        cS += attacks.pathCost[n.value.square][n.getNext().value.square];
                    } else {
                        mS += attacks.pawnDistance[n.value.square][n.getNext().value.square];
                        cS += attacks.pathCostAlt[n.value.square][n.getNext().value.square];
                    }
                }

                // Distances are stored in the BaseDistances class
                final short cardIndex = super.cardIndices[super.positions[srcIndex]];      // Card index

                final BaseDistances dt = this.searchNode.shape.distanceTables[cardIndex];

                // The same cut as in the loop: for a complete path with a previous node, the final
                // leg starts from the node before the tail.
                final int lastSquare = (path.complete && chain.tail.getPrev() != null ? chain.tail.getPrev().value.square : chain.tail.value.square);

                final byte cSL = dt.captureCounts[lastSquare][dstIndex];

                // Chain cost plus the table cost from lastSquare to the target.
                mI += mS + dt.distances[lastSquare][dstIndex];
                cI += cS + cSL;
            } else {
                // A path with no target adds only its cached costs.
                if (dstIndex != -1) {
                    final short cardIndex = super.cardIndices[super.positions[srcIndex]];      // Card index

                    // Indices below 8 adjust only the move cost; the capture total gets just the
                    // cached costB.
                    if (srcIndex < 8) {
                        if (path.rank != cardIndex) {
                            // When the path's rank differs from the card index, the cost of
                            // computing it for the card replaces the cached costA, added as a
                            // difference.
                            mI += path.compute(cardIndex) - path.costA;
                        }
                        if (os != dstIndex) {
                            final BaseDistances dt = this.searchNode.shape.distanceTables[cardIndex];
                            // A single-node chain (head equals tail) uses distanceForward to the
                            // target; longer chains use the square-to-square table from the
                            // current end.
                            mI += (chain.head == chain.tail ? dt.distanceForward(dstIndex) : dt.distances[os][dstIndex]);
                        }
                    } else {
                        if (path.rank != cardIndex) {
                            mI += path.compute(cardIndex) - path.costA;
                            cI += path.computeCost(cardIndex) - path.costB;
                        }
                        // When the card index equals the source index, the source's own distance
                        // table prices both moves and captures; otherwise an attacks table picked
                        // through PssOps.lengthsB prices moves only.
                        if (cardIndex == srcIndex) {
                            if (os != dstIndex) {
                                final BaseDistances dt = this.searchNode.shape.distanceTables[srcIndex];
                                final int M = dt.distances[os][dstIndex];
                                final int C = dt.captureCounts[os][dstIndex];

                                mI += M;
                                cI += C;
                            }
                        } else if (os != dstIndex) {
                            final int callId = PssOps.lengthsB[cardIndex];

                            final PieceAttacks attacks = this.searchNode.shape.position[callId];
                            final int M = attacks.distance[os][dstIndex];

                            mI += M;
                        }
                    }
                }
                // Cached costs are added for every path outside the rank band, on top of any
                // adjustment above.
                mI += path.costA;
                cI += path.costB;
            }
        }

        final int dMp = mI - this.moveCost;
        final int dCp = cI - this.captureCost;

        // Nothing is saved or written when both totals are unchanged.
        if (dMp != 0 || dCp != 0) {
            //Save the modifications, so they can later be restored
            if (buffer != null) {
                // The saved values go to the buffer slot chosen by the owning node's bidType.
                final int offset = this.searchNode.bidType;

                final BackFilters back = buffer.slot(offset);

                // The getters bind the default arrays, so peekMoveIndices and peekCaptureIndices
                // return non-null afterwards, and restoreFrom takes its full path.
                final int[] moveIndexCopy = back.getMoveIndices();

                // -1 is the reset value, so only the first change after a reset is saved. If the
                // cost goes 5, then 7, then 9, the slot keeps 5, and restoreFrom returns to the
                // value before the earliest change.
                if (moveIndexCopy[this.pathIndex] == -1) {
                    moveIndexCopy[this.pathIndex] = this.moveCost;
                }

                final int[] captureIndexCopy = back.getCaptureIndices();
                if (captureIndexCopy[this.pathIndex] == -1) {
                    captureIndexCopy[this.pathIndex] = this.captureCost;
                }
            }

            this.moveCost = mI;
            this.captureCost = cI;
        }
    }

    /**
     * Adds both costs to the base hash, matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + this.captureCost;
        result = prime * result + this.moveCost;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final PathState other = (PathState) obj;
        // sameFields compares the base Pass fields before the two costs here.
        if (!super.sameFields(other)) {
            return false;
        }
        if (this.captureCost != other.captureCost) {
            return false;
        }
        if (this.moveCost != other.moveCost) {
            return false;
        }
        return true;
    }
}
