/*
 * Combines child nodes with AND. matches tests the children in list order and stops at the first
 * one that fails, and the negated flag inverts the final answer. toString prints the children
 * joined by AND inside brackets, with a NOT prefix when negated.
 */
package ch.alnono.chess.analysis.query.condition;

import ch.alnono.chess.analysis.query.Condition;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class AndNode implements Node {
    /**
     * Raw list: matches casts each element to Node, so anything else fails with ClassCastException
     * when it is evaluated.
     */
    private final List children;
    private       boolean       negated;

    public AndNode( ArrayList arr ) {
        this.children = arr;
    }

    public final int getKind() {
        return AND_NODE;
    }

    public final boolean isNegated() {
        return this.negated;
    }

    public final void negate() {
        this.negated = true;
    }

    public final String toString() {
        return ( this.negated ? "NOT " : "" ) + "(" + (String) children.stream().map(Object::toString).collect(Collectors.joining(" AND ")) + ")";
    }

    public final boolean matches( Condition c ) {
        int i = 0;
        while ( true ) {
            if(i >= children.size()) {
                break;
            }

            if(((Node)children.get(i)).matches(c)) {
                ++i;
            } else {
                // One failing child decides the outcome, so later children are never evaluated;
                // under negation that failure yields true.
                return this.negated;
            }
        }

        // Reached only when every child matched, which includes an empty list, so no children
        // means true before negation.
        return !this.negated;
    }
}
