/*
 * Holds the data shared by the OR resolvers: the item, its requirement and the candidate edges
 * added by the caller. Subclasses decide isResolvable and record their choice through setSelected,
 * which getResolved then returns.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.dao.DependencyRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Default abstract {@link OrResolver} implementation.
 */
public abstract class DefaultOrResolver<T> implements OrResolver {
    private T _item;
    private DependencyRef _req;

    /**
     * Candidates build up until reset, and duplicates are kept.
     */
    private List<TEdge> _selCandidates = new ArrayList<TEdge>();
    private TEdge _selected;

    public DefaultOrResolver(T item, DependencyRef req) {
        _item = item;
        _req = req;
    }

    @Override
    public void reset() {
        _selCandidates.clear();
        // Clearing the choice as well means getResolved returns null until a subclass picks again.
        _selected = null;
    }

    @Override
    public void addCandidate(TEdge outEdge) {
        _selCandidates.add(outEdge);
    }

    @Override
    public abstract boolean isResolvable();

    public List<TEdge> getSelCandidates() {
        return _selCandidates;
    }

    public DependencyRef getReq() {
        return _req;
    }

    public T getItem() {
        return _item;
    }

    protected void setSelected(TEdge sel) {
        _selected = sel;
    }

    @Override
    public TEdge getResolved() {
        return _selected;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
