/*
 * Move symbols that split path pattern text, each marked as capturing or not. PathPatternCondition
 * maps its regex matches to kinds here, and findNode and PathToken use the capturing flag.
 */
package ch.alnono.path.condition;

public enum TokenKind
{
  oneMove("-", false),
  oneCapture("x", true),
  oneMoveOrCapture("_", false),
  multipleMovesOrCaptures("__", false),
  multipleMovesOrCapturesThenCapture("_x", true);

  final String symbol;
  final boolean capturing;

  public static TokenKind[] all()
  {
    return TokenKind.values().clone();
  }

  TokenKind(String symbol, boolean capturing)
  {
    this.symbol = symbol;
    this.capturing = capturing;
  }

  /**
   * Returns null for an unknown symbol. The tokenizer passes only regex matches, each of which
   * equals one of the symbols.
   */
  public static TokenKind fromSymbol(String symbol)
  {
    for (TokenKind kind : all())
    {
      if (kind.symbol.equals(symbol))
      {
        return kind;
      }
    }
    return null;
  }
}
