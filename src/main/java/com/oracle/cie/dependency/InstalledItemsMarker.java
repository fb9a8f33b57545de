package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Visits vertices reached from the source to determine their installation state and determine both immediate conflicts and
 * potential conflicts resolvable by the prerequisite items flagged as {@code COND_PREREQ_CANDIDATE}
 */
class InstalledItemsMarker
        extends VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>> {
    private static Logger _log = Logger.getLogger(InstalledItemsMarker.class.getName());
    private DirectedGraph<VKey, TVertex, EKey, TEdge> _graph;
    private List<TVertex> _ors;
    private boolean _hasConditionalConflicts;

    public InstalledItemsMarker(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, PrintStream traceOut) { 
        super(traceOut);
        
        _graph = graph;
        _ors = new ArrayList<>();
    }

    public boolean hasConditionalConflicts() {
        return _hasConditionalConflicts;
    }
    
    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph) {
        if (_graph != graph) {
            throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
        }
        _ors.clear();
        _hasConditionalConflicts = false;
    }

    @Override
    public boolean preVisit(TEdge edge, TVertex vertex) { 
        super.preVisit(edge, vertex);
        
        if (vertex.getKey().getType() == VKey.VType.OR_COND) {
            _ors.add(vertex);
        }
        trace("Number of ORs: ", _ors.size());
        
        return (edge == null || vertex.getKey().getType() == VKey.VType.AND_COND 
                    || vertex.getKey().getType() == VKey.VType.OR_COND)
                && ConditionHelper.hasCondPrereqs(_graph, vertex);
    }

    @Override
    public void postVisit(TEdge edge, TVertex vertex) {
        super.postVisit(edge, vertex);
        
        VKey vKey = vertex.getKey();
        if (vKey.getType() == VKey.VType.OR_COND) {
            _ors.remove(vertex);
        }
        trace("Number of ORs: ", _ors.size());
        
        switch (vKey.getType()) {
            case TINFO: {
                if (edge == null) { // process target only
                    markVertexConflicts(vertex);
                }
                break;
            }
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

    private void markVertexConflicts(TVertex vertex) {
        VKey vKey = vertex.getKey();
        assert (vKey.getType() == VKey.VType.TINFO);

        for (TEdge outEdge : _graph.getOutgoingEdges(vertex)) {
            VKey outVKey = outEdge.getDest().getKey();
            if (outEdge.getKey().getType() == EKey.EType.CONFLICTS) {
                assert (outVKey.getType() == VKey.VType.TINFO || outVKey.getType() == VKey.VType.UNRESOLVED);
                if (outVKey.getInstalledState() == VKey.InstalledState.INSTALLED) {
                    traceAction("ERROR: Two installed items conflict with each other: ", outVKey, 
                            " conflicts with ", vKey);
                    _log.severe("Invalid configuration. Two installed items conflict with each other: " 
                                    + outVKey + " conflicts with " + vKey);
                } else {
                    traceAction("MARK_CONFLICT_WITH_INSTALLED: ", outVKey);
                    outVKey.setInstalledState(VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                } 
            } else {
                // This should indicate a save deployment plan error as all the planned prerequisites 
                // should be marked as INSTALLED
                if (outVKey.getInstalledState() != VKey.InstalledState.INSTALLED &&
                    outVKey.getInstalledState() != VKey.InstalledState.COND_PREREQ_CANDIDATE) {
                    traceAction("ERROR: unsatisfied prerequisite: ", outVKey, 
                            " required by ", vKey);
                    
                    _log.info("Potential configuration issue. Prerequisite " + outVKey + " required by " + vKey
                            + " is not installed");
                }
            }
        }           

    }

    private void setAndVertexItemState(TVertex vertex) {
        VKey vKey = vertex.getKey();
        assert (vKey.getType() == VKey.VType.AND_COND);

        VKey.InstalledState andState = VKey.InstalledState.INSTALLED;
        List<TVertex> unmarkedConflicts = new ArrayList<>();        
        for (TEdge outEdge : _graph.getOutgoingEdges(vertex)) {
            TVertex outV = outEdge.getDest();
            VKey outVKey = outV.getKey();

            if (outEdge.getKey().getType() == EKey.EType.CONFLICTS) {
                trace("Processing conflict " + outVKey);
                assert (outVKey.getType() == VKey.VType.TINFO || outVKey.getType() == VKey.VType.UNRESOLVED);
                if (outVKey.getType() == VKey.VType.UNRESOLVED) {  
                    // this can happen if underlying And is conditionally reachable and will be marked as not installed
                    outVKey.setInstalledState(VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                }
                switch (outVKey.getInstalledState()) {
                    case INSTALLED: {
                        if (_ors.isEmpty()){
                            traceAction("ERROR: Two installed items conflict with each other: ", outVKey, 
                                " conflicts with ", vKey);
                            _log.severe("Invalid configuration. Two installed items conflict with each other: " 
                                            + outVKey + " conflicts with " + vKey);
                        } else {
                            // installed conflict is on a conditinally reachable path
                            trace("Found installed conditinally reachable conflict " + outVKey);
                        }
                        andState = VKey.InstalledState.NOTINSTALLED;
                        break;
                    }
                    case CONFLICTS_WITH_INSTALLED: {
                        // current state is keep and, the conflictin target has been marked 
                        trace("Conflict already marked " + outVKey);
                        break;
                    }
                    default: {
                        // the target is neither instarred or conflican with the installed item; mark it with
                        // this and as a conditional candidate for later processing
                        trace("Conflict is not installed or conflict candidate " + outVKey);
                        unmarkedConflicts.add(outV);
                    }
                }
            } else {
                trace("Processing prerequisite " + outVKey);
                switch (outVKey.getInstalledState()) {
                    case INSTALLED: {
                        // current state is keep and,
                        // the prerequisite has been marked as INSTALLED
                        trace("Prerequisite already marked " + outVKey);
                        break;
                    }
                    case COND_PREREQ_CANDIDATE: {
                        // keep the state but mark as conditinal pre-requisite
                        trace("Found conditionally reached prerequisite " + outVKey);
                        andState = VKey.InstalledState.COND_PREREQ_CANDIDATE;
                        break;
                    }
                    default: {
                        // unsatisfied prerequisite
                        if (_ors.isEmpty()){
                            traceAction("ERROR: unsatisfied prerequisite: ", outVKey, 
                                " required by ", vKey);
                            _log.severe("Invalid configuration. Prerequisite " + outVKey + " required by " + vKey
                                    + " is not installed");       
                        } else {
                            // installed unmet prerequisite is on a conditinally reachable path
                            trace("Found missing conditinally reachable prerequisite " + outVKey);
                        }
                        andState = VKey.InstalledState.NOTINSTALLED;
                        break;
                    }
                }
            }
            if (andState == VKey.InstalledState.NOTINSTALLED) {
                break;
            }
        }
        
        trace("AND state after prerequisites evaluation: " + andState);
        
        if (!unmarkedConflicts.isEmpty()) {
            if (andState == VKey.InstalledState.INSTALLED) {
                if (_ors.isEmpty()) {
                    // all unmarked conflicts should be marked as CONFLICTS_WITH_INSTALLED if the list of OR-s is
                    // empty as we are on non conditionally reachable path
                    for (TVertex confl : unmarkedConflicts) {
                        VKey conflKey = confl.getKey();
                        trace("Marked " + conflKey + " as " + VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                        conflKey.setInstalledState(VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                    }
                } else {
                    // mark as conditional conflict so later in the InsalledConditionalResolver
                    // we can try to resolve it if this AND vertex is processed as conditional
                    // prerequisite
                    andState = VKey.InstalledState.COND_PREREQ_CANDIDATE;
                }
                
            }
            if (andState == VKey.InstalledState.COND_PREREQ_CANDIDATE) {
                _hasConditionalConflicts = true;
                for (TVertex confl : unmarkedConflicts) {
                    VKey conflKey = confl.getKey();
                    trace("Marked " + conflKey + " as " + VKey.InstalledState.COND_CONFL_CANDIDATE);
                    conflKey.setInstalledState(VKey.InstalledState.COND_CONFL_CANDIDATE);
                }
            } 
        }

        trace("AND state after unresolved conflicts evaluation: " + andState);
             
        vKey.setInstalledState(andState);
    }

    private void setOrVertexItemState(TVertex vertex) {
        VKey vKey = vertex.getKey();
        assert (vKey.getType() == VKey.VType.OR_COND);

        // we make just one pass through all the targets so the OR is marked as
        // INSTALLED as soon as at least onr resolving installed target is reached. 
        VKey.InstalledState orState = VKey.InstalledState.NOTINSTALLED;
        List<TVertex> unmarkedConflicts = new ArrayList<>();
        int condPrereqs = 0; 
        
        for (TEdge outEdge : _graph.getOutgoingEdges(vertex)) {
            TVertex outV = outEdge.getDest();
            VKey outVKey = outV.getKey();
            
            if (outEdge.getKey().getType() == EKey.EType.CONFLICTS) {
                trace("Processing conflict " + outVKey);
                assert (outVKey.getType() == VKey.VType.TINFO || outVKey.getType() == VKey.VType.UNRESOLVED);
                if (outVKey.getType() == VKey.VType.UNRESOLVED) {  
                    // this can happen if underlying And is conditionally reachable and will be marked as not installed
                    outVKey.setInstalledState(VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
                }
                switch (outVKey.getInstalledState()) {
                    case INSTALLED: {
                        // for conflicts that are already marked as INSTALLED ignore, 
                        // and continue looking for prerequisites 
                        break;
                    }
                    case CONFLICTS_WITH_INSTALLED: {
                        // within an OR conflicts with installed are not conflicts as the installed 
                        // conflicting prerequisite gets discarded
                        orState = VKey.InstalledState.INSTALLED;
                        break;
                    }
                    default: {
                        // OR vertex is conditionally reachable if the conflict is not reachable
                        // conditionally or vertexes as the prerequisite is not already installed
                        orState = VKey.InstalledState.COND_PREREQ_CANDIDATE;
                        unmarkedConflicts.add(outV);                        
                    }
                }
            } else {
                trace("Processing prerequisite " + outVKey);
                switch (outVKey.getInstalledState()) {
                    case INSTALLED: {
                        // prerequisite is installed so the state is installed and
                        // there is no need to check further
                        orState = VKey.InstalledState.INSTALLED;
                        break;
                    }
                    case COND_PREREQ_CANDIDATE: {
                        orState = VKey.InstalledState.COND_PREREQ_CANDIDATE;
                        condPrereqs++;
                        break;
                    }
                    default: {
                        // prereq wasn't installed
                        // don't change state and keep looking for prerequisites
                    }
                }
            }
            if (orState == VKey.InstalledState.INSTALLED) {
                // otherwise keep going
                break;
            }
        }    

        trace("OR state after prerequisites evaluation: " + orState);

        // Handle case where conditionally conflicting item is the only way for the OR to be resolved
        if (orState == VKey.InstalledState.COND_PREREQ_CANDIDATE 
                && _ors.isEmpty()          // all OR-s are resolved and 
                // so the conditinally conflicting items will not be able to get non conditionally-reached prerequisites 
                // that may resolve a conflict 
                && condPrereqs == 0        // no conditional prerequisites with resolvable condition left
                && unmarkedConflicts.size() == 1) {  // only one unconditional-conflict left
            
            TVertex confl = unmarkedConflicts.get(0);
            VKey conflKey = confl.getKey();
            trace("Marked " + conflKey + " as " + VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
            conflKey.setInstalledState(VKey.InstalledState.CONFLICTS_WITH_INSTALLED);
            orState = VKey.InstalledState.INSTALLED;
        }

        if (orState == VKey.InstalledState.COND_PREREQ_CANDIDATE && !unmarkedConflicts.isEmpty()) {

            _hasConditionalConflicts = true;
            // we need to mark the unresolved conflicts because UNRESOLVED should not be used in the OR resolution

            for (TVertex confl : unmarkedConflicts) {
                VKey conflKey = confl.getKey();
                trace("Marked " + conflKey + " as " + VKey.InstalledState.COND_CONFL_CANDIDATE);
                conflKey.setInstalledState(VKey.InstalledState.COND_CONFL_CANDIDATE);
            }  
        }

        trace("OR state after unresolved conflicts evaluation: " + orState);

        vKey.setInstalledState(orState);
    }
}
