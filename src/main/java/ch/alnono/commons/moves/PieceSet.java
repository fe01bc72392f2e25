/*
 * Keeps piece indices as bits of one int and renders them as text.
 */
package ch.alnono.commons.moves;

public final class PieceSet {  // Bit set over the 16 piece indices
  public int bits;

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    // Reads bits 0 to 15 only, through the color 0 symbols.
    for (int ps = 0; ps <= 0xf; ps++)
      if ((bits & 1 << ps) != 0)
        builder.append(PieceTable.pieces[0][ps].plain());
    return "MT [" + builder.toString() + "]";
  }
}
