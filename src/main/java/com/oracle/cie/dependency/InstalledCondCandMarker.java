package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;

/**
 * Processes conditional items with all prerequisites configured and marks the items that can be supported as {@code
 * COND_PREREQ}.
 */
class InstalledCondCandMarker
        extends VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>> {

    private DirectedGraph<VKey, TVertex, EKey, TEdge> _graph;

    public InstalledCondCandMarker(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, PrintStream traceOut) {
        super(traceOut);

        _graph = graph;
    }

    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph) {
        if (_graph != graph) {
            throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
        }
    }

    @Override
    public boolean preVisit(TEdge edge, TVertex vertex) {
        super.preVisit(edge, vertex);

        VKey vKey = vertex.getKey();
        if (vKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE) {
            assert (vKey.getType() == VKey.VType.AND_COND || vKey.getType() == VKey.VType.OR_COND);
            vKey.setInstalledState(VKey.InstalledState.COND_PREREQ);
            // if the candidate is markes as COND_PREREQ then, its conflicts with conditional candidate targets should
            // also be marked as conditional conflicts
            for (TEdge outE : _graph.getOutgoingEdges(vertex)) {
                VKey outVKey = outE.getDest().getKey();
                if (outE.getKey().getType() == EKey.EType.CONFLICTS &&
                        outVKey.getInstalledState() == VKey.InstalledState.COND_CONFL_CANDIDATE) {
                    outVKey.setInstalledState(VKey.InstalledState.COND_CONFL);
                }
            }
        }

        return (edge == null || vKey.getInstalledState() == VKey.InstalledState.COND_PREREQ)
                && ConditionHelper.hasCandidateInstPrereqs(_graph, vertex);
    }
}
