package com.oracle.cie.dependency;

/**
 * This interface provides hooks to customize OR vertices resolution algorithm.
 * Implementations of this interface will be called by the resolution algorithm
 * when OR-related events occur.
 */
public interface OrResolver {
    /**
     * Called at the beginning of the OR vertex resolution.
     */
    void reset();

    /**
     * The method is called with the {@code candidate} edge being processed
     * for the OR vertex. 
     */
    void addCandidate(TEdge candidate);
    
    /**
     * The method will be called at the end of processing of the OR vertex.
     * @return {@code true} if OR can be resolved
     */
    boolean isResolvable();
    
    /**
     * The method will be called at the end of processing of the OR vertex if
     * {@code isResolvable()} returns {@code true}
     * @return instance of the OR-resolving candidate.
     */    
    TEdge getResolved();
}
