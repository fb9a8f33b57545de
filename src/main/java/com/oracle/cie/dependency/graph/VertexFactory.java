package com.oracle.cie.dependency.graph;

/**
 * Creates the vertices of a {@link DirectedGraph} from their keys.
 */
public interface VertexFactory<VK, V extends Vertex<VK>> {
    V createVertex(VK key);
}
