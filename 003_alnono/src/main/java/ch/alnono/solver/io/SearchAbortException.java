package ch.alnono.solver.io;

/**
 * Unchecked exception with no members of its own.
 */
public final class SearchAbortException extends RuntimeException
{
}
