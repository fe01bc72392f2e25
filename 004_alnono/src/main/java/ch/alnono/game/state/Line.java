/*
 * Value object for an index below 16 and a list of cells. Equality, hashing and ordering are all
 * taken over both fields, and accept copies the object into a reused instance.
 */
package ch.alnono.game.state;

import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.collections.Item;

import java.util.Arrays;

public final class Line implements Item, Comparable {

  public int index;
  public int[] cells;

  public Line() {
  }

  Line(int index, int[] cells) {
    assert (index <= 15);
    this.index = index;
    this.cells = cells;
  }

  public final String toString() {
    // toString and compareTo need cells to be set; the no-argument constructor leaves it null.
    var lt = (DirectionTable.symbols[0][index]).type;
    var result = new StringBuilder(lt.toString());
    for (var cell : this.cells) {
      result.append("x");
      result.append(Tables.squareName(cell));
    }
    return result.toString();
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int r = 1;
    r = prime * r + Arrays.hashCode(cells);
    r = prime * r + index;
    return r;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Line other = (Line) obj;
    if (!Arrays.equals(cells, other.cells))
      return false;
    if (index != other.index)
      return false;
    return true;
  }

  @Override
  public final int compareTo(Object o) {
    var other = (Line) o;
    final var self = this;
    // Orders by index, then by cell count, then cell by cell, returning only the sign. Equal lines
    // compare as 0, which matches equals.
    int result = self.index - other.index;
    if (result != 0)
      return result > 0 ? 1 : -1;
    result = self.cells.length - other.cells.length;
    if (result != 0)
      return result > 0 ? 1 : -1;
    for (int i = 0; i < self.cells.length; i++) {
      result = self.cells[i] - other.cells[i];
      if (result != 0)
        return result > 0 ? 1 : -1;
    }
    return result;
  }

  @Override
  public final void accept(Item item) {
    Line other = (Line) item;
    final var self = this;
    other.index = self.index;
    // The target receives its own copy, so later writes to this cells array do not reach it.
    other.cells = Arrays.copyOf(self.cells, self.cells.length);
  }

}
