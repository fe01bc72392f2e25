/*
 * Hands out preallocated MoveStack frames in last-in-first-out order; acquire pre-increments
 * depth, so slot 0 is never used, and each acquire needs a matching release.
 */
package ch.alnono.search;

final class FramePool {
    private final MoveStack[] stacks = new MoveStack[50];
    private int depth;

    FramePool() {
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = new MoveStack();
        }
    }

    protected final MoveStack acquire() {
        MoveStack frame = stacks[++depth];
        frame.clear();
        return frame;
    }

    protected final void release() {
        depth--;
    }
}
