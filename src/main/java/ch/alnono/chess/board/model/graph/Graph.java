package ch.alnono.chess.board.model.graph;

import ch.alnono.pss.state.Cell;

import java.util.List;

/**
 * A strategy: the path of each of the 16 pieces of both sides ([side][slot]).
 */
public interface Graph {

    /**
     * The only abstract accessor. The five defaults below all delegate here, so overriding one of
     * them makes it differ from the others.
     */
    Cell getCell(int side, int slot);

    default Cell cellAt(int side, int slot) {
        return getCell(side, slot);
    }

    default Cell cell(int side, int slot) {
        return getCell(side, slot);
    }

    default Cell getPath(int side, int slot) {
        return getCell(side, slot);
    }

    default Cell get(int side, int slot) {
        return getCell(side, slot);
    }

    default Cell tryLink(int side, int slot) {
        return getCell(side, slot);
    }

    /** An independent copy. */
    Graph copy();

    /** The problem the strategy is for. */
    Object getMetadata();

    /** What the strategy is rooted in: the problem. */
    default Object getRoot() {
        return getMetadata();
    }

    /** The paths of all pieces. */
    String describe();

    /** The paths of one side, in lines of at most width characters. */
    List<String> describeSide(int side, int width);

    /** The paths of one side as one text, its lines (of at most width characters) joined. */
    default String describe(int side, int width) {
        // Lines are joined with a newline plus five spaces, so lines "a" and "b" give "a\n     b".
        // Each continuation line can therefore run up to width + 5 characters.
        return String.join("\n     ", describeSide(side, width));
    }
}
