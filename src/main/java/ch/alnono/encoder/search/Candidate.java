/*
 * Groups a mask, flags, a line and a link.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Link;
import ch.alnono.b.a.b.search2.Line;

final class Candidate {

    int mask, flags;
    Line track;
    Link head;
}
