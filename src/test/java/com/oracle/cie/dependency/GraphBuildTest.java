/*
 * Builds a target from a descriptor that uses each construct and reads the resulting edges through
 * Fixtures.edges. An or or and element becomes its own condition vertex, and a reference matching
 * several versions becomes an unnamed OR. A reference matching nothing becomes an unresolved
 * vertex, which resolveVertex later turns into an item vertex.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.edges;
import static com.oracle.cie.dependency.Fixtures.element;
import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.key;
import static com.oracle.cie.dependency.Fixtures.target;
import static com.oracle.cie.dependency.Fixtures.vertex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.dao.DomDataHandler;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import example.SelectionExample.Item;
import example.SelectionExample.ItemOrResolver;
import example.SelectionExample.ItemTarget;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class GraphBuildTest {

    @Test
    void descriptorBecomesGraph() throws Exception {
        // g exists in versions 1 and 2, and no item is named missing.
        ItemTarget target = target(
            item("a", "", "<and>" +
                          "<requires name='b' version='1.0'/><conflicts name='c'/>" +
                          "<or id='o' default='x'><requires name='d' id='x'/>" +
                          "<and id='y'><requires name='e'/><conflicts name='f'/></and></or>" +
                          "<requires name='g'/><requires name='missing'/></and>"),
            item("b", "", null), item("c", "", null), item("d", "", null), item("e", "", null), item("f", "", null),
            item("g", "", null), "<item name='g' version='2'/>");
        TVertex a = vertex(target, item(target, "a"));

        // The edges do not follow descriptor order: the or o comes first, all requires come before
        // the conflict with c, even though that conflict is written second.
        assertEquals("REQUIRES>OR_COND#o, REQUIRES>b-1, REQUIRES>OR_COND, REQUIRES>UNRESOLVED, CONFLICTS>c-1",
                     edges(target, a));
        // Index 0 is the or o, following the edge order asserted above.
        TVertex or = target.getGraph().getOutgoingVertices(a).get(0);
        assertEquals("REQUIRES>AND_COND#y, REQUIRES>d-1", edges(target, or));
        assertTrue(or.getKey().getResolver() instanceof ItemOrResolver);
        // The id written on the requires inside the or ends up on d's vertex key, matching the
        // or's default x.
        assertEquals("x", key(target, "d").getId());
        TVertex and = target.getGraph().getOutgoingVertices(or).get(0);
        assertEquals("REQUIRES>e-1, CONFLICTS>f-1", edges(target, and));

        // a reference matching several items: an OR with the default resolver
        TVertex multiple = target.getGraph().getOutgoingVertices(a).get(2);
        // This OR has no id, so Fixtures.edges shows it only as OR_COND at index 2 of a's edges.
        assertEquals("REQUIRES>g-1, REQUIRES>g-2", edges(target, multiple));
        assertTrue(multiple.getKey().getResolver() instanceof ItemOrResolver);
        // implicit conflicts between the versions of g
        assertEquals("CONFLICTS>g-2", edges(target, vertex(target, item(target, "g"))));

        // a reference matching nothing: unresolved, then resolved by an item given later
        Map<Item, List<DependencyRef>> unresolved = target.getUnresolvedItems();
        // getUnresolvedItems maps each referencing item to its unmatched references, here a to its
        // reference to missing.
        assertEquals("missing", unresolved.get(item(target, "a")).get(0).getName());
        TVertex missing = target.getGraph().getOutgoingVertices(a).get(3);
        // The late item brings its own dependency on b, which must become an edge once it is
        // resolved.
        Item late = new Item("missing", "1", false, false,
                             new Dependency(new DomDataHandler(element("<dependency><requires name='b'/></dependency>"))));
        // Resolution happens in place: the same vertex becomes a TINFO, gains the item's edges,
        // and a leaves the unresolved map.
        target.resolveVertex(late, missing);
        assertEquals(VKey.VType.TINFO, missing.getKey().getType());
        assertEquals("REQUIRES>b-1", edges(target, missing));
        assertTrue(target.getUnresolvedItems().isEmpty());
    }
}
