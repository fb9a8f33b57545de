package com.oracle.cie.dependency.graph;

/**
 * Creates the edges of a {@link DirectedGraph}.
 */
public interface EdgeFactory<EK, V, E> {
    E createEdge(V source, V destination, EK key);
}
