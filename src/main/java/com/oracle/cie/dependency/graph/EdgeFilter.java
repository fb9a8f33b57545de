package com.oracle.cie.dependency.graph;

import java.util.List;

/**
 * Chooses which edges of a vertex a traversal follows.
 */
public interface EdgeFilter<VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>,
    G extends DirectedGraph<VK, V, EK, E>> {

    /**
     * @return the edges to follow out of {@code edges}, the edges of {@code source}
     */
    List<E> filter(G graph, V source, List<E> edges);
}
