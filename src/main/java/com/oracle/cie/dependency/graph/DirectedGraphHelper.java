package com.oracle.cie.dependency.graph;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Traversals of a {@link DirectedGraph}.
 */
public class DirectedGraphHelper {

    /**
     * Same as {@link #depthFirstEdgeTraversal(DirectedGraph, GraphPrePostVisitor, Vertex, boolean, EdgeFilter)}
     * following every edge.
     */
    public static <VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>, G extends DirectedGraph<VK, V, EK, E>>
        void depthFirstEdgeTraversal(G graph, GraphPrePostVisitor<VK, V, EK, E, G> visitor, V start, boolean forward) {
        depthFirstEdgeTraversal(graph, visitor, start, forward, null);
    }

    /**
     * Walks the graph depth first from {@code start}: forward along the outgoing
     * edges, else backward along the incoming ones, in their insertion order.
     * The visitor goes on from a vertex where its preVisit returns true, and
     * gets a postVisit after every preVisit. Each edge is followed at most once,
     * a vertex may be reached again through another edge.
     *
     * @param filter chooses the edges to follow; null follows all of them
     */
    public static <VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>, G extends DirectedGraph<VK, V, EK, E>>
        void depthFirstEdgeTraversal(G graph, GraphPrePostVisitor<VK, V, EK, E, G> visitor, V start, boolean forward,
                                     EdgeFilter<VK, V, EK, E, G> filter) {
        visitor.preOp(graph);
        visit(graph, visitor, null, start, forward, filter, new HashSet<E>());
        visitor.postOp(graph);
    }

    private static <VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>, G extends DirectedGraph<VK, V, EK, E>>
        void visit(G graph, GraphPrePostVisitor<VK, V, EK, E, G> visitor, E edge, V vertex, boolean forward,
                   EdgeFilter<VK, V, EK, E, G> filter, Set<E> followed) {
        if (visitor.preVisit(edge, vertex)) {
            List<E> edges = forward ? graph.getOutgoingEdges(vertex) : graph.getIncomingEdges(vertex);
            if (filter != null) {
                edges = filter.filter(graph, vertex, edges);
            }
            for (E next : edges) {
                if (followed.add(next)) {
                    visit(graph, visitor, next, forward ? next.getDest() : next.getSource(), forward, filter, followed);
                }
            }
        }
        visitor.postVisit(edge, vertex);
    }
}
