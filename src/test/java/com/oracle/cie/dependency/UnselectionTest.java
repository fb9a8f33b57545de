/*
 * Checks SelectionTarget.unselectWithDependents: removing an item also removes the selections that
 * depend on it and the prerequisites that nothing else still needs, and clears the conflict marks
 * it set. Unselection is refused for items that are not selectable, installed or not selected,
 * unless it is forced. Each test builds its own target, and each step depends on the selections
 * before it.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.key;
import static com.oracle.cie.dependency.Fixtures.names;
import static com.oracle.cie.dependency.Fixtures.refused;
import static com.oracle.cie.dependency.Fixtures.target;
import static org.junit.jupiter.api.Assertions.assertEquals;

import example.SelectionExample.ItemTarget;

import java.util.List;
import org.junit.jupiter.api.Test;

class UnselectionTest {

    private static final String SEL = "selectable='true'";

    /**
     * Looks the item up by name and expects refused to see the given ErrorType.
     */
    private static void failToUnselect(ItemTarget target, String name, SelectionTarget.ErrorType type) {
        refused(target, type, () -> target.unselectWithDependents(item(target, name)));
    }

    @Test
    void unselectWithDependents() throws Exception {
        // a requires shared and own and conflicts with c, b requires shared, and z requires a;
        // only a, b and z are selectable.
        ItemTarget target = target(
            item("a", SEL, "<and><requires name='shared'/><requires name='own'/><conflicts name='c'/></and>"),
            item("b", SEL, "<requires name='shared'/>"),
            item("z", SEL, "<requires name='a'/>"),
            item("shared", "", null), item("own", "", null), item("c", "", null));
        // Selecting z brings in a, shared and own; b then also requires shared.
        target.selectWithPrerequisites(item(target, "z"));
        target.selectWithPrerequisites(item(target, "b"));

        // z depends on a, own is needed by a only, shared is still needed by b
        assertEquals(List.of("b"), names(target.unselectWithDependents(item(target, "a"))));
        // The call returned only b, yet shared stays selected because b still requires it, while
        // z, a and own are gone.
        assertEquals(List.of("b", "shared"), names(target.getSelectedItems()));
        // c loses its CONFLICTS mark once a is no longer selected.
        assertEquals(VKey.SelectedState.NOTSELECTED, key(target, "c").getSelectedState());

        target.unselectWithDependents(item(target, "b"));
        // With b gone nothing needs shared, so the selection is empty.
        assertEquals(List.of(), target.getSelectedItems());
    }

    @Test
    void invalidUnselectionsAreRefused() throws Exception {
        ItemTarget target = target(item("a", SEL, "<requires name='p'/>"), item("p", "", null),
                                   item("i", "installed='true' " + SEL, null));
        target.selectWithPrerequisites(item(target, "a"));
        // p is selected as a's prerequisite but is not selectable, so it can not be unselected on
        // its own.
        failToUnselect(target, "p", SelectionTarget.ErrorType.NOT_SELECTABLE);
        failToUnselect(target, "i", SelectionTarget.ErrorType.ALREADY_INSTALLED);
        target.unselectWithDependents(item(target, "a"));
        // Once a is unselected, a second attempt is refused as NOT_SELECTED.
        failToUnselect(target, "a", SelectionTarget.ErrorType.NOT_SELECTED);
        // forced, a not selectable prerequisite is unselected
        target.selectWithPrerequisites(item(target, "a"));
        // Forcing p out also removes a, which requires it, so nothing stays selected.
        target.unselectWithDependents(item(target, "p"), true);
        assertEquals(List.of(), target.getSelectedItems());
    }
}
