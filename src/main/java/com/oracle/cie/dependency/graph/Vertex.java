package com.oracle.cie.dependency.graph;

/**
 * A vertex of a {@link DirectedGraph}, identified by its key.
 */
public interface Vertex<VK> {
    VK getKey();
}
