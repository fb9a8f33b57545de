package com.oracle.cie.dependency.graph;

/**
 * Visits the vertices of a graph, each reached through an edge.
 */
public interface GraphVisitor<VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>,
    G extends DirectedGraph<VK, V, EK, E>> {

    /**
     * Called once before the traversal starts.
     */
    void preOp(G graph);

    /**
     * Called for a vertex reached through the edge, null for the start vertex.
     * @return {@code true} to go on from the vertex
     */
    boolean visit(E edge, V vertex);

    /**
     * Called once after the traversal ends.
     */
    void postOp(G graph);
}
