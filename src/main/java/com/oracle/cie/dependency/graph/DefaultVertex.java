package com.oracle.cie.dependency.graph;

/**
 * A vertex that holds its key; its text is the key's text.
 */
public class DefaultVertex<VK> implements Vertex<VK> {
    private VK _key;

    public DefaultVertex(VK key) {
        _key = key;
    }

    @Override
    public VK getKey() {
        return _key;
    }

    public void setKey(VK key) {
        _key = key;
    }

    @Override
    public String toString() {
        return String.valueOf(_key);
    }
}
