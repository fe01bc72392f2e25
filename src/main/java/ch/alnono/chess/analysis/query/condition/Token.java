/*
 * Pairs a TokenType with its source text. toString prints a fixed keyword or bracket for the
 * operator and bracket types and returns the text only for other types, so any text stored on an
 * operator token is never shown.
 */
package ch.alnono.chess.analysis.query.condition;

public final class Token {
    public final TokenType type;
    public final String    text;

    public Token( TokenType type, String text ) {
        this.type = type;
        this.text = text;
    }

    public final String toString() {
        if ( this.type == TokenType.And )
            return "AND";
        else if ( type == TokenType.Or )
            return "OR";
        else if ( type == TokenType.Not )
            return "NOT";
        else if ( type == TokenType.InBracket )
            return "(";
        else if ( type == TokenType.OutBracket )
            return ")";
        else
            return text;
    }
}
