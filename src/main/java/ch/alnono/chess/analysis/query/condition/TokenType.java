/*
 * Kinds of query token: the AND, OR and NOT operators, the opening and closing brackets, and Leaf
 * for any other text.
 */
package ch.alnono.chess.analysis.query.condition;

public enum TokenType {
    And,
    Or,
    Not,
    InBracket,
    OutBracket,
    Leaf;

    static {
        final TokenType[] values = new TokenType[]{And, Or, Not, InBracket, OutBracket, Leaf};
    }
}
