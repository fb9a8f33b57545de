/*
 * Checks how the selection is read and reset, and what VertexListener events a vertex key fires as
 * selections succeed, get undone, or fail. The selection tests build on each other in sequence:
 * each one relies on the state left by the calls before it.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.key;
import static com.oracle.cie.dependency.Fixtures.names;
import static com.oracle.cie.dependency.Fixtures.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.dependency.event.VertexStateChangeEvent;
import example.SelectionExample.ItemTarget;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SelectionStateTest {

    /**
     * The attribute that makes an item selectable.
     */
    private static final String SEL = "selectable='true'";

    @Test
    void readAndResetTheSelection() throws Exception {
        ItemTarget target = target(item("a", SEL, "<and><requires name='b'/><conflicts name='x'/></and>"),
                                   item("b", "", null), item("c", SEL, null), item("x", "", null),
                                   item("i", "installed='true'", null));
        // Selecting a pulls in its prerequisite b and marks x as a conflict.
        target.selectWithPrerequisites(item(target, "a"));
        target.selectWithPrerequisites(item(target, "c"));

        assertEquals(List.of("a", "b", "c"), names(target.getSelectedItems()));
        // x, the conflict, and i, an installed item never selected, are the unselected items.
        assertEquals(List.of("x", "i"), names(target.getUnSelectedItems()));
        // b was pulled in as a prerequisite and not chosen directly, so it is left out here.
        assertEquals(List.of("a", "c"), names(target.getSelectedSelectableItems()));
        assertTrue(target.isSelected(item(target, "b")));
        assertFalse(target.isSelected(item(target, "x")));

        // unselectAll unselects the items, clearSelection also drops the conflict marks
        target.unselectAll();
        assertEquals(List.of(), target.getSelectedItems());
        // After unselectAll, x keeps its CONFLICTS mark even though nothing is selected.
        assertEquals(VKey.SelectedState.CONFLICTS, key(target, "x").getSelectedState());
        target.clearSelection();
        assertEquals(VKey.SelectedState.NOTSELECTED, key(target, "x").getSelectedState());
        // Once the marks are cleared, a new selection starts from the reset state.
        target.selectWithPrerequisites(item(target, "c"));
        assertEquals(List.of("c"), names(target.getSelectedItems()));
    }

    @Test
    void listenersHearStateChanges() throws Exception {
        // f requires an item that does not exist, so selecting it fails; d's or has a default b
        // and a second choice "both" that requires c.
        ItemTarget target = target(item("a", SEL, "<requires name='b'/>"), item("b", "", null),
                                   item("f", SEL, "<and><requires name='b'/><requires name='missing'/></and>"),
                                   item("d", SEL, "<or default='b'><requires name='b' id='b'/>" +
                                                  "<and id='both'><requires name='c'/></and></or>"),
                                   item("c", "", null));
        List<VertexStateChangeEvent> events = new ArrayList<VertexStateChangeEvent>();
        // Every event on b is recorded, whichever operation fires it.
        key(target, "b").addListener(events::add);

        target.selectWithPrerequisites(item(target, "a"));
        // The last event on b is its selection; the installed state is null because it did not
        // change.
        VertexStateChangeEvent selected = events.get(events.size() - 1);
        assertEquals(key(target, "b"), selected.getSource());
        assertEquals(VKey.SelectedState.SELECTED, selected.getSelectedState());
        assertEquals(null, selected.getInstalledState());

        // a is unselected first so b starts unselected, then the recorded events are cleared so
        // only f's attempt counts.
        target.unselectWithDependents(item(target, "a"));
        events.clear();
        assertEquals(SelectionTarget.ErrorType.CONFLICTS,
                     assertThrows(DependencyException.class, () -> target.selectWithPrerequisites(item(target, "f")))
                         .getType());
        // The failed selection first selects b and then sets it back, and the listener hears both
        // steps.
        assertEquals(VKey.SelectedState.SELECTED, events.get(0).getSelectedState());
        assertEquals(VKey.SelectedState.NOTSELECTED, events.get(events.size() - 1).getSelectedState());

        // the choice not taken was a candidate during the selection; its listener hears it dropped when accepted
        VKey both = null;
        // The and vertex is found by its id because no item names it.
        for (TVertex v : target.getGraph().getVertices()) {
            if ("both".equals(v.getKey().getId())) {
                both = v.getKey();
            }
        }
        both.addListener(events::add);
        // Selecting d takes the default choice b.
        target.selectWithPrerequisites(item(target, "d"));
        VertexStateChangeEvent last = events.get(events.size() - 1);
        assertEquals(both, last.getSource());
        // The last event matches the key's final state.
        assertEquals(both.getSelectedState(), last.getSelectedState());
        assertEquals(VKey.SelectedState.NOTSELECTED, last.getSelectedState());
    }
}
