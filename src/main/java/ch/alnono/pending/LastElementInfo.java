/*
 * A poolable record of an mt index, a reference to a list Node, two counters and a slot number.
 * copyTo fills another instance field by field. Equality compares all five fields, while the hash
 * and text form leave slot out.
 */
package ch.alnono.pending;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.Node;

public final class LastElementInfo implements Copyable {
    public int mtIndex;
    
    public Node lastElement;
    
    public int mMax;
    
    public int mCount;
    
    public int slot;
    
    @Override
    public final int hashCode() {
        final int l = 31;
        int h = 1;
        
        // slot is left out of the hash although equals compares it, which keeps equal objects on
        // equal hashes.
        h = l * h + (lastElement == null ? 0 : lastElement.hashCode());
        h = l * h + mtIndex;
        h = l * h + mCount;
        h = l * h + mMax;
        return h;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LastElementInfo other = (LastElementInfo) obj;
        if (lastElement == null) {
            if (other.lastElement != null) {
                return false;
            }
        } else if (!lastElement.equals(other.lastElement)) {
            return false;
        }
        if (mtIndex != other.mtIndex) {
            return false;
        }
        if (mCount != other.mCount) {
            return false;
        }
        if (mMax != other.mMax) {
            return false;
        }
        if (slot != other.slot) {
            return false;
        }
        return true;
    }
    
    @Override
    public final String toString() {
        return "PLastElementInfo [mt=" + mtIndex + ", lpe=" + lastElement + ", mM=" + mMax + ", mC=" + mCount + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        
    }
    
    @Override
    public final void copyTo(Copyable out) {
        // out must be a LastElementInfo or the cast throws. lastElement is copied as a reference,
        // so both records then point at the same Node.
        LastElementInfo i = (LastElementInfo) out;
        i.mtIndex = mtIndex;
        i.lastElement = lastElement;
        i.mMax = mMax;
        i.mCount = mCount;
        i.slot = slot;
    }
}
