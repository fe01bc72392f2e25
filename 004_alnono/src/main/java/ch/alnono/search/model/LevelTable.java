/*
 * Fixed 255-slot arrays of InEdge and OutEdge references, plus one count field that callers
 * maintain.
 */
package ch.alnono.search.model;

import ch.alnono.flow.network.InEdge;
import ch.alnono.flow.network.OutEdge;

public final class LevelTable {
    public InEdge[] edges = new InEdge[255];
    public OutEdge[] nodes = new OutEdge[255];
    public int count;
}
