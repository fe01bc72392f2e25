package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Walker;

/**
 * Holds a start and end index with the Walker and links they belong to.
 */
final class Candidate {

    int start, end;
    Walker source;
    Link links;
}
