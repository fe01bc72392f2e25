/*
 * Lists sixteen piece names, one per piece index, from king to hPawn.
 */
package ch.alnono.commons.moves;

public interface PieceNames {
  String[] names = { "king", "queen", "aRook", "hRook", "cBishop", "fBishop", "bKnight",
      "gKnight", "aPawn", "bPawn", "cPawn", "dPawn", "ePawn", "fPawn", "gPawn", "hPawn" };
}
