package ch.alnono.commons.indexed.bits;

public enum LogLevel {
    /**
     * ChessUtils.log sends TRACE, and any value it does not list, to trace.
     */
    TRACE, DEBUG, INFO, WARN, ERROR
}
