package ch.alnono.search.pss.model.state;

import ch.alnono.pss.state.Cell;

/**
 * A piece path as the search nodes implement it.
 */
public interface Element extends Cell {
}
