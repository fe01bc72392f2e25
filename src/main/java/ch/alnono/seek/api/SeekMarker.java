/*
 * Declares SeekMarker, an interface with no members, so implementing it adds no methods.
 */
package ch.alnono.seek.api;

public interface SeekMarker {
}
