/*
 * Stand-in for Oracle's com.oracle.cie.common library, which no registry serves:
 * only the members this project calls.
 */
package com.oracle.cie.common.dao;

import java.util.List;

/**
 * A node of a descriptor: named attributes and named children.
 */
public interface IDataHandler {

    /**
     * @return the attribute's value, null when absent
     */
    String getAttribute(String name);

    /**
     * Sets the attribute; a null value removes it.
     */
    void setAttribute(String name, String value);

    /**
     * @return the children of that name in document order
     */
    List<IDataHandler> getChildren(String name);

    /**
     * Replaces the children of that name.
     */
    void setChildren(String name, List<IDataHandler> children);
}
