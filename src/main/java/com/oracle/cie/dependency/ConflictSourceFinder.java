/*
 * Collects the selected TINFO vertices that lie behind a failure, while a graph walk reports each
 * edge and vertex it reaches. preOp must run first: it checks that the walk is over the same graph
 * given to the constructor and empties the results from the last run. preVisit then decides, for
 * each vertex, whether to record it, stop that branch or keep going. After the walk,
 * getConflictSourceItems returns the collected vertices.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

class ConflictSourceFinder extends VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>> {
    private DirectedGraph<VKey, TVertex, EKey, TEdge> _graph;
    /**
     * The same list instance is returned by the getter and cleared by preOp, so callers must copy
     * it before the next walk.
     */
    private List<TVertex> _conflictSourceItems = new ArrayList<TVertex>();

    ConflictSourceFinder(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, PrintStream traceOut) {
        super(traceOut);
        _graph = graph;
    }

    public List<TVertex> getConflictSourceItems() {
        return _conflictSourceItems;
    }

    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph) {
        // The check compares references, not equality, so an equal but different graph object is
        // still rejected.
        if (_graph != graph) {
            throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
        }
        _conflictSourceItems.clear();
    }

    @Override
    public boolean preVisit(TEdge edge, TVertex vertex) {

        super.preVisit(edge, vertex);

        VKey vKey = vertex.getKey();
        // A null edge marks the starting vertex, which is never recorded and always lets the walk
        // continue.
        if (edge == null) {
            trace("DISCOVERING PRIOR CONFLICT SOURCES FOR <", vertex, ">");
            return true;
        } else {
            trace("PROCESSING <", vertex, "> reached from <", edge.getDest(), ">");

            // A vertex that is not selected cannot have caused the failure, so its branch ends
            // here.
            if (vKey.getSelectedState() != VKey.SelectedState.SELECTED) {
                traceAction("STOP-NOACTION: vertex not selected: ", vKey);
                return false;
            }

            // Across a conflicts edge, a TINFO vertex is a direct source, while any other vertex
            // type only passes the walk through.
            if (edge.getKey().getType() == EKey.EType.CONFLICTS) {
                if (vKey.getType() == VKey.VType.TINFO) {
                    traceAction("STOP-FOUND: direct conflict source; adding to conflict sources list: ", vKey);
                    _conflictSourceItems.add(vertex);
                    return false;
                } else {
                    traceAction("CONTINUE: intermediate condition: ", vKey);
                    return true;
                }
            } else {
                // For a requires edge, a TINFO destination means the vertex is only a dependent of
                // that item, so it is skipped rather than recorded.
                switch (edge.getDest().getKey().getType()) { // dest of this edge
                    case TINFO:
                        traceAction("STOP-NOACTION: found dependent of the starting vertex: ", vKey);
                        return false;
                    default:
                        if (vKey.getType() == VKey.VType.TINFO) { // found vertex which started the failure
                            traceAction("STOP-FOUND: indirect conflict source; adding to conflict sources list: ", vKey);
                            _conflictSourceItems.add(vertex);
                            return false;
                        } else {
                            traceAction("CONTINUE: intermediate condition: ", vKey);
                            return true;
                        }
                }
            }
        }
    }
}
