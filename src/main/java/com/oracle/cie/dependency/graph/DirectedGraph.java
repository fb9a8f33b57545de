package com.oracle.cie.dependency.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph whose vertices are found by their keys. Vertices and edges
 * keep their insertion order.
 */
public class DirectedGraph<VK, V extends Vertex<VK>, EK, E extends DirectedEdge<V, EK>> {
    private VertexFactory<VK, V> _vertexFactory;
    private EdgeFactory<EK, V, E> _edgeFactory;
    private Map<VK, V> _vertices = new LinkedHashMap<VK, V>();
    private Map<V, List<E>> _outgoingEdges = new HashMap<V, List<E>>();
    private Map<V, List<E>> _incomingEdges = new HashMap<V, List<E>>();

    public DirectedGraph(VertexFactory<VK, V> vertexFactory, EdgeFactory<EK, V, E> edgeFactory) {
        _vertexFactory = vertexFactory;
        _edgeFactory = edgeFactory;
    }

    /**
     * Creates a vertex for the key and adds it to the graph.
     */
    public V insertVertex(VK key) {
        V vertex = _vertexFactory.createVertex(key);
        _vertices.put(key, vertex);
        _outgoingEdges.put(vertex, new ArrayList<E>());
        _incomingEdges.put(vertex, new ArrayList<E>());
        return vertex;
    }

    /**
     * Adds a vertex for the key, reached from {@code from} by a new edge.
     */
    public V attachVertexFrom(V from, VK key, EK edgeKey) {
        V vertex = insertVertex(key);
        insertDirectedEdge(from, vertex, edgeKey);
        return vertex;
    }

    /**
     * Adds an edge from {@code source} to {@code dest}.
     */
    public E insertDirectedEdge(V source, V dest, EK key) {
        E edge = _edgeFactory.createEdge(source, dest, key);
        _outgoingEdges.get(source).add(edge);
        _incomingEdges.get(dest).add(edge);
        return edge;
    }

    /**
     * Finds the vertex of {@code oldKey} under {@code newKey} from now on, in the same place.
     */
    public void replaceVertexKey(VK oldKey, VK newKey) {
        Map<VK, V> vertices = new LinkedHashMap<VK, V>();
        for (Map.Entry<VK, V> entry : _vertices.entrySet()) {
            vertices.put(oldKey.equals(entry.getKey()) ? newKey : entry.getKey(), entry.getValue());
        }
        _vertices = vertices;
    }

    public Collection<V> getVertices() {
        return Collections.unmodifiableCollection(_vertices.values());
    }

    public List<E> getOutgoingEdges(V vertex) {
        return Collections.unmodifiableList(_outgoingEdges.get(vertex));
    }

    public List<E> getIncomingEdges(V vertex) {
        return Collections.unmodifiableList(_incomingEdges.get(vertex));
    }

    /**
     * Returns the destinations of the outgoing edges of the vertex.
     */
    public List<V> getOutgoingVertices(V vertex) {
        List<V> vertices = new ArrayList<V>();
        for (E edge : _outgoingEdges.get(vertex)) {
            vertices.add(edge.getDest());
        }
        return vertices;
    }
}
