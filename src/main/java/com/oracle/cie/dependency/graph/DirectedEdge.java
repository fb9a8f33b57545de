package com.oracle.cie.dependency.graph;

/**
 * An edge of a {@link DirectedGraph}, going from its source to its destination.
 */
public interface DirectedEdge<V, EK> {
    V getSource();

    V getDest();

    EK getKey();
}
