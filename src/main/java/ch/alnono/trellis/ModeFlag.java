/*
 * Immutable single boolean that TorrentEngine hands to both its SplitChoosers as their idle flag.
 */
package ch.alnono.trellis;

public final class ModeFlag {
   public final boolean enabled;

   public ModeFlag(boolean enabled) {
      this.enabled = enabled;
   }
}
