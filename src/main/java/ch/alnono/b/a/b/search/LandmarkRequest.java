/*
 * Start and end square of one queued fixed path edge.
 */
package ch.alnono.b.a.b.search;

public final class LandmarkRequest {
    public int from;
    public int to;
}
