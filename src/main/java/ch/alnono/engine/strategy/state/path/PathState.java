/*
 * Read and update access to one path state and its chain of step nodes. StrategyData.fromSource
 * reads getVMt, getDepth, isMarked, getSquare, both lengths and the chain from getFirst, while
 * PathData.applyTo casts it to SimplePath or PawnPath.
 */
package ch.alnono.engine.strategy.state.path;

import ch.alnono.commons.indexed.Node;

import java.io.Serializable;

public interface PathState extends Serializable {

    int getSquare();

    int getVMt();

    int getSign();

    int getDepth();

    boolean isMarked();

    boolean isOpen();

    boolean isReady();

    int getMaxLength();

    int getLength();

    Node getFirst();

    Node getLast();

    Node extendTo(Node from, int right, int vMt);

    void setFirst(Node first, int countA);

    void setState(int state);

    void reset();

    void markDone();

    void finish();

    @Override
    String toString();
}
