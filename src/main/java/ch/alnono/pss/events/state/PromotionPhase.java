/*
 * Shared constant table of four promotion phase names, indexed 0 to 3.
 */
package ch.alnono.pss.events.state;

public interface PromotionPhase {
  static final String[] PHASE_NAMES = new String[] {"","possiblyPromoting","promoting","promotionDone"};
}
