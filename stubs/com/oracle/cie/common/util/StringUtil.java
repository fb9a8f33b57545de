/*
 * Stand-in for Oracle's com.oracle.cie.common library, which no registry serves:
 * only the members this project calls.
 */
package com.oracle.cie.common.util;

public class StringUtil {

    /**
     * @param trim whether a value of blanks only counts as empty
     */
    public static boolean isNullOrEmpty(String value, boolean trim) {
        return value == null || (trim ? value.trim() : value).isEmpty();
    }
}
