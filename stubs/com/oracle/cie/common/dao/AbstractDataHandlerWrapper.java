/*
 * Stand-in for Oracle's com.oracle.cie.common library, which no registry serves:
 * only the members this project calls.
 */
package com.oracle.cie.common.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the descriptor classes: reads and writes the node of its data handler.
 * A child is wrapped in a class that has a constructor taking an {@link IDataHandler}.
 */
public abstract class AbstractDataHandlerWrapper {
    private IDataHandler _dataHandler;

    public AbstractDataHandlerWrapper(IDataHandler dataHandler) {
        _dataHandler = dataHandler;
    }

    /**
     * @return the attribute's value, null when absent
     */
    protected String getStringAttribute(String name) {
        return _dataHandler.getAttribute(name);
    }

    /**
     * @return the attribute's value, false when absent
     */
    protected boolean getBooleanAttribute(String name) {
        return Boolean.parseBoolean(_dataHandler.getAttribute(name));
    }

    /**
     * Sets the attribute to the value's text; a null value removes it.
     */
    protected void setAttribute(String name, Object value) {
        _dataHandler.setAttribute(name, value == null ? null : value.toString());
    }

    /**
     * @return each child of that name wrapped in {@code clz}, in document order
     */
    protected <W extends AbstractDataHandlerWrapper> List<W> getComplexValueWrappedList(String name, Class<W> clz) {
        List<W> list = new ArrayList<W>();
        for (IDataHandler child : _dataHandler.getChildren(name)) {
            list.add(wrap(child, clz));
        }
        return list;
    }

    /**
     * Replaces the children of that name by the nodes of the list.
     */
    protected void setComplexValueWrappedList(String name, List<? extends AbstractDataHandlerWrapper> list) {
        List<IDataHandler> children = new ArrayList<IDataHandler>();
        for (AbstractDataHandlerWrapper wrapper : list) {
            children.add(wrapper._dataHandler);
        }
        _dataHandler.setChildren(name, children);
    }

    /**
     * @return the child of that name wrapped in {@code clz}, null when there is none
     */
    protected AbstractDataHandlerWrapper getSingleOccuranceComplexValueWrapped(String name,
                                                                             Class<? extends AbstractDataHandlerWrapper> clz) {
        List<IDataHandler> children = _dataHandler.getChildren(name);
        return children.isEmpty() ? null : wrap(children.get(0), clz);
    }

    /**
     * Replaces the child of that name; null removes it.
     */
    protected void setSingleOccuranceComplexValueWrapped(String name, AbstractDataHandlerWrapper wrapper) {
        setComplexValueWrappedList(name, wrapper == null ? Collections.<AbstractDataHandlerWrapper>emptyList()
                                                        : Collections.singletonList(wrapper));
    }

    private static <W extends AbstractDataHandlerWrapper> W wrap(IDataHandler handler, Class<W> clz) {
        try {
            return clz.getConstructor(IDataHandler.class).newInstance(handler);
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Can not wrap the data handler in " + clz, ex);
        }
    }
}
