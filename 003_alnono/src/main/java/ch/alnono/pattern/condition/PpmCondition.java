package ch.alnono.pattern.condition;

import ch.alnono.protection.plan.ProtectionPattern;

/**
 * A condition that a protection pattern has to satisfy.
 */
public abstract class PpmCondition
{
    /**
     * Returns true when the given protection pattern satisfies this condition; a null pattern is
     * not handled here.
     */
    public abstract boolean matches(ProtectionPattern ppm);
}
