package com.oracle.cie.dependency.event;

/**
 * Listens to the state changes of a vertex key, see {@link com.oracle.cie.dependency.VKey#addListener}.
 */
public interface VertexListener {
    void stateChanged(VertexStateChangeEvent event);
}
