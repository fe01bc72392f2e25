/*
 * Groups a CoefficientCoder, a list node and a from/to integer pair.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Node;
import ch.alnono.solver.graph.CoefficientCoder;

final class PendingEntry
{
    CoefficientCoder owner;
    Node node;
    int from;
    int to;
}
