package com.oracle.cie.dependency.graph;

/**
 * Visits the vertices of a graph before and after the vertices reached from them.
 */
public interface GraphPrePostVisitor<VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>,
    G extends DirectedGraph<VK, V, EK, E>> {

    /**
     * Called once before the traversal starts.
     */
    void preOp(G graph);

    /**
     * Called when the vertex is reached through the edge, null for the start vertex.
     * @return {@code true} to go on from the vertex
     */
    boolean preVisit(E edge, V vertex);

    /**
     * Called after every {@link #preVisit}, once the traversal is done with the vertex.
     */
    void postVisit(E edge, V vertex);

    /**
     * Called once after the traversal ends.
     */
    void postOp(G graph);
}
