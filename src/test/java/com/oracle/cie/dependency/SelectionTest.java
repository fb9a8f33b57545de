/*
 * Drives SelectionTarget through an ItemTarget built by Fixtures.target from item descriptors,
 * whose second argument holds attributes and whose third holds the dependency XML or null. The
 * tests cover the selectable and required flags, selecting an item together with its
 * prerequisites, the refusals and their ErrorType, the CONFLICTS and NOTSELECTED states that
 * selections leave on VKeys, and how or-dependencies are resolved. Every test builds its own
 * target. Within a test the steps run in order, and each assertion rests on the selections made
 * before it.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.key;
import static com.oracle.cie.dependency.Fixtures.names;
import static com.oracle.cie.dependency.Fixtures.refused;
import static com.oracle.cie.dependency.Fixtures.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.dependency.Fixtures.LogCapture;
import example.SelectionExample.Item;
import example.SelectionExample.ItemTarget;

import java.util.List;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class SelectionTest {

    /**
     * Attribute text that makes an item selectable; tests append it to other attributes such as
     * installed='true'.
     */
    private static final String SEL = "selectable='true'";

    /**
     * Looks the item up by name in the target, so the call acts on the target's own item, and
     * hands the selection to refused with the expected ErrorType. The DependencyException it
     * returns lets a test check the message.
     */
    private static DependencyException failToSelect(ItemTarget target, String name, SelectionTarget.ErrorType type) {
        return refused(target, type, () -> target.selectWithPrerequisites(item(target, name)));
    }

    @Test
    void selectableAndRequiredItems() {
        // None of the three items is marked selectable, so every flag below comes from the setter
        // calls; ghost is built apart and never added to the target.
        ItemTarget target = target(item("a", "", null), item("b", "", null), item("c", "", null));
        Item ghost = new Item("ghost", "1", false, false, null);
        LogCapture log = new LogCapture();
        // Warnings go to the SelectionTarget logger; the handler is removed in the finally block
        // so later tests do not feed this capture.
        Logger logger = Logger.getLogger(SelectionTarget.class.getName());
        logger.addHandler(log);
        try {
            target.setSelectableItems(List.of(item(target, "a"), item(target, "b"), ghost));
            // Single setters act on top of the list: b is taken back out, and c, which is not in
            // the list, is added.
            target.setSelectable(item(target, "b"), false);
            target.setSelectable(item(target, "c"), true);
            target.setSelectable(ghost, true);
            target.setRequiredItems(List.of(item(target, "b"), ghost));
            target.setRequired(item(target, "c"), true);
            target.setRequired(ghost, true);
        }
        finally {
            logger.removeHandler(log);
        }
        assertTrue(target.isSelectable(item(target, "a")));
        assertFalse(target.isSelectable(item(target, "b")));
        // ghost is passed to the setters yet is not selectable, since the target does not hold it.
        assertFalse(target.isSelectable(ghost));
        // the group holding a required item comes first
        assertEquals(List.of("c", "a"), names(target.getSelectableItems()));
        assertTrue(target.isRequired(item(target, "b")));
        assertFalse(target.isRequired(item(target, "a")));
        // b comes from the list and c from the single setter, while ghost is dropped; being
        // required does not make b selectable.
        assertEquals(List.of("b", "c"), names(target.getRequiredItems()));
        // Four warnings naming ghost-1 are expected from the four calls that pass ghost.
        assertEquals(4, log.messages.stream().filter(m -> m.startsWith("WARNING") && m.contains("ghost-1")).count());
    }

    @Test
    void selectWithPrerequisites() throws Exception {
        // a requires b and conflicts with c, b requires d, and x conflicts with a; only a and x
        // are selectable.
        ItemTarget target = target(
            item("a", SEL, "<and><requires name='b'/><conflicts name='c'/></and>"),
            item("b", "", "<requires name='d'/>"), item("c", "", null), item("d", "", null),
            item("x", SEL, "<conflicts name='a'/>"));

        // The returned list holds just the item asked for, while getSelectedItems also lists b,
        // and d through b's own requirement.
        assertEquals(List.of("a"), names(target.selectWithPrerequisites(item(target, "a"))));
        assertEquals(List.of("a", "b", "d"), names(target.getSelectedItems()));
        // c is not merely left out: a's conflict marks it CONFLICTS.
        assertEquals(VKey.SelectedState.CONFLICTS, key(target, "c").getSelectedState());

        // a prior selection that the new one conflicts with is unselected, with its prerequisites
        assertEquals(List.of("x"), names(target.selectWithPrerequisites(item(target, "x"))));
        assertEquals(List.of("x"), names(target.getSelectedItems()));
        // Unselecting a takes b and d with it, a is now marked as x's conflict, and c loses its
        // mark because the selection that set it is gone.
        assertEquals(VKey.SelectedState.CONFLICTS, key(target, "a").getSelectedState());
        assertEquals(VKey.SelectedState.NOTSELECTED, key(target, "c").getSelectedState());

        // selecting the marked conflict again unselects the selection that marked it
        target.selectWithPrerequisites(item(target, "a"));
        // x is gone again and a comes back with both prerequisites.
        assertEquals(List.of("a", "b", "d"), names(target.getSelectedItems()));
    }

    @Test
    void invalidSelectionsAreRefused() throws Exception {
        // a needs b, which is not selectable; i is installed though marked selectable.
        ItemTarget target = target(item("a", SEL, "<requires name='b'/>"), item("b", "", null),
                                   item("i", "installed='true' " + SEL, null));
        // Selecting a also selects b as its prerequisite.
        target.selectWithPrerequisites(item(target, "a"));

        // b is refused as NOT_SELECTABLE even though it is already selected as a's prerequisite.
        failToSelect(target, "b", SelectionTarget.ErrorType.NOT_SELECTABLE);
        failToSelect(target, "i", SelectionTarget.ErrorType.ALREADY_INSTALLED);
        // a was selected at the start of this test.
        failToSelect(target, "a", SelectionTarget.ErrorType.ALREADY_SELECTED);
        // ghost is built apart as its own Item, so the target has no such item.
        refused(target, SelectionTarget.ErrorType.NOT_PRESENT,
                () -> target.selectWithPrerequisites(new Item("ghost", "1", false, true, null)));
        // forced, a not selectable item is selected
        target.unselectWithDependents(item(target, "a"));
        // Unselecting a first drops b with it, so the true flag is what selects b here despite its
        // missing selectable flag.
        target.selectWithPrerequisites(item(target, "b"), true);
        assertTrue(target.isSelected(item(target, "b")));
    }

    @Test
    void conflictsAndUnresolvedPrerequisitesLeaveTheGraphAsItWas() throws Exception {
        // i is installed and conflicts with ci; p2 conflicts with p1, which s also requires; u
        // requires an item the target lacks; v requires ci; w conflicts with i; k requires p1.
        ItemTarget target = target(
            item("i", "installed='true'", "<conflicts name='ci'/>"), item("ci", "", null),
            item("s", SEL, "<and><requires name='p1'/><requires name='p2'/></and>"),
            item("p1", "", null), item("p2", "", "<conflicts name='p1'/>"),
            item("u", SEL, "<and><requires name='p1'/><requires name='missing'/></and>"),
            item("v", SEL, "<requires name='ci'/>"),
            item("w", SEL, "<conflicts name='i'/>"),
            item("k", SEL, "<requires name='p1'/>"));
        // k puts p1 in the selection before the refused attempts.
        target.selectWithPrerequisites(item(target, "k"));

        // All four refusals share the CONFLICTS type, and the message names the cause: here s's
        // two prerequisites clash with each other, with p1 listed as name-version.
        assertTrue(failToSelect(target, "s", SelectionTarget.ErrorType.CONFLICTS).getMessage()
                       .contains("self conflicts [p1-1"));
        // The unresolved requirement is named by its owner u-1 and the missing item's name.
        assertTrue(failToSelect(target, "u", SelectionTarget.ErrorType.CONFLICTS).getMessage()
                       .contains("unresolved prerequisites [DEP for u-1 (missing)"));
        // v's own requirement ci is what the installed item i conflicts with.
        assertTrue(failToSelect(target, "v", SelectionTarget.ErrorType.CONFLICTS).getMessage()
                       .contains("prerequisites conflicting with installed items [ci-1"));
        // w itself conflicts with the installed i.
        assertTrue(failToSelect(target, "w", SelectionTarget.ErrorType.CONFLICTS).getMessage()
                       .contains("conflicts with installed items [i-1"));
    }

    @Test
    void conditionalDependenciesAreResolved() throws Exception {
        // The last two descriptors give two items of the same name v that differ only in version.
        ItemTarget target = target(
            // one possible choice
            item("one", SEL, "<or><requires name='b'/><requires name='missing'/></or>"),
            // several choices and nothing to decide
            item("several", SEL, "<or><requires name='b'/><requires name='c'/></or>"),
            // the resolver picks the default id: an and, satisfied whole
            item("dflt", SEL, "<or default='both'><requires name='b' id='b'/>" +
                              "<and id='both'><requires name='c'/><requires name='d'/></and></or>"),
            // the resolver picks the highest version of several matches
            item("multi", SEL, "<requires name='v'/>"),
            item("b", "", null), item("c", "", null), item("d", "", null),
            "<item name='v' version='1.10'/>", "<item name='v' version='1.9'/>");

        target.selectWithPrerequisites(item(target, "one"));
        // Only b exists, so the or needs no decision.
        assertEquals(List.of("one", "b"), names(target.getSelectedItems()));
        // Unselecting one drops b too, so the following cases start with nothing selected.
        target.unselectWithDependents(item(target, "one"));

        // b and c both exist and the or has no default, so the selection is refused as
        // UNDETERMINISTIC.
        failToSelect(target, "several", SelectionTarget.ErrorType.UNDETERMINISTIC);

        target.selectWithPrerequisites(item(target, "dflt"));
        // default='both' names the and by its id, so c and d are selected and b is not.
        assertEquals(List.of("dflt", "c", "d"), names(target.getSelectedItems()));
        target.unselectWithDependents(item(target, "dflt"));

        target.selectWithPrerequisites(item(target, "multi"));
        // 1.10 ranks above 1.9, so versions compare part by part as numbers, not as text.
        assertTrue(target.isSelected(target.getItem("v", "1.10")));
        assertFalse(target.isSelected(target.getItem("v", "1.9")));
    }

    @Test
    void anOrSatisfiedByASelectionNeedsNoChoice() throws Exception {
        // c is selectable and b is not; several may be satisfied by either.
        ItemTarget target = target(item("several", SEL, "<or><requires name='b'/><requires name='c'/></or>"),
                                   item("c", SEL, null), item("b", "", null));
        target.selectWithPrerequisites(item(target, "c"));
        // c is already selected and satisfies the or, so no choice is needed and b stays
        // unselected.
        target.selectWithPrerequisites(item(target, "several"));
        assertEquals(List.of("several", "c"), names(target.getSelectedItems()));
    }
}
