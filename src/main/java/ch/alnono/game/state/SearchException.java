/*
 * Unchecked exception for the search, with or without a message.
 */
package ch.alnono.game.state;

public final class SearchException extends RuntimeException {

  public SearchException() {
    super();
  }

  public SearchException(String message) {
    super(message);
  }
}
