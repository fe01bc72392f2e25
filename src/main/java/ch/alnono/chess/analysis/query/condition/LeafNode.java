/*
 * Wraps a single Token as a leaf of the query tree that can be negated and printed as the token
 * with an optional NOT prefix; evaluating it directly throws.
 */
package ch.alnono.chess.analysis.query.condition;

import ch.alnono.chess.analysis.query.Condition;

public final class LeafNode implements Node {
    public final Token token;
    private      boolean    negated;

    public LeafNode( Token token ) {
        this.token = token;
    }

    public final boolean isNegated() {
        return this.negated;
    }

    public final void negate() {
        this.negated = true;
    }

    public final int getKind() {
        return LEAF_NODE;
    }

    public final String toString() {
        return (this.negated ? "NOT " : "") + this.token;
    }

    public final boolean matches( Condition c ) {
        // An AndNode or OrNode that reaches this leaf while evaluating passes the exception on
        // from its own matches.
        throw new UnsupportedOperationException();
    }
}
