package ch.alnono.protection.plan;

import ch.alnono.solver.graph.SppNode;

/**
 * A form which carries a king and a check giving man spps.
 */
public final class CheckProtectionPreRequest {
	/**
	 * Mutable form filled in by the caller before plan() reads it; type indexes strategyNames.
	 */
	public int type;
	public int cage;
	public SppNode kingSpp;
	public SppNode checkingSpp;
	public int priority;

	@Override
	public final String toString() {
		return "CheckProtectionPreRequest{" +
			"type=" + CheckProtectionRequest.strategyNames[type] +
			", cage=" + cage +
			", kingSpp=" + kingSpp +
			", checkingSpp=" + checkingSpp +
			'}';
	}
}
