package ch.alnono.flow.solver;

import ch.alnono.solver.core.model.graph.arcs.Arc2;

/**
 * The four vertices of one side that are handled together as a unit.
 */
final class NodeQuad {

    Arc2 nodeOne;
    Arc2 nodeTwo;
    Arc2 nodeThree;
    Arc2 nodeFour;
}
