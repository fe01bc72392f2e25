/*
 * Contract for one search cell: linking by block and column, index, count, fullness, primary and
 * secondary nodes, its NodeQueue, depth and a mark.
 */
package ch.alnono.search.model;

import ch.alnono.commons.collections.Node;

/**
 * Поисковый узел.
 */
public interface SearchNode {
    void setLink(int block, int column, boolean upwards);

    int getIndex();

    int getCount();

    boolean isFull();

    Node getPrimary();

    Node getSecondary();

    NodeQueue getHead();

    int getDepth();

    void setMark(int value);
}
