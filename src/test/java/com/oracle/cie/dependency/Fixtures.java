package com.oracle.cie.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import example.SelectionExample;
import example.SelectionExample.Item;
import example.SelectionExample.ItemTarget;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Element;

/**
 * Builds README's example target over items written inline, and reads its graph.
 */
final class Fixtures {

    /**
     * An item of version 1: attrs such as "selectable='true'", dep the content of its dependency or null.
     */
    static String item(String name, String attrs, String dep) {
        // attrs is put in verbatim after the version, so item("b", "", null) gives "<item name='b'
        // version='1' ></item>".
        return "<item name='" + name + "' version='1' " + attrs + ">" +
            (dep == null ? "" : "<dependency>" + dep + "</dependency>") + "</item>";
    }

    static ItemTarget target(String... items) {
        try {
            // Each argument is a whole item element, so raw XML such as a second version can be
            // mixed in.
            String xml = "<items>" + String.join("", items) + "</items>";
            return new ItemTarget(SelectionExample.readItems(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        }
        catch (Exception ex) {
            // Wrapped unchecked so callers need not declare the reader's exceptions.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The root element of the XML, to wrap in a data handler.
     */
    static Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static Item item(ItemTarget target, String name) {
        // Every item built by item(name, attrs, dep) has version "1".
        return target.getItem(name, "1");
    }

    static TVertex vertex(ItemTarget target, Object item) {
        for (TVertex v : target.getGraph().getVertices()) {
            // Compared by identity: the vertex key must hold the same Item instance that the
            // target returns.
            if (v.getKey().getItem() == item) {
                return v;
            }
        }
        throw new IllegalArgumentException("no vertex for " + item);
    }

    static VKey key(ItemTarget target, String name) {
        return vertex(target, item(target, name)).getKey();
    }

    /**
     * The outgoing edges of a vertex as "TYPE>destination", an item by its text, a condition by its type and id.
     */
    static String edges(ItemTarget target, TVertex vertex) {
        List<String> edges = new ArrayList<String>();
        for (TEdge edge : target.getGraph().getOutgoingEdges(vertex)) {
            VKey dest = edge.getDest().getKey();
            // An item vertex prints the item's text, e.g. "b-1"; a condition vertex prints its
            // type and id, e.g. "OR_COND#o", or the bare type when it has no id.
            edges.add(edge.getKey() + ">" + (dest.getType() == VKey.VType.TINFO ? String.valueOf(dest.getItem())
                : dest.getType() + (dest.getId() == null ? "" : "#" + dest.getId())));
        }
        // Kept in the order getOutgoingEdges returns, which the expected strings depend on.
        return String.join(", ", edges);
    }

    /**
     * The installed and selected state of every vertex, to compare a graph before and after an operation.
     */
    static List<String> states(ItemTarget target) {
        List<String> states = new ArrayList<String>();
        for (TVertex v : target.getGraph().getVertices()) {
            // Vertex order is kept, so two lists compare equal only if every vertex kept both
            // states.
            states.add(v.getKey().getDetails() + " " + v.getKey().getInstalledState() + " " + v.getKey().getSelectedState());
        }
        return states;
    }

    /**
     * Asserts that the operation fails with the error type and leaves the graph as it was.
     */
    static DependencyException refused(ItemTarget target, SelectionTarget.ErrorType type, Executable operation) {
        List<String> before = states(target);
        // States are taken before the call so a partly applied operation shows up as a difference.
        DependencyException ex = assertThrows(DependencyException.class, operation);
        assertEquals(type, ex.getType());
        assertEquals(before, states(target), "the graph is left as it was");
        return ex;
    }

    static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * Collects the messages logged to it.
     */
    static class LogCapture extends Handler {
        final List<String> messages = new ArrayList<String>();

        @Override
        public void publish(LogRecord record) {
            // Level, a space, then the message; messages that start with a newline give texts such
            // as "FINEST \nSELECTING".
            messages.add(record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        String all() {
            // Joined with newlines, so a test can look for text that spans several messages.
            return String.join("\n", messages);
        }
    }
}
