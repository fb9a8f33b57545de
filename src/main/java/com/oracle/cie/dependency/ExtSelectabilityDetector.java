/*
 * Detects, during a walk over a dependency graph, whether a selected, externally selectable vertex
 * can be reached from the starting vertex without crossing a conflicts edge or an unselected
 * vertex. preOp clears the result before each walk, preVisit judges each vertex and sets the flag
 * on a match, and callers read isReachableFromExtSelectable after the walk.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;

class ExtSelectabilityDetector extends 
        VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>> {

    /**
     * Becomes true at the first match and is cleared only in preOp, so each walk starts from
     * false.
     */
    private boolean _reachableFromExtSelectable; 
    
    ExtSelectabilityDetector(PrintStream traceOut) {
        super(traceOut);
    }
   
    public boolean isReachableFromExtSelectable() {
        return _reachableFromExtSelectable;
    }
    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph) {
        _reachableFromExtSelectable = false;
    }
    
    @Override
    public boolean preVisit(TEdge edge, TVertex vertex) {
        super.preVisit(edge, vertex);
        
        VKey vKey = vertex.getKey();
        // A null edge means the vertex is the starting point, not one reached over an edge.
        if (edge == null) {
            trace("DETECTING IF VERTEX IS AN ORFAN <", vertex, ">");
        } else {
            trace("PROCESSING VERTEX <", vertex, "> reached from <" + edge.getDest() , ">");
        }
        
        // Once a match is recorded, every later vertex returns false, so the result cannot flip
        // back.
        if (_reachableFromExtSelectable) {
            traceAction("NOACTION: Externally selectable vertex was already detected");
            return false;
        }
        
        // A vertex reached over a conflicts edge, or one not selected, is rejected before the
        // externally selectable check.
        if ((edge != null && edge.getKey().getType() == EKey.EType.CONFLICTS)
                || vKey.getSelectedState() != VKey.SelectedState.SELECTED) {
            traceAction("NOACTION: the vertex is not selected or is a conflict ", vKey);
            return false;
        }
        
        if (vKey.isExtSelectable()) {
            traceAction("FOUND: found user-selectable vertex which is selected ", vKey,
                    "; the originating vertex should stay selected");
            _reachableFromExtSelectable = true;
            return false;
        }
        traceAction("NOACTION: intermediate or not extrernally selectable vertex ", vKey);
        // Only selected, not externally selectable vertices not reached over a conflicts edge
        // return true.
        return true;
    }

}
