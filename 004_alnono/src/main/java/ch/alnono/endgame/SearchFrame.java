/*
 * Record for one search step: node, chain link, depth, two masks.
 */
package ch.alnono.endgame;

import ch.alnono.commons.collections.Node;
import ch.alnono.core.search.base.model.SearchNode;

final class SearchFrame {
	SearchNode node;
	Node link;
	int depth;
	long[] masks = new long[2];
}
