package ch.alnono.flow.solver;

import ch.alnono.flow.graph.Vertex;

/**
 * The four vertices of one side that are handled together as a unit.
 */
final class NodeQuad {

    Vertex nodeOne;
    Vertex nodeTwo;
    Vertex nodeThree;
    Vertex nodeFour;
}
