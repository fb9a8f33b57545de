package com.oracle.cie.dependency;

import com.oracle.cie.dependency.dao.Dependency;

/**
 * Used by the user to link graph vertices to specific objects it creates the graph from.
 */
public interface DependencyHolder {
    Dependency getDependency();
}
