/*
 * Sends the log of the logger named after SelectionTarget into a LogCapture at FINEST level, then
 * checks the text of graph dumps, selection traces and the per-visit trace. That per-visit trace
 * is switched on by a system property. Setup attaches the handler and teardown removes it, resets
 * the level and clears the property, so no test leaks logging into another.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.item;
import static com.oracle.cie.dependency.Fixtures.target;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.dependency.Fixtures.LogCapture;
import example.SelectionExample.ItemTarget;

import java.util.logging.Level;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiagnosticsTest {

    /**
     * When this system property is "true", a selection logs each vertex it visits; the first test
     * checks that this does not happen without it.
     */
    private static final String TRACE_VISITED = "com.oracle.cie.dependency.graph.tracevisited";
    private final Logger _logger = Logger.getLogger(SelectionTarget.class.getName());
    private final LogCapture _log = new LogCapture();
    private ItemTarget _target;

    @BeforeEach
    void logEverything() {
        // a requires b and conflicts with c; i is installed, so the dump lists it under the
        // installed items.
        _target = target(item("a", "selectable='true'", "<and><requires name='b'/><conflicts name='c'/></and>"),
                         item("b", "", null), item("c", "", null), item("i", "installed='true'", null));
        _logger.addHandler(_log);
        _logger.setLevel(Level.FINEST);
    }

    @AfterEach
    void restoreLogging() {
        _logger.removeHandler(_log);
        // A null level makes the logger take its parent's level again.
        _logger.setLevel(null);
        System.clearProperty(TRACE_VISITED);
    }

    @Test
    void dumpsAndTracesAreLogged() throws Exception {
        // A vertex prints as name-version followed by its type, installed state and selected state
        // in brackets.
        _target.dumpGraph();
        assertTrue(_log.all().contains("ALL VERTICES\n" +
                                       "---------------------------------------------------------------\n" +
                                       "a-1[TINFO|NOTINSTALLED|NOTSELECTED]"));
        // LogCapture puts the level and a space in front of each message, so "FINER \n" is a FINER
        // message that starts with a newline.
        assertTrue(_log.all().contains("FINER \nINSTALLED ITEMS\n" +
                                       "---------------------------------------------------------------\ni-1\n"));

        // Cleared so that the checks below see only what the selection logged.
        _log.messages.clear();
        _target.selectWithPrerequisites(item(_target, "a"));
        String log = _log.all();
        assertTrue(log.contains("FINEST \nSELECTING a-1"));
        // Selecting a marks c, which is not selected, as a conflict, and the trace says so.
        assertTrue(log.contains(" \\-> MARK_CONFLICT: marking not selected vertex as conflict c-1"));
        assertTrue(log.contains("FINE \nSELECTED SELECTABLE ITEMS\n" +
                                "---------------------------------------------------------------\na-1\n"));
        assertFalse(log.contains("Before visiting"));
    }

    @Test
    void eachVisitIsTracedOnRequest() throws Exception {
        // Set before the selection, because the trace is checked during it; restoreLogging clears
        // it.
        System.setProperty(TRACE_VISITED, "true");
        _target.selectWithPrerequisites(item(_target, "a"));
        assertTrue(_log.all().contains(" -->>> Before visiting vertex [b-1[TINFO|NOTINSTALLED|NOTSELECTED]] reached via edge"));
    }
}
