/*
 * Condition node for an "or" element that adds its "default" attribute and returns null when
 * reading it throws.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.IDataHandler;

public class ConditionalOr extends ConditionalOp {
    public ConditionalOr(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public String getDefaultChoiceString() {
        String ret = null;
        try { ret = getStringAttribute("default"); }  catch (Exception ex) { }
        return ret;
    }
}
