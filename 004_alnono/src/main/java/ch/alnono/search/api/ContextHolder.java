/*
 * Gives callers the one SearchContext a holder exposes, through a single getter.
 */
package ch.alnono.search.api;

public interface ContextHolder {
    SearchContext getContext();
}
