/*
 * Stand-in for Oracle's com.oracle.cie.common library, which no registry serves:
 * only the members this project calls. The comparison is maven-artifact's ComparableVersion.
 */
package com.oracle.cie.common;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * A version such as 1.2.0.
 */
public class Version {
    private ComparableVersion _version;

    public Version(String version) {
        _version = new ComparableVersion(version);
    }

    /**
     * Tells whether this version lies between the bounds; a null bound is open.
     */
    public boolean isInRange(Version min, boolean minInclusive, Version max, boolean maxInclusive) {
        if (min != null) {
            int cmp = _version.compareTo(min._version);
            if (cmp < 0 || (cmp == 0 && !minInclusive)) {
                return false;
            }
        }
        if (max != null) {
            int cmp = _version.compareTo(max._version);
            if (cmp > 0 || (cmp == 0 && !maxInclusive)) {
                return false;
            }
        }
        return true;
    }
}
