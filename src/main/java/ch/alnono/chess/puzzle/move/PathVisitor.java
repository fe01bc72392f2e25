package ch.alnono.chess.puzzle.move;

import ch.alnono.chess.castling.MoveListener;
import ch.alnono.commons.lists.Link;
import ch.alnono.search.node.Node;

/**
 * Hands a fixed piece's path whose rule is a combined castling code over to the castling mover:
 * for each castling it applies, the path is tried from the link the search stopped at, link by
 * link, as the search does for any other path.
 */
final class PathVisitor implements MoveListener {

    private final AssassinMoveGenerator owner;
    /** The path and the link the search stopped at; set before each hand-over. */
    Node node;
    Link link;

    PathVisitor(AssassinMoveGenerator owner) {
        this.owner = owner;
    }

    @Override
    public void onMove() {
        // This walks a local copy, so the link field still holds the start link afterwards.
        Link l = link;
        // The start link is tried before next() is read, so link must not be null here.
        do {
            owner.generateForPath(node, l, 0);
        } while ((l = l.next()) != null);
    }
}
