/*
 * Mutable holder exposing one PssProvider value as a public field.
 */
package ch.alnono.endgame;

import ch.alnono.pss.events.source.PssProvider;

public final class ResultHolder {

    public PssProvider value;

}
