/*
 * Contract shared by query tree nodes: a kind code, a one-way negation flag and evaluation against
 * a Condition.
 */
package ch.alnono.chess.analysis.query.condition;

import ch.alnono.chess.analysis.query.Condition;

public interface Node {
    int LEAF_NODE = 5;
    int AND_NODE  = 1;
    int OR_NODE   = 2;

    boolean isNegated();
    void negate();
    int getKind();
    boolean matches( Condition c );
}
