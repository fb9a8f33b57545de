/*
 * Checks the queries that walk the graph from one item: its direct and transitive dependencies,
 * its dependents, and its conflicts in both directions. It also checks the direct dependencies
 * that are selected.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.names;
import static com.oracle.cie.dependency.Fixtures.target;
import static org.junit.jupiter.api.Assertions.assertEquals;

import example.SelectionExample.ItemTarget;

import java.util.List;
import org.junit.jupiter.api.Test;

class NavigationTest {

    @Test
    void dependenciesDependentsAndConflicts() throws Exception {
        // e is reached from a through b and through c
        ItemTarget target = target(
            item("a", "", "<and><requires name='b'/><or><requires name='c'/><requires name='d'/></or>" +
                          "<conflicts name='x'/></and>"),
            item("b", "selectable='true'", "<requires name='e'/>"), item("c", "", "<requires name='e'/>"),
            item("d", "", null), item("e", "", null), item("x", "", null),
            item("y", "", "<conflicts name='a'/>"));

        // The or's choices c and d come before b, even though b is written first in the and.
        assertEquals(List.of("c", "d", "b"), names(target.getDirectDependencies(item(target, "a"))));
        // e appears once though two routes reach it, right after c, which is on the first route
        // walked.
        assertEquals(List.of("c", "e", "d", "b"), names(target.getAllDependencies(item(target, "a"))));
        // Dependents of e: b, then a through b, then c; a is not listed a second time through c.
        assertEquals(List.of("b", "a", "c"), names(target.getAllDependents(item(target, "e"))));
        // Conflicts go both ways: x, which a conflicts with, and y, which declares a conflict with
        // a.
        assertEquals(List.of("x", "y"), names(target.getAllDirectConflicts(item(target, "a"))));
        target.selectWithPrerequisites(item(target, "b"));
        // After b is selected, only b counts among a's selected direct dependencies; c and d are
        // left out.
        assertEquals(List.of("b"), names(target.getSelectedDirectDependencies(item(target, "a"))));
    }
}
