/*
 * Checks that the ordered item lists put prerequisites before their dependents, and how selection
 * splits items into an ordered selection and an ordered unselection.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.names;
import static com.oracle.cie.dependency.Fixtures.target;
import static org.junit.jupiter.api.Assertions.assertEquals;

import example.SelectionExample.ItemTarget;

import java.util.List;
import org.junit.jupiter.api.Test;

class OrderingTest {

    @Test
    void prerequisitesComeBeforeDependents() throws Exception {
        // conflict edges do not order anything
        ItemTarget target = target(
            item("a", "selectable='true'", "<and><requires name='b'/><conflicts name='d'/></and>"),
            item("b", "selectable='true'", "<requires name='c'/>"),
            item("c", "", null), item("d", "", "<conflicts name='a'/>"));

        // c before b before a along the requires chain; d comes last even though it conflicts with
        // a.
        assertEquals(List.of("c", "b", "a", "d"), names(target.getOrderedItems()));
        assertEquals(List.of("b", "a"), names(target.getOrderedSelectableItems()));
        // Unordered, the selectable items keep their document order, a before b, unlike the
        // ordered list above.
        assertEquals(List.of("a", "b"), names(target.getSelectableItems()));
        target.selectWithPrerequisites(item(target, "a"));
        assertEquals(List.of("c", "b", "a"), names(target.getOrderedSelection()));
        // d conflicts with the selected a, so it lands in the unselection.
        assertEquals(List.of("d"), names(target.getOrderedUnSelection()));
    }
}
