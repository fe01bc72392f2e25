package ch.alnono.pss.state;

import ch.alnono.engine.chess.graph.chain.ChainEntry;

/**
 * A step of a piece's path; its fields (sequence, sign, vMt) are those of ChainEntry.
 */
public abstract class PathStep extends ChainEntry {
}
