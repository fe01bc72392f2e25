package ch.alnono.pss.state;

public abstract class PathStep {
	// square
	public int sequence;
	// 0 = negative, 1 = open, otherwise positive
	public int sign;
	public int vMt;
}
