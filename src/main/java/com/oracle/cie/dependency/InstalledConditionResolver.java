package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes conditions for installed and conditionally installed items. Marks the resolved items as INSTALLED and
 * conflicting items as CONFLICTS_WITH_INSTALLED.
 */
class InstalledConditionResolver
        extends VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>> {

    private DirectedGraph<VKey, TVertex, EKey, TEdge> _graph;
    private List<TVertex> _multipleChoiceOrs;   // list of OR vertices that have more that one COND_PREREQ_CANDIDATE
    private boolean _ableToResolveCondition;

    public InstalledConditionResolver(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, PrintStream traceOut) {
        super(traceOut);

        _graph = graph;
        _multipleChoiceOrs = new ArrayList<>();
    }

    public boolean wasAbleToResolveCondition() {
        return _ableToResolveCondition;
    }

    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph) {
        if (_graph != graph) {
            throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
        }
        _multipleChoiceOrs.clear();
        _ableToResolveCondition = false;
    }

    @Override
    public boolean preVisit(TEdge edge, TVertex vertex) {
        super.preVisit(edge, vertex);

        VKey vKey = vertex.getKey();
        if (vKey.getType() == VKey.VType.OR_COND && ConditionHelper.isMultipleInstChoiceOr(_graph, vertex)) {
            _multipleChoiceOrs.add(vertex);
        }
        trace("Number of ORs with multiple options: " + _multipleChoiceOrs.size());
        return ((edge == null || vKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE)
                && ConditionHelper.hasCandidateInstPrereqs(_graph, vertex));
    }

    @Override
    public void postVisit(TEdge edge, TVertex vertex) {
        super.postVisit(edge, vertex);

        VKey vKey = vertex.getKey();
        if (vKey.getType() == VKey.VType.OR_COND) {
            _multipleChoiceOrs.remove(vertex);
        }
        trace("Number of ORs with multiple options: " + _multipleChoiceOrs.size());

        if (vKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE) {
            switch (vKey.getType()) {
                case AND_COND: {
                    setAndVertexItemState(vertex);
                    break;
                }
                case OR_COND: {
                    setOrVertexItemState(vertex);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private void setAndVertexItemState(TVertex vertex) {
        VKey vKey = vertex.getKey();
        assert (vKey.getType() == VKey.VType.AND_COND &&
                vKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE);

        List<TVertex> condConflicts = new ArrayList<>();

        // check if we have a COND_PREREQ_CANDIDATE prerequisite which may still be resolved and conditional conflict,
        // which may still be resolved
        boolean hasCondPrereq = false;

        for (TEdge outEdge : _graph.getOutgoingEdges(vertex)) {
            TVertex outV = outEdge.getDest();
            VKey outVKey = outV.getKey();

            if (outEdge.getKey().getType() == EKey.EType.CONFLICTS) {
                trace("Processing conflict " + outVKey);
                if (outVKey.getInstalledState() == VKey.InstalledState.COND_CONFL_CANDIDATE) {
                    // only conditional conflict candidates need to be processed as non-candidate conflicts 
                    // should have been resolved when not installed conflicts were regisgered
                    condConflicts.add(outV);
                }
            } else {
                trace("Processing prerequisite " + outVKey);
                if (outVKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE) {
                    trace("Found conditinally satisfied option " + vKey);
                    hasCondPrereq = true;
                    break;
                }
            }
        }
        if (hasCondPrereq
                || (!condConflicts.isEmpty() && !_multipleChoiceOrs.isEmpty())) {   // prerequisite or conflict can still
                                                                                    // be resolved so the condition
                                                                                    // cannot be resolved yet
            trace(vKey + " is unresolved");
        } else {
            _ableToResolveCondition = true;
            vKey.setInstalledState(VKey.InstalledState.INSTALLED); // mark the item up so we don't have to check if all 
                                                                   // prerequisites are resolved at the end
            trace(vKey + " is resolved");
            // mark unresolved conflicts as CONF_WITH_INSTC
            for (TVertex confl : condConflicts) {
                VKey conflKey = confl.getKey();
                trace("Marked " + conflKey + " as " + VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                conflKey.setInstalledState(VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
            }
        }
    }

    private void setOrVertexItemState(TVertex vertex) {
        VKey vKey = vertex.getKey();
        assert (vKey.getType() == VKey.VType.OR_COND && 
                vKey.getInstalledState() == VKey.InstalledState.COND_PREREQ_CANDIDATE);

        List<TVertex> condConflicts = new ArrayList<>();
        boolean resolved = false;
        boolean hasCondPrereq = false;
        for (TEdge outEdge : _graph.getOutgoingEdges(vertex)) {
            TVertex outV = outEdge.getDest();
            VKey outVKey = outV.getKey();

            if (outEdge.getKey().getType() == EKey.EType.CONFLICTS) {
                trace("Processing conflict " + outVKey);
                switch (outVKey.getInstalledState()) {
                    case INSTALLED: {
                        break;
                    }
                    case CONFLICTS_WITH_INSTALLED: {
                        resolved = true;
                        break;
                    }
                    case COND_CONFL_CANDIDATE: {
                        condConflicts.add(outV);
                        break;
                    }
                    default: {
                        //Ignore other valued. NOTE: can cond_confl and cond_prereq candidates exist at the same time?
                        //If this can happen, we need to be ready to mark the OR as COND_PREREQ
                        break;
                    }
                }
            } else {
                trace("Processing prerequisite " + outVKey);
                switch (outVKey.getInstalledState()) {
                    case INSTALLED: {
                        resolved = true;
                        break;
                    }
                    case COND_PREREQ_CANDIDATE: {
                        hasCondPrereq = true;
                        break;
                    }
                    default: {
                        //Ignore other values
                        break;
                    }
                }
            }
        }

        if (!resolved) {
            if (_multipleChoiceOrs.isEmpty()    // all OR-s are resolved and
                // so the conditinally conflicting items will not be able to get non conditionally-reached prerequisites 
                // that may resolve a conflict 
                    && !hasCondPrereq           // no more conditional prerequisites with resolvable condition left
                    && condConflicts.size() == 1) {  // only one unconditional-conflict left
                trace(vKey + " is resolved because there was single unconditionally reached conflict remaining.");
                resolved = true;
                // get the single conflicting vertex and mark it as "CONFL_WITH_INS"
                VKey conflKey = condConflicts.get(0).getKey();
                trace("Marked " + conflKey + " as " + VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                conflKey.setInstalledState(VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                vKey.setInstalledState(VKey.InstalledState.INSTALLED);
            }
        }

        if (resolved) {
            _ableToResolveCondition = true;
            vKey.setInstalledState(VKey.InstalledState.INSTALLED); // mark the item up so we don't have to check if all 
                                                                   // prerequisites are resolved at the end
            trace(vKey + " is resolved");
        } else {
            // Nether conditions nor conflicts can be resolved. As the conflicts that may be resolved by the conditional
            // prerequisites were already marked as conditionally conflicting, we can conclude that this OR cannot be
            // resolved by the conditional prerequisites. Hence, it is marked as unresolved.
            // NOTE: The conflicting conditional items, for which CONDITIONAL_CONFLICTING state was marked should remain non-selected.
            trace(vKey + " is unresolved.");
        }

    }
}
