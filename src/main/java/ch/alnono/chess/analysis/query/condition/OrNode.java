/*
 * Combines child nodes with OR. matches tests the children in list order and returns at the first
 * one that matches, and the negated flag inverts the final answer. toString prints the children
 * joined by OR inside brackets, with a NOT prefix when negated.
 */
package ch.alnono.chess.analysis.query.condition;

import ch.alnono.chess.analysis.query.Condition;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class OrNode implements Node {
    private final List children;
    private       boolean negated;

    public OrNode( ArrayList children ) {
        this.children = children;
    }

    public final int getKind() {
        return OR_NODE;
    }

    public final boolean isNegated() {
        return this.negated;
    }

    public final void negate() {
        this.negated = true;
    }

    public final String toString() {
        return ( this.negated ? "NOT " : "" ) + "(" + (String) this.children.stream().map(c -> c.toString()).collect(Collectors.joining(" OR ")) + ")";
    }

    public final boolean matches( Condition c ) {
        int i = 0;
        while ( true ) {
            if(i >= children.size()) {
                break;
            }

            // A child that does not match only moves the scan on; a match ends it at once, so
            // later children are never evaluated.
            if(!((Node)children.get(i)).matches(c)) {
                ++i;
            } else {
                return !this.negated;
            }
        }

        // Reached only when no child matched, which includes an empty list, so no children means
        // false before negation.
        return this.negated;
    }
}
