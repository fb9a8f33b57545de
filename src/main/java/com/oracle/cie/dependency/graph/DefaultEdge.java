/*
 * Holds a directed edge's source, destination and key exactly as given, with no checks or copying.
 */
package com.oracle.cie.dependency.graph;

/**
 * A directed edge that holds its source, destination and key.
 */
public class DefaultEdge<V, EK> implements DirectedEdge<V, EK> {
    private V _source;
    private V _dest;
    private EK _key;

    public DefaultEdge(V source, V dest, EK key) {
        _source = source;
        _dest = dest;
        _key = key;
    }

    @Override
    public V getSource() {
        return _source;
    }

    @Override
    public V getDest() {
        return _dest;
    }

    @Override
    public EK getKey() {
        return _key;
    }

    @Override
    public String toString() {
        // Renders an edge with source a, key k and destination b as "a -k-> b".
        return _source + " -" + _key + "-> " + _dest;
    }
}
