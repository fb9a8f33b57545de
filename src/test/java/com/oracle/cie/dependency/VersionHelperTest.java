/*
 * Checks VersionHelper.isVersionWithinRanges against version-range children parsed from XML,
 * covering inclusive and exclusive bounds, open ends, several ranges and none.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.element;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DomDataHandler;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.dao.VersionRange;

import java.util.List;
import org.junit.jupiter.api.Test;

class VersionHelperTest {

    /**
     * Wraps the range elements in a requires element so that DependencyRef reads them as its
     * version ranges.
     */
    private static List<VersionRange> ranges(String ranges) throws Exception {
        return new DependencyRef(new DomDataHandler(element("<requires name='r'>" + ranges + "</requires>")))
            .getVersionRanges();
    }

    /**
     * Gives one letter per version, in argument order: y when the version is within the ranges, n
     * otherwise.
     */
    private static String within(List<VersionRange> ranges, String... versions) {
        StringBuilder sb = new StringBuilder();
        for (String version : versions) {
            sb.append(VersionHelper.isVersionWithinRanges(new Version(version), ranges) ? 'y' : 'n');
        }
        return sb.toString();
    }

    @Test
    void versionsWithinRanges() throws Exception {
        // inclusive min, exclusive max (the flags default to false)
        assertEquals("nyyn", within(ranges("<version-range min='1.0' min-inclusive='true' max='2.0'/>"),
                                    "0.9", "1.0", "1.10", "2.0"));
        // Without min-inclusive, 1.0 itself falls outside the range.
        assertEquals("nyy", within(ranges("<version-range min='1.0' max='2.0' max-inclusive='true'/>"),
                                   "1.0", "1.5", "2.0"));
        // open ends
        assertEquals("yyn", within(ranges("<version-range max='1.0' max-inclusive='true'/>"), "0.1", "1.0", "1.1"));
        // The exclusive min 3 leaves 3 out, while 10 lies above 3 as a number.
        assertEquals("ny", within(ranges("<version-range min='3'/>"), "3", "10"));
        // several ranges, and none
        assertEquals("ynyn", within(ranges("<version-range min='1' min-inclusive='true' max='2'/>" +
                                           "<version-range min='3' min-inclusive='true' max='4'/>"),
                                    "1.5", "2.5", "3", "4"));
        // With no range at all, any version is accepted.
        assertEquals("y", within(ranges(""), "7"));
    }
}
