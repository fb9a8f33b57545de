/*
 * Checks how the dependencies of installed items mark the other items when the target is built,
 * before any selection. It covers a direct conflict, a conflict that must hold for an or to be
 * met, and conflicts inside conditions. Conditional conflicts only get the COND_CONFL state, which
 * still lets the item be selected.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.key;
import static com.oracle.cie.dependency.Fixtures.names;
import static com.oracle.cie.dependency.Fixtures.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.SelectionExample.ItemTarget;

import java.util.List;
import org.junit.jupiter.api.Test;

class InstalledItemsTest {

    @Test
    void installedItemsAndTheirConflictsAreMarked() {
        // i1 conflicts with c1 directly, with no condition around it.
        ItemTarget target = target(
            item("i1", "installed='true'", "<conflicts name='c1'/>"),
            // the conflict is the only way left to satisfy the or
            item("i2", "installed='true'", "<or><requires name='p'/><conflicts name='c2'/></or>"),
            item("c1", "", null), item("c2", "", null), item("p", "", null));

        // Installed items come back in the order they are written.
        assertEquals(List.of("i1", "i2"), names(target.getInstalledItems()));
        assertTrue(target.isInstalled(Fixtures.item(target, "i1")));
        assertFalse(target.isInstalled(Fixtures.item(target, "p")));
        assertTrue(target.isConflict(Fixtures.item(target, "c1")));
        assertTrue(target.isConflict(Fixtures.item(target, "c2")));
        // p, though a choice of an installed item's or, is neither a conflict nor installed.
        assertFalse(target.isConflict(Fixtures.item(target, "p")));
    }

    @Test
    void conditionalConflictsOfInstalledItems() throws Exception {
        ItemTarget target = target(
            // resolved: the and's prerequisite q is installed, the or's other choice r is not
            item("i3", "installed='true'",
                 "<or><and><requires name='q'/><conflicts name='c3'/></and><requires name='r'/></or>"),
            // undecided: both ands are possible, their conflicts stay possible conflicts
            item("i4", "installed='true'",
                 "<or><and><requires name='s'/><conflicts name='c4'/></and>" +
                 "<and><requires name='u'/><conflicts name='c5'/></and></or>"),
            item("q", "installed='true'", null), item("s", "installed='true'", null),
            item("u", "installed='true'", null), item("r", "", null),
            item("c3", "", null), item("c4", "selectable='true'", null), item("c5", "", null));

        assertTrue(target.isConflict(Fixtures.item(target, "c3")));
        // c4 is not a firm conflict; its COND_CONFL state is checked on the next line, and c5 gets
        // the same state.
        assertFalse(target.isConflict(Fixtures.item(target, "c4")));
        assertEquals(VKey.InstalledState.COND_CONFL, key(target, "c4").getInstalledState());
        assertEquals(VKey.InstalledState.COND_CONFL, key(target, "c5").getInstalledState());
        // A COND_CONFL item that is selectable can still be selected with its prerequisites.
        target.selectWithPrerequisites(Fixtures.item(target, "c4"));
        assertTrue(target.isSelected(Fixtures.item(target, "c4")));
    }
}
