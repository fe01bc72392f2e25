package ch.alnono.solver.graph;

import ch.alnono.commons.indexed.Node;
import ch.alnono.search.graph.Spp;

/**
 * The route of one piece: a list of nodes (the first one is where the piece starts), the piece
 * index, the track (the index of the route it ends on, -1 for none) and the side (level).
 * The callers name the accessors in several ways; the defaults hand on to the first ones.
 */
public interface CoefficientCoder {

    void reset(int index, int track, boolean locked);

    boolean isLocked();

    int getLevel();

    void setLevel(int value);

    int getIndex();

    int getTrack();

    Node<Spp> getFirst();

    Node<Spp> getLast();

    ProbabilityState getLinks();

    void appendTo(StringBuilder sb);

    default Node<Spp> head() {
        return getFirst();
    }

    default Node<Spp> first() {
        return getFirst();
    }

    default Node<Spp> firstNode() {
        return getFirst();
    }

    default Node<Spp> getFirstNode() {
        return getFirst();
    }

    default Node<Spp> getHead() {
        return getFirst();
    }

    default Node<Spp> startNode() {
        return getFirst();
    }

    default Node<Spp> headNode() {
        return getFirst();
    }

    default Node<Spp> firstLink() {
        return getFirst();
    }

    default Node<Spp> getStart() {
        return getFirst();
    }

    default Node<Spp> tail() {
        return getLast();
    }

    default Node<Spp> last() {
        return getLast();
    }

    default Node<Spp> lastNode() {
        return getLast();
    }

    default Node<Spp> endNode() {
        return getLast();
    }

    default Node<Spp> getTail() {
        return getLast();
    }

    default Node<Spp> tailNode() {
        return getLast();
    }

    default Node<Spp> lastLink() {
        return getLast();
    }

    default Node<Spp> getEnd() {
        return getLast();
    }

    default Node<Spp> getSecondNode() {
        return getLast();
    }

    default int pieceIndex() {
        return getIndex();
    }

    default int pieceId() {
        return getIndex();
    }

    default int moveType() {
        return getIndex();
    }

    default int getSymbol() {
        return getIndex();
    }

    default int squareIndex() {
        return getIndex();
    }

    default int getKind() {
        return getIndex();
    }

    default int kind() {
        return getIndex();
    }

    default int code() {
        return getIndex();
    }

    default int getCode() {
        return getIndex();
    }

    default int symbolIndex() {
        return getIndex();
    }

    default int symbolCode() {
        return getIndex();
    }

    default int routeType() {
        return getIndex();
    }

    default int type() {
        return getIndex();
    }

    default int target() {
        return getTrack();
    }

    default int destination() {
        return getTrack();
    }

    default int getTarget() {
        return getTrack();
    }

    default int linkIndex() {
        return getTrack();
    }

    default int opposingIndex() {
        return getTrack();
    }

    default int partner() {
        return getTrack();
    }

    default int tag() {
        return getTrack();
    }

    default int levelIndex() {
        return getTrack();
    }

    default int state() {
        return getTrack();
    }

    default ProbabilityState getNodes() {
        return getLinks();
    }

    default ProbabilityState getState() {
        return getLinks();
    }

    default Node<Spp> node() {
        return getFirst();
    }

    default Node<Spp> start() {
        return getFirst();
    }

    default Node<Spp> getSentinel() {
        return getFirst();
    }

    default Node<Spp> getInEdgePool() {
        return getFirst();
    }

    default Node<Spp> twin() {
        return getLast();
    }

    default Node<Spp> end() {
        return getLast();
    }

    default Node<Spp> getNode() {
        return getLast();
    }

    default Node<Spp> getOutEdgePool() {
        return getLast();
    }

    default int slot() {
        return getIndex();
    }

    default int getDirection() {
        return getTrack();
    }

    default int blockOffset() {
        return getTrack();
    }

    default int slack() {
        return getTrack();
    }

    default boolean isPaired() {
        return getTrack() != -1;
    }

    default ProbabilityState getLower() {
        return getLinks();
    }

    default ProbabilityState getUpper() {
        return getLinks();
    }

    default int weight() {
        return distance();
    }

    /** Whether the first move of the route is a pawn double step (two ranks on one file). */
    default boolean hasDoubleStep() {
        Node<Spp> first = getFirst();
        Node<Spp> second = first.getNext();
        return second != null && Math.abs(second.value.gIndex - first.value.gIndex) == 2;
    }

    /** Number of moves of the route: the nodes after the first one. */
    default int distance() {
        int n = 0;
        for (Node node = getFirst().getNext(); node != null; node = node.getNext()) {
            n++;
        }
        return n;
    }
}
