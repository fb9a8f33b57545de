/*
 * Assigns a selection state to each AND and OR condition vertex of a dependency graph, working
 * from the states already held by the vertices its outgoing edges point to. preVisit tells the
 * traversal whether to go deeper, and postVisit writes the condition's state from whatever the
 * destination vertices hold at that point. AND conditions start at the strongest state and can
 * only weaken, stopping at the first edge that makes them unsatisfiable. OR conditions start at
 * NOTSELECTED, strengthen as candidates appear, and stop at the first edge that satisfies them.
 * The visitor must be run over the same graph instance it was built with, which preOp enforces.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.VisitorAdaptor;

import java.io.PrintStream;

class ConditionMarker extends VisitorAdaptor<VKey, TVertex, EKey, TEdge, DirectedGraph<VKey, TVertex, EKey, TEdge>> {
    /**
     * Graph whose outgoing edges are read by both state calculations; it must be the graph being
     * traversed, or the edges examined would not belong to the visited vertices.
     */
    private DirectedGraph<VKey, TVertex, EKey, TEdge> _graph;

    public ConditionMarker(DirectedGraph<VKey, TVertex, EKey, TEdge> graph, PrintStream traceOut) {
        super(traceOut);
        _graph = graph;
    }

    @Override
    public void preOp(DirectedGraph<VKey, TVertex, EKey, TEdge> graph) {
        // Uses an identity comparison, so an equal but distinct graph instance is also rejected.
        if (_graph != graph) {
            throw new IllegalArgumentException("Graph is not the one this visitor was created with!!!");
        }
    }

    @Override
    public boolean preVisit(TEdge edge, TVertex vertex) {
        super.preVisit(edge, vertex);
        // A null edge means the vertex was reached without an incoming edge, so the trace names
        // the vertex being evaluated rather than the path to it.
        if (edge == null)
            trace("DETERMING OR RESOLVABILITY <", vertex, ">");

        // continue if we need to process any conditions inside
        VKey vKey = vertex.getKey();
        // Returns true only for AND or OR condition vertices that also have condition
        // prerequisites according to ConditionHelper; any other vertex, such as a TINFO one,
        // returns false even though postVisit is still reached for it.
        return (vKey.getType() == VKey.VType.AND_COND || vKey.getType() == VKey.VType.OR_COND) && ConditionHelper.hasCondPrereqs(_graph, vertex);
    }

    @Override
    public void postVisit(TEdge edge, TVertex vertex) {
        super.postVisit(edge, vertex);
        if (edge == null) {
            trace("DETERMINING OR RESOLVABILITY <", vertex, ">");
        } else
            trace("PROCESSING <", vertex, "> reached from <", edge.getSource(), ">");

        VKey vKey = vertex.getKey();
        // Only condition vertices get a new state; every other vertex type is traced and left
        // unchanged.
        switch (vKey.getType()) {
            case AND_COND:
                setCondAndVertexSelState(vertex);
                break;
            case OR_COND:
                setCondOrVertexSelState(vertex);
                break;
            default:
                traceAction("NOACTION: vertex is not a condition ", vKey);
        }
    }

    /**
     * Determines the selection state of an AND condition from the states of its prerequisites and conflicts:
     * RESOLVED_SELECTION_CANDIDATE - if the condition can be satisfied without changing other selections;
     * RESOLVABLE_SELECTION_CANDIDATE - if it can be satisfied after changing selections made in prior sessions or
     * selecting not yet selected prerequisites;
     * POSSIBLE_SELECTION_CANDIDATE - if any of the prerequisites is only possibly resolvable;
     * NOTSELECTED - if any of the prerequisites or conflicts cannot be fulfilled at all.
     */
    private void setCondAndVertexSelState(TVertex vertex) {
        VKey vKey = vertex.getKey();
        assert vKey.getType() == VKey.VType.AND_COND;

        // An AND with no outgoing edges keeps this starting state and is treated as resolved; each
        // edge may only lower it.
        VKey.SelectedState pState = VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE;

        // Within this loop every continue accepts the edge and moves on, while every break out of
        // a switch falls through to the break at the bottom and ends the loop with NOTSELECTED.
        // Example: prerequisites SELECTED, then a NOTSELECTED and NOTINSTALLED TINFO, then
        // POSSIBLE give RESOLVED, RESOLVED, RESOLVABLE, POSSIBLE.
        for (TEdge outEdge : _graph.getOutgoingEdges(vertex)) {
            TVertex outV = outEdge.getDest();
            VKey outVKey = outV.getKey();
            if (outEdge.getKey().getType() == EKey.EType.CONFLICTS) {
                assert outVKey.getType() == VKey.VType.TINFO || outVKey.getType() == VKey.VType.UNRESOLVED;
                if (outVKey.getType() == VKey.VType.UNRESOLVED) {
                    // a conflict with an UNRESOLVED vertex always holds, so we just ignore this conflict and proceed
                    traceAction("...CONTINUE... Found conflict with UNRESOLVED vertex which holds by its nature " + outVKey);
                    continue;
                } else {
                    switch (outVKey.getSelectedState()) {
                        case SELECTED:
                            // A conflicting item selected in the current operation cannot be
                            // undone here, so the AND fails; one selected earlier could still be
                            // unselected.
                            if (outVKey.wasStateSetInOp()) {
                                traceAction("...STOP... Found conflict which was selected in the current session ", outVKey);
                                pState = VKey.SelectedState.NOTSELECTED;
                                // This break leaves only the inner switch; the break after the
                                // if-else leaves the loop.
                                break;
                            } else {
                                // at least we know it can be unselected to resolve
                                traceAction("...CONTINUE... Found conflict selected during prior sessions; treat as conflict candidate ", outVKey);
                                // Only two values can reach this point, because NOTSELECTED has
                                // already ended the loop: RESOLVED drops to RESOLVABLE, while
                                // POSSIBLE stays, since it is the weaker of the two.
                                pState = pState != VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : pState; // keep weaker state if set
                                continue;
                            }
                        case CONFLICTS:
                            traceAction("...CONTINUE... Found conflict which is already marked ", outVKey);
                            continue;
                        case NOTSELECTED:
                            // For a conflicting item that is not selected, the outcome depends on
                            // its installed state: only an installed item blocks the AND.
                            switch (outVKey.getInstalledState()) {
                                case INSTALLED:
                                    traceAction("...STOP... Found installed conflict " + outVKey);
                                    pState = VKey.SelectedState.NOTSELECTED;
                                    break;
                                case CONFLICTS_WITH_INSTALLED:
                                    traceAction("...CONTINUE... Found conflict which confclicts with installed items ", outVKey);
                                    continue;
                                case NOTINSTALLED:
                                case COND_CONFL:
                                    // marked by the condition finalizer after the operation
                                    traceAction("...CONTINUE... Found not installed and not selected conflict. Will be marked by condition finalizer ", outVKey);
                                    continue;
                                default:
                                    // Installed states not listed here are treated as no obstacle.
                                    continue;
                            }
                            // Reached only after the INSTALLED case above, carrying the STOP out
                            // to the loop-ending break.
                            break;
                        default:
                            // Any other selection state of a conflicting item does not affect the
                            // AND.
                            continue;
                    }
                }
            } else {
                // this is a prerequisite
                switch (outVKey.getSelectedState()) {
                    case SELECTED:
                    case RESOLVED_SELECTION_CANDIDATE:
                        traceAction("...CONTINUE... Found selected or resolved prerequisite ", outVKey);
                        continue;
                    case CONFLICTS:
                        // a conflict marked in the current session cannot be reverted
                        if (outVKey.wasStateSetInOp()) {
                            traceAction("...STOP... Found prerequisite marked as conflict in the current session ", outVKey);
                            pState = VKey.SelectedState.NOTSELECTED;
                            break;
                        } else {
                            // at least we know it can be unselected to resolve
                            traceAction("...CONTINUE... Found prerequisite marked as conflict in prior sessions; treat as selection candidate ", outVKey);
                            pState = pState != VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : pState;
                            continue;
                        }
                    case NOTSELECTED:
                        // Only TINFO prerequisites are judged by installed state; a NOTSELECTED
                        // prerequisite of any other type, including a nested condition already
                        // found unsatisfiable, fails the AND.
                        if (outVKey.getType() == VKey.VType.TINFO) {
                            switch (outVKey.getInstalledState()) {
                                case INSTALLED:
                                    traceAction("...CONTINUE... Found already installed prerequisite ", outVKey);
                                    continue;
                                case CONFLICTS_WITH_INSTALLED:
                                    traceAction("...STOP... Found prerequisite which is marked as conflict with installed items ", outVKey);
                                    pState = VKey.SelectedState.NOTSELECTED;
                                    break;
                                case NOTINSTALLED:
                                case COND_CONFL:
                                    // supposed resolvable
                                    traceAction("...CONTINUE... Found not selected prerequisite; treat as selection candidate ", outVKey);
                                    pState = pState != VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : pState;
                                    continue;
                                default:
                                    continue;
                            }
                            // Reached only after the CONFLICTS_WITH_INSTALLED case, passing the
                            // STOP on to the loop-ending break.
                            break;
                        } else {
                            // process unresolved or any other bad nodes
                            traceAction("...STOP... Found unresolved prerequisite ", outVKey);
                            pState = VKey.SelectedState.NOTSELECTED;
                            break;
                        }
                    case RESOLVABLE_SELECTION_CANDIDATE:
                        traceAction("...CONTINUE... Found resolvable prerequisite ", outVKey);
                        pState = pState != VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : pState;
                        continue;
                    case POSSIBLE_SELECTION_CANDIDATE:
                        traceAction("...CONTINUE... Found possibly resolvable prerequisite ", outVKey);
                        // POSSIBLE is set without condition because it is the weakest state that
                        // still allows the AND, so no other prerequisite can lower it except a
                        // STOP.
                        pState = VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE;
                        continue;
                    default:
                        continue;
                }
            }
            // reached only on a STOP outcome
            break;
        }
        // Stored on the vertex key so that later evaluations of conditions with edges into this
        // vertex read it as a prerequisite state.
        vKey.setSelectedState(pState);
        traceAction("DETERMINED <AND> STATE ", vKey);
    }

    /**
     * Identifies which selection candidate state to give to an OR condition based on the resolution states the prerequisites in this
     * OR condition had. Immediately return RESOLVED_SELECTION_CANDIDATE if it can be satisfied without changing any selection of
     * other items; RESOLVABLE_SELECTION_CANDIDATE if it can be satisfied by a single candidate; POSSIBLE_SELECTION_CANDIDATE
     * if there are several candidates and the resolver cannot decide among them; NOTSELECTED if the condition cannot be satisfied at all.
     */
    private void setCondOrVertexSelState(TVertex vertex) {
        VKey vKey = vertex.getKey();
        assert vKey.getType() == VKey.VType.OR_COND;

        OrResolver resolver = vertex.getKey().getResolver();
        // Clears candidates from any earlier evaluation of this vertex, so the resolver only sees
        // edges found in this pass; a vertex without a resolver skips all candidate tracking.
        if (resolver != null) resolver.reset();

        // The first candidate edge raises this to RESOLVABLE and any further one to POSSIBLE,
        // while one satisfying edge sets RESOLVED and stops. Example: two NOTSELECTED and
        // NOTINSTALLED TINFO prerequisites give NOTSELECTED, RESOLVABLE, POSSIBLE, and both edges
        // are added to the resolver.
        VKey.SelectedState pState = VKey.SelectedState.NOTSELECTED;
        for (TEdge outEdge : _graph.getOutgoingEdges(vertex)) {
            TVertex outV = outEdge.getDest();
            VKey outVKey = outV.getKey();
            if (outEdge.getKey().getType() == EKey.EType.CONFLICTS) {
                assert outVKey.getType() == VKey.VType.TINFO || outVKey.getType() == VKey.VType.UNRESOLVED;
                if (outVKey.getType() == VKey.VType.UNRESOLVED) {
                    // a conflict with an UNRESOLVED vertex always holds, so the condition is satisfied
                    traceAction("...STOP... Found conflict with UNRESOLVED vertex which holds by its nature ", outVKey);
                    pState = VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE;
                    // This break is outside any switch, so it ends the loop directly.
                    break;
                } else {
                    switch (outVKey.getSelectedState()) {
                        case SELECTED:
                            if (outVKey.wasStateSetInOp()) {
                                // A conflicting item selected in this operation cannot be
                                // unselected, so this edge cannot satisfy the OR, but it does not
                                // fail it either.
                                traceAction("...CONTINUE... Found conflict which is selected in the current session ", outVKey);
                                continue;
                            } else {
                                // at least we know it can be unselected to resolve
                                traceAction("...CONTINUE... Found conflict which was selected during prior sessions; treat as candidate for reversal ", outVKey);
                                // Example: with one earlier candidate the state is RESOLVABLE and
                                // becomes POSSIBLE here; with none it goes from NOTSELECTED to
                                // RESOLVABLE.
                                pState = pState == VKey.SelectedState.NOTSELECTED ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE; // more than one candidate weakens the state
                                if (resolver != null) resolver.addCandidate(outEdge);
                                continue;
                            }
                        case CONFLICTS:
                            traceAction("...STOP... Found already marked conflict ", outVKey);
                            pState = VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE;
                            // Leaves the switch and reaches the loop-ending break, because an
                            // already marked conflict satisfies the OR as it stands.
                            break;
                        case NOTSELECTED:
                            switch (outVKey.getInstalledState()) {
                                case INSTALLED:
                                    // An installed conflicting item cannot satisfy this
                                    // alternative, so the next edge is tried.
                                    traceAction("...CONTINUE... Found installed conflict ", outVKey);
                                    continue;
                                case CONFLICTS_WITH_INSTALLED:
                                    traceAction("...STOP... Found conflict which already confclicts with installed items ", outVKey);
                                    pState = VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE;
                                    break;
                                case NOTINSTALLED:
                                case COND_CONFL:
                                    // this conflict holds
                                    traceAction("...STOP... Found conflict whitch is not selected ", outVKey);
                                    pState = VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE;
                                    break;
                                default:
                                    continue;
                            }
                            // Reached only after a STOP from the inner switch, carrying it to the
                            // loop-ending break.
                            break;
                        default:
                            continue;
                    }
                }
            } else {
                // this is a prerequisite
                switch (outVKey.getSelectedState()) {
                    case SELECTED:
                    case RESOLVED_SELECTION_CANDIDATE:
                        // this prerequisite satisfies the condition right away
                        traceAction("...STOP... Found selected or resolved prerequisite ", outVKey);
                        pState = VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE;
                        // One prerequisite that is already satisfied is enough for the OR, so the
                        // remaining edges are not examined.
                        break;
                    case CONFLICTS:
                        // a conflict marked in the current session cannot be reverted
                        if (outVKey.wasStateSetInOp()) {
                            traceAction("...CONTINUE... Found prerequisite marked as conflict in the current session ", outVKey);
                            // Unlike in an AND, a prerequisite that cannot be used only removes
                            // that alternative; the other edges may still satisfy the OR.
                            continue;
                        } else {
                            traceAction("...CONTINUE... Found prerequisite which was marked as conflict in prior sessions; treat as candidate for selection ", outVKey);
                            pState = pState == VKey.SelectedState.NOTSELECTED ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE; // more than one candidate weakens the state
                            if (resolver != null) resolver.addCandidate(outEdge);
                            continue;
                        }
                    case NOTSELECTED:
                        if (outVKey.getType() == VKey.VType.TINFO) {
                            switch (outVKey.getInstalledState()) {
                                case INSTALLED:
                                    // An installed prerequisite satisfies the OR without any
                                    // selection change.
                                    traceAction("...STOP... Found installed prerequisite ", outVKey);
                                    pState = VKey.SelectedState.RESOLVED_SELECTION_CANDIDATE;
                                    break;
                                case CONFLICTS_WITH_INSTALLED:
                                    traceAction("...CONTINUE... Found prerequisite marked as conflict with installed items ", outVKey);
                                    continue;
                                case NOTINSTALLED:
                                case COND_CONFL:
                                    // candidate for selection; the resolver may decide among several candidates later
                                    traceAction("...CONTINUE... Found not selected prerequisite; treat as candidate for selection ", outVKey);
                                    pState = pState == VKey.SelectedState.NOTSELECTED ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE;
                                    if (resolver != null) resolver.addCandidate(outEdge);
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                        } else {
                            // process unresolved or any other bad nodes
                            traceAction("...CONTINUE... Found unresolved prerequisite ", outVKey);
                            // An unresolved or non-TINFO prerequisite adds no candidate, and the
                            // OR can still be satisfied by another edge.
                            continue;
                        }
                    case RESOLVABLE_SELECTION_CANDIDATE:
                        traceAction("...CONTINUE... Found resolvable prerequisite ", outVKey);
                        pState = pState == VKey.SelectedState.NOTSELECTED ? VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE : VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE; // adjust state
                        if (resolver != null) resolver.addCandidate(outEdge);
                        continue;
                    case POSSIBLE_SELECTION_CANDIDATE:
                        traceAction("...CONTINUE... Found possibly resolvable prerequisite ", outVKey);
                        // Set without checking the current state, since a possibly resolvable
                        // alternative already makes the outcome uncertain; the edge still goes to
                        // the resolver.
                        pState = VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE;
                        if (resolver != null) resolver.addCandidate(outEdge);
                        continue;
                    default:
                        continue;
                }
            }
            // reached only on a STOP outcome
            break;
        }

        // last chance: let the resolver decide whether the candidates are good enough
        if (pState == VKey.SelectedState.POSSIBLE_SELECTION_CANDIDATE && resolver != null && resolver.isResolvable()) {
            pState = VKey.SelectedState.RESOLVABLE_SELECTION_CANDIDATE;
            traceAction("...RESOLVING WITH RESOLVER...");
        }

        // An OR with no outgoing edges, or with no usable edge, is left NOTSELECTED.
        vKey.setSelectedState(pState);
        traceAction("DETERMINED <OR> STATE ", vKey);
    }
}
