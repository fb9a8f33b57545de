/*
 * Unselects the dependencies of a starting vertex while a graph walk reports each vertex it
 * reaches. preOp checks that the walk is over the graph given to the constructor and empties both
 * result lists. preVisit marks items unselected and records the ones that block the operation.
 * After the walk, hasErrors tells whether any blocking vertex was found.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

class DepUnselector extends VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>> {
    private DirectedGraph<VKey, TVertex, EKey, TEdge> _graph;
    private List<TVertex> _unselectedItems = new ArrayList<TVertex>();
    /**
     * Holds vertices that block unselection: installed items, and items whose state was set during
     * the current operation.
     */
    private List<TVertex> _conflictsErr = new ArrayList<TVertex>();

    DepUnselector(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, PrintStream traceOut) {
        super(traceOut);
        _graph = graph;
    }

    public List<TVertex> getUnselectedItems() {
        return _unselectedItems;
    }

    public List<TVertex> getConflictsErr() {
        return _conflictsErr;
    }

    public boolean hasErrors() {
        return !_conflictsErr.isEmpty();
    }

    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph) {
        if (_graph != graph) {
            throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
        }
        _unselectedItems.clear();
        _conflictsErr.clear();
    }

    @Override
    public boolean preVisit(TEdge edge, TVertex vertex) {
        super.preVisit(edge, vertex);

        if (edge == null)
            trace("UNSELECTING DEPENDENCIES FOR ", vertex, ">");
        else if (edge.getKey().getType() == EKey.EType.CONFLICTS)
            trace("PROCESSING CONFLICT <", vertex, "> which conflicts with <" + edge.getDest(), ">");
        else
            trace("PROCESSING DEPENDENCY <", vertex, "> which depends on <" + edge.getDest(), ">");

        VKey vKey = vertex.getKey();

        // The order of these checks matters. A conflicts edge is tested first, so a conflicting
        // vertex is never reported as an error even if it is installed.
        if (edge != null && edge.getKey().getType() == EKey.EType.CONFLICTS) {
            traceAction("NOACTION: no action for conflicting vertex ", vKey);
            return false;
        } else if (vKey.getInstalledState() == VKey.InstalledState.INSTALLED) {
            traceAction("ERROR: cannot unselect installed vertex ", vKey);
            _conflictsErr.add(vertex);
            return false;
        } else if (vKey.getSelectedState() != VKey.SelectedState.SELECTED) {
            // An already unselected start vertex is still listed and walked, so its dependencies
            // can be unselected too.
            if (edge == null) {
                traceAction("NOACTION: the starting vertex is already unselected ", vKey);
                _unselectedItems.add(vertex);
                return true;
            } else {
                traceAction("NOACTION: the vertex is not selected ", vKey);
                return false;
            }
        } else if (vKey.getType() == VKey.VType.OR_COND && ConditionHelper.isOrSatisfied(_graph, vertex)) {
            traceAction("NOACTION: OR condition still holds, no need to unselect ", vKey);
            return false;
        } else if (vKey.wasStateSetInOp()) {
            traceAction("ERROR: found dependency selected during current operation ", vKey);
            _conflictsErr.add(vertex);
            return false;
        } else {
            if (vKey.getType() == VKey.VType.TINFO) {
                traceAction("UNSELECT: unselecting vertex ", vKey);
                vKey.setSelectedState(VKey.SelectedState.NOTSELECTED); // do NOT add dependency in the error list here
                _unselectedItems.add(vertex);
            } else if (vKey.getType() == VKey.VType.AND_COND) {
                // An AND condition is marked pending instead of not selected, and the walk goes on
                // through it.
                vKey.setSelectedState(VKey.SelectedState.PENDING_AND_COND);
            } else {
                // This branch covers OR vertices that are no longer satisfied and any other
                // non-TINFO type; their state is kept as it is.
                traceAction("NOACTION: preserving state of intermediate AND and OR vertices for correct unselection of dependencies ", vKey);
            }
            return true;
        }
    }
}
