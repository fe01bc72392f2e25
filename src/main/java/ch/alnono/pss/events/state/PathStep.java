package ch.alnono.pss.events.state;

public abstract class PathStep {
  public int sq;
  public int vmt;
  public int polarity;
}
