/*
 * Tests DirectedGraphHelper.depthFirstEdgeTraversal with a Recorder visitor that writes each
 * callback into a list, so that one assertion checks the whole visiting order. The first test
 * shows that every edge is followed once in either direction, even where cycles bring a vertex
 * back. The second shows that a vertex whose preVisit returns false is still post-visited, and
 * that an EdgeFilter picks the edges followed. The expected lists show preOp first, then nested
 * preVisit and postVisit pairs, then postOp.
 */
package com.oracle.cie.dependency.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DirectedGraphHelperTest {

    /**
     * Fixes every type parameter to String keys and builds vertices and edges through the
     * constructors of the Default classes.
     */
    private static class Graph extends DirectedGraph<String, DefaultVertex<String>, String, DefaultEdge<DefaultVertex<String>, String>> {
        Graph() {
            super(DefaultVertex::new, DefaultEdge::new);
        }
    }

    /**
     * Records the visits as "pre:edge>vertex" and "post:vertex", and stops at the vertices it is given.
     */
    private static class Recorder
        extends VisitorAdaptor<String, DefaultVertex<String>, String, DefaultEdge<DefaultVertex<String>, String>, Graph> {
        final List<String> visits = new ArrayList<String>();
        private final List<String> _stops;

        Recorder(String... stops) {
            super(null);
            // List.of makes a fixed list of the vertex names at which descent stops; a call with
            // no names stops nowhere.
            _stops = List.of(stops);
        }

        @Override
        public void preOp(Graph graph) {
            super.preOp(graph);
            visits.add("start");
        }

        @Override
        public boolean preVisit(DefaultEdge<DefaultVertex<String>, String> edge, DefaultVertex<String> vertex) {
            super.preVisit(edge, vertex);
            // The start vertex comes with a null edge, so it is recorded without an edge key.
            visits.add("pre:" + (edge == null ? "" : edge.getKey() + ">") + vertex);
            // Returning false keeps the traversal from following that vertex's edges.
            return !_stops.contains(vertex.getKey());
        }

        @Override
        public void postVisit(DefaultEdge<DefaultVertex<String>, String> edge, DefaultVertex<String> vertex) {
            // getDepth is read before super.postVisit, which gives the vertex's depth on the
            // current path, 0 for the start vertex.
            visits.add("post:" + vertex + "@" + getDepth());
            super.postVisit(edge, vertex);
        }

        @Override
        public void postOp(Graph graph) {
            visits.add("end");
        }
    }

    @Test
    void eachEdgeIsFollowedOnceThroughACycle() {
        Graph graph = new Graph();
        DefaultVertex<String> a = graph.insertVertex("a");
        DefaultVertex<String> b = graph.attachVertexFrom(a, "b", "ab");
        DefaultVertex<String> c = graph.attachVertexFrom(b, "c", "bc");
        // ca closes the cycle a, b, c, and ac adds a second path from a to c.
        graph.insertDirectedEdge(c, a, "ca");
        graph.insertDirectedEdge(a, c, "ac");

        Recorder recorder = new Recorder();
        // a is reached again over ca and c again over ac, but each edge is taken once, so the walk
        // stops there and reaches depth 4.
        DirectedGraphHelper.depthFirstEdgeTraversal(graph, recorder, a, true);
        assertEquals(List.of("start", "pre:a", "pre:ab>b", "pre:bc>c", "pre:ca>a", "pre:ac>c", "post:c@4", "post:a@3",
                             "post:c@2", "post:b@1", "post:a@0", "end"), recorder.visits);

        // backward, the next vertex is the source; the visitor is reused
        DirectedGraphHelper.depthFirstEdgeTraversal(graph, recorder, c, false);
        // The first traversal left twelve entries; backward from c, the walk takes bc before ac.
        assertEquals(List.of("start", "pre:c", "pre:bc>b", "pre:ab>a", "pre:ca>c", "pre:ac>a", "post:a@4",
                             "post:c@3", "post:a@2", "post:b@1", "post:c@0", "end"),
                     recorder.visits.subList(12, recorder.visits.size()));
    }

    @Test
    void aVertexThatStopsIsStillPostVisitedAndFiltersChooseEdges() {
        Graph graph = new Graph();
        DefaultVertex<String> a = graph.insertVertex("a");
        DefaultVertex<String> b = graph.attachVertexFrom(a, "b", "ab");
        graph.attachVertexFrom(b, "c", "bc");
        graph.attachVertexFrom(a, "d", "skip");

        Recorder recorder = new Recorder("b");
        // Keeps only the first edge of each list it is given, so from a only ab is followed and
        // skip is not.
        EdgeFilter<String, DefaultVertex<String>, String, DefaultEdge<DefaultVertex<String>, String>, Graph> filter =
            (g, source, edges) -> edges.subList(0, 1);
        DirectedGraphHelper.depthFirstEdgeTraversal(graph, recorder, a, true, filter);
        // b is post-visited at depth 1 though its preVisit returned false, and c, behind it, is
        // never visited.
        assertEquals(List.of("start", "pre:a", "pre:ab>b", "post:b@1", "post:a@0", "end"), recorder.visits);
    }
}
