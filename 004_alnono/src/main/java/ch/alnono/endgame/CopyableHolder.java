package ch.alnono.endgame;

import ch.alnono.commons.collections.Item;
import ch.alnono.flow.network.Vertex;
import org.eclipse.scout.rt.platform.holders.Holder;

/**
 * Holder of a vertex whose value can be copied into another holder.
 */
public final class CopyableHolder extends Holder<Vertex> implements Item {

    /**
     * Copies this holder's vertex into the source, so data flows opposite to the parameter name; a
     * non-CopyableHolder argument throws ClassCastException.
     */
    @Override
    public final void accept(Item source) {
        ((CopyableHolder) source).setValue(this.getValue());
    }
}
