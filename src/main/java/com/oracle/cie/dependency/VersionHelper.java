/*
 * Checks a version against a list of allowed ranges, turning each range's string bounds into
 * Version objects and accepting the version if any single range contains it.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.common.Version;
import com.oracle.cie.dependency.dao.VersionRange;

import java.util.List;

public class VersionHelper {
    public static boolean isVersionWithinRanges(Version version, List<VersionRange> ranges) {
        // A null or empty range list puts no limit on the version, so any version passes.
        if (ranges == null || ranges.isEmpty())
            return true;
        for (VersionRange vr:ranges) {
            // An unset bound is passed as null rather than as a parsed Version.
            Version min = vr.isSetMin()?new Version(vr.getMin()):null;
            Version max = vr.isSetMax()?new Version(vr.getMax()):null;
            if (version.isInRange(min, vr.isMinInclusive(), max, vr.isMaxInclusive())) 
                return true;
        }
        return false;
    }
}
