package ch.alnono.search.pss.solver.visit;

/**
 * Visits the nodes of a piece path (Node.visit takes one; the nodes of this program do not accept
 * visitors).
 */
public interface PssVisitor {
}
